/*
 * Shows a list of Post as image-and-title cells in a RecyclerView. onCreateViewHolder inflates
 * item_image, and MyViewHolder finds thumb and name once per view. onBindViewHolder fills them
 * from list[position] and forwards taps on the thumbnail only, as the bound position, to
 * OnItemClickListener, which must map that position back to list.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talrarel.ganesh.R
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.utility.loadImage

/**
 * Grid of Post images with their titles; clicks report the row position to the listener.
 */
class PostGridAdapter(
    val ctx: Context,
    val list: ArrayList<Post>,
    val listener: OnItemClickListener
) : RecyclerView.Adapter<PostGridAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun onClick(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(ctx).inflate(R.layout.item_image, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = list[position]
        holder.name.text = item.title
        holder.thumb.loadImage(item.image)
        // The listener is reset on every bind, so a recycled holder reports the row it now shows.
        holder.thumb.setOnClickListener {
            listener.onClick(position)
        }
    }

    override fun getItemCount() = list.size


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumb: ImageView = itemView.findViewById(R.id.thumb)
        val name: TextView = itemView.findViewById(R.id.name)
    }
}
