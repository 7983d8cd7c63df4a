/*
 * Shows a grid of images loaded from a list of strings and reports each tap as a row index to an
 * optional listener.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.talrarel.ganesh.R
import com.talrarel.ganesh.utility.loadImage
import com.veggiekart.view.SquareImView

class GridAdapter(val ctx: Context, val list: ArrayList<String>, val listener: OnItemClickListener?) : RecyclerView.Adapter<GridAdapter.MyViewHolder>() {

    /**
     * Receives the adapter position of the tapped image; the caller looks up the item in its own
     * list.
     */
    interface OnItemClickListener{
        fun onClick(pos: Int)
    }


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val thumb = itemView.findViewById<SquareImView>(R.id.thumb)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_photo_grid, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.thumb.loadImage(list[position])
        // The click handler is set again on every bind and keeps the position from that bind, so a
        // row that moves without being rebound reports its old index. With a null listener, taps
        // do nothing.
        holder.thumb.setOnClickListener {
            listener?.onClick(position)
        }
    }

    override fun getItemCount(): Int {

        return list.count()
    }


}
