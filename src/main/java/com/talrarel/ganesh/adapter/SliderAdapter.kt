/*
 * Pages through image URLs, one ImageView per page. instantiateItem inflates item_slider, loads
 * the URL, adds the view to the container and returns the view itself as the page key.
 * isViewFromObject compares against that key, and destroyItem removes the same view. The class is
 * open, and SliderAdapter2 extends it over Photo urls.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.talrarel.ganesh.R
import com.talrarel.ganesh.utility.loadImage

/**
 * Pager of full-size images, one page per URL; listener may be null, then taps do nothing.
 */
open class SliderAdapter(
    private val ctx: Context, private val list: ArrayList<String>,
    private val listener: Listener?
) : PagerAdapter() {

    interface Listener {
        fun onClick(pos: Int)
    }

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_slider, container, false) as ImageView
        view.loadImage(list[position])
        view.setOnClickListener {
            listener?.onClick(position)
        }
        // ViewPager expects instantiateItem to attach the page to the container itself.
        container.addView(view)
        return view
    }

    override fun getCount() = list.size

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
