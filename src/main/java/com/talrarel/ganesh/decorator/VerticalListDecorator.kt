package com.talrarel.ganesh.decorator

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * The horizontal space on both sides of a row and half the vertical space above and below it, so
 * rows are a full space apart; in pixels.
 */
class VerticalListDecorator(private val horizontal: Int, private val vertical: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(horizontal, vertical / 2, horizontal, vertical / 2)
    }
}
