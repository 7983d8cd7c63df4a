/*
 * Builds a vertical list of sections, each row showing the section's post type title, a show-all
 * view and a horizontal child list of its posts run by a nested PostAdapter. Taps on the show-all
 * view report the row position to the optional ShowAllListener through onClick, while taps on a
 * post report both the post position and the row position through onShowPost. Every bind gives the
 * child list a fresh layout manager, animator and adapter for that row's posts, while the
 * decorator and snap helper stay with the holder.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrarel.ganesh.R
import com.talrarel.ganesh.decorator.RecyclerViewHzDecorator
import com.talrarel.ganesh.model.MainModel

class MainListAdapter(
    val ctx: Context,
    val list: ArrayList<MainModel>,
    val listener: ShowAllListener?
) : RecyclerView.Adapter<MainListAdapter.MyViewHolder>() {

    interface ShowAllListener {
        fun onClick(pos: Int)
        fun onShowPost(pos: Int, mainPos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(ctx).inflate(R.layout.item_main, parent, false)
        return MyViewHolder(v)
    }

    /**
     * The row position is captured when the row is bound, so both callbacks report the index into
     * list as of that bind.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = list[position]

        holder.title.text = item.postType.title

        holder.all.setOnClickListener {
            listener?.onClick(position)
        }

        // A new layout manager and adapter are set on every bind, so a recycled row starts over
        // with the new section's posts instead of keeping the earlier section's state.
        holder.postList.layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        holder.postList.itemAnimator = DefaultItemAnimator()
        holder.postList.setHasFixedSize(true)
        // A recycled row keeps its decorator, so it is added only once per child list.
        if (holder.postList.itemDecorationCount == 0)
            holder.postList.addItemDecoration(RecyclerViewHzDecorator(8, 4))
        // Each row list has its own snap helper; attaching it again to the same list does nothing.
        holder.snapHelper.attachToRecyclerView(holder.postList)
        // The child list does not take part in nested scrolling with the outer scrolling parent.
        holder.postList.isNestedScrollingEnabled = false
        // The child callback pairs the post index with the row index; tapping the third post in
        // the second row calls onShowPost(2, 1).
        holder.postList.adapter = PostAdapter(ctx, item.postList, object : PostAdapter.OnItemClickListener {
            override fun onClick(pos: Int) {
                listener?.onShowPost(pos, position)
            }
        })
    }

    override fun getItemCount() = list.size


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val postList = itemView.findViewById<RecyclerView>(R.id.list)
        val title = itemView.findViewById<TextView>(R.id.title)
        val all = itemView.findViewById<TextView>(R.id.all)
        /**
         * Each holder creates its own LinearSnapHelper, which settles the horizontal list on the
         * item nearest the center after a fling.
         */
        val snapHelper: SnapHelper = LinearSnapHelper()
    }
}
