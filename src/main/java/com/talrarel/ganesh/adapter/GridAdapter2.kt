/*
 * Shows a grid of Photo thumbnails loaded from their urls, with a progress spinner on items whose
 * uploadStatus is 0. Taps pass the bound position to an optional listener, which looks up the
 * photo in the same listOthers list.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.talrarel.ganesh.R
import com.talrarel.ganesh.model.Photo
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.loadImage
import com.talrarel.ganesh.utility.visible
import com.veggiekart.view.SquareImView

class GridAdapter2(val ctx: Context, val listOthers: ArrayList<Photo>, val listener: OnItemClickListener?): RecyclerView.Adapter<GridAdapter2.MyViewHolder>() {

    interface OnItemClickListener{
        fun onClick(pos: Int)
    }


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        val thumb = itemView.findViewById<SquareImView>(R.id.thumb)
        val progress = itemView.findViewById<ProgressBar>(R.id.progress)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_photo_grid, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val photo = listOthers[position]
        holder.thumb.loadImage(photo.url)
        // The position is fixed when the row is bound; with a null listener the tap is ignored.
        holder.thumb.setOnClickListener {
            listener?.onClick(position)
        }

        // Status 0 shows the spinner, and -1 and 1 hide it. Any other value matches no branch and
        // leaves the spinner as the recycled holder last had it, so set both states here when
        // adding a status.
        when (photo.uploadStatus){
            -1->{
                holder.progress.gone()
            }
            0->{
                holder.progress.visible()
            }
            1->{
                holder.progress.gone()
            }
        }
    }

    override fun getItemCount(): Int {

        return listOthers.count()
    }
}
