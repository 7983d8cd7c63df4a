package com.talrarel.ganesh.decorator

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Half the horizontal space on each side of an item, so neighbours are a full space apart, and
 * the vertical space above and below it; in pixels.
 */
class RecyclerViewHzDecorator(private val horizontal: Int, private val vertical: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(horizontal / 2, vertical, horizontal / 2, vertical)
    }
}
