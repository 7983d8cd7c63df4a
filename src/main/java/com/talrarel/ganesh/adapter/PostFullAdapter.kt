/*
 * Supplies pager pages for posts, inflating each page when the pager asks for it and removing it
 * when the pager discards it. Each page loads the post image through Picasso, shows the title and
 * an "added by" line, and reports a tap with its position to the optional listener.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.talrarel.ganesh.R
import com.talrarel.ganesh.model.Post
import com.squareup.picasso.Picasso
import java.util.ArrayList

class PostFullAdapter(
    private val context: Context, private val list: ArrayList<Post>,
    private val listener: Listener?
) : PagerAdapter() {

    interface Listener {
        fun onClick(pos: Int)
    }

    /**
     * instantiateItem returns the page view itself as its key, so a page matches its key only when
     * they are the same object.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_slider_home, container, false)

        // The violet placeholder shows until Picasso finishes loading the post image.
        Picasso.get().load(list[position].image).placeholder(R.color.violet100).into(view.findViewById<ImageView>(R.id.sliderImage))

        view.setOnClickListener {
            listener?.onClick(position)
        }

        view.findViewById<TextView>(R.id.title).text = list[position].title
        view.findViewById<TextView>(R.id.addedBy).text = "-added by ${list[position].postBy}"

        // The page is inflated without attaching, so it has to be added to the container here
        // before the pager can show it.
        container.addView(view)
        return view
    }

    override fun getCount() = list.size

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key is the page view returned by instantiateItem, and the cast needs the root of
        // item_slider_home to be a FrameLayout.
        container.removeView(`object` as FrameLayout)
    }

}
