/*
 * Shows places as thumbnails with their names, loading each image through Picasso with a grey
 * placeholder and a rounded-corner transformation. A tap on a thumbnail reports the bound position
 * to the optional listener; taps elsewhere on the row are not handled.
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
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.transformers.RoundedTransformation
import com.squareup.picasso.Picasso

class PlacesAdapter(
    val ctx: Context,
    val list: ArrayList<Location>,
    val listener: OnItemClickListener?
) : RecyclerView.Adapter<PlacesAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun onClick(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(ctx).inflate(R.layout.item_image, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = list[position]
        // Only the thumbnail takes the click, and the position passed on is the one captured at
        // bind time.
        holder.thumb.setOnClickListener {
            listener?.onClick(position)
        }
        holder.name.text = item.locName
        // An empty thumbUrl loads nothing; a recycled holder drops its pending load and image.
        if (item.thumbUrl.isNotEmpty()) {
            // Picasso sizes the image to the ImageView's bounds, center-crops it and then rounds
            // it, showing the grey placeholder until the load finishes.
            Picasso.get()
                .load(item.thumbUrl)
                .placeholder(R.color.grey)
                .fit()
                .centerCrop()
                .transform(RoundedTransformation(8, 4))
                .into(holder.thumb)
        } else {
            Picasso.get().cancelRequest(holder.thumb)
            holder.thumb.setImageResource(R.color.grey)
        }
    }

    override fun getItemCount() = list.size


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused on every later bind.
         */
        val thumb = itemView.findViewById<ImageView>(R.id.thumb)
        val name = itemView.findViewById<TextView>(R.id.name)
    }
}
