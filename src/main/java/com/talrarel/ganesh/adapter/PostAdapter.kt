/*
 * Renders the horizontal post cards used inside each MainListAdapter row, setting each card's
 * title and loading its image through Picasso with a grey placeholder and a rounded
 * transformation. The listener is required here, but it is only wired to posts that have an image
 * URL, so a card without an image shows its title and a grey block and ignores taps.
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
import com.talrarel.ganesh.transformers.RoundedTransformation
import com.squareup.picasso.Picasso

class PostAdapter(
    val ctx: Context,
    val list: ArrayList<Post>,
    val listener: OnItemClickListener
) : RecyclerView.Adapter<PostAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun onClick(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(ctx).inflate(R.layout.item_big_image_hz, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = list[position]
        // The title is set for every post, whether or not it has an image.
        holder.name.text = item.title

        // With an empty image URL no click listener is set, and a recycled holder drops its old
        // listener, pending load and image.
        if (item.image.isNotEmpty()) {
            // The image is fit to the view, center-cropped and rounded before being shown, with
            // grey filling the view until then.
            Picasso.get()
                .load(item.image)
                .placeholder(R.color.grey)
                .fit()
                .centerCrop()
                .transform(RoundedTransformation(12, 0))
                .into(holder.image)

            // The click listener is set only in this branch.
            holder.image.setOnClickListener {
                listener.onClick(position)
            }
        } else {
            Picasso.get().cancelRequest(holder.image)
            holder.image.setImageResource(R.color.grey)
            holder.image.setOnClickListener(null)
        }
    }

    override fun getItemCount() = list.size


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.image)
        val name = itemView.findViewById<TextView>(R.id.name)
    }
}
