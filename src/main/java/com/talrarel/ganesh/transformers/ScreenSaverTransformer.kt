/*
 * Cross-fades ViewPager pages in place: each page is shifted back over its slot so it stays fixed
 * while its opacity fades with distance from the centre.
 */
package com.talrarel.ganesh.transformers

import android.support.v4.view.ViewPager
import android.view.View

class ScreenSaverTransformer: ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {

        // Cancels the pager's own scroll offset; for example, position 0.5 on a 400px page gives
        // -200.
        view.translationX = (-position * view.width)

        // Between -1 and 1, alpha is 1 - |position|, so position -0.25 gives 0.75.
        when {
            // Pages a full width or more away are hidden.
            position <= -1.0f || position >= 1.0f -> view.alpha = 0.0f
            position == 0.0f -> view.alpha = 1.0f
            else -> view.alpha = (1.0f - Math.abs(position))
        }
    }
}
