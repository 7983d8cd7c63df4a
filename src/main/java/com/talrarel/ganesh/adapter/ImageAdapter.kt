/*
 * Displays Picture attachments as a grid of thumbnails loaded from each item's file, with an
 * overlay that reflects the item's upload status. Tapping a thumbnail passes its position to a
 * listener that cannot be null. Because the listener is a fun interface, a Kotlin lambda can be
 * passed for it.
 */
package com.talrarel.ganesh.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.talrarel.ganesh.R
import com.talrarel.ganesh.model.Picture
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.loadImage
import com.talrarel.ganesh.utility.visible
import com.veggiekart.view.SquareImView

class ImageAdapter(val ctx: Context, val list: ArrayList<Picture>, val listener: OnItemClickListener): RecyclerView.Adapter<ImageAdapter.MyViewHolder>(){

    fun interface OnItemClickListener{
        fun onClick(pos: Int)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        val thumb = itemView.findViewById<SquareImView>(R.id.thumb)
        val progress = itemView.findViewById<ProgressBar>(R.id.progress)
        val check = itemView.findViewById<ImageView>(R.id.check)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_attachment, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageAdapter.MyViewHolder, position: Int) {

        val item = list[position]
        holder.thumb.loadImage(item.file)

        // The position is fixed at bind time, so it matches the list only until items shift
        // without a rebind.
        holder.thumb.setOnClickListener {
            listener.onClick(position)
        }

        // Each status sets both overlay views because holders are recycled. -1 shows an add-photo
        // icon, 0 shows the spinner and hides the icon, and 1 shows a check mark. Any other value
        // leaves both views as an earlier bind left them.
        when (item.uploadStatus){
            -1->{
                holder.progress.gone()
                holder.check.visible()
                holder.check.setImageResource(R.drawable.ic_add_a_photo_black_24dp)
            }
            0->{
                holder.progress.visible()
                holder.check.gone()
            }
            1->{
                holder.progress.gone()
                holder.check.visible()
                holder.check.setImageResource(R.drawable.ic_check_circle_black_16dp)
            }
        }

    }

    override fun getItemCount(): Int {

        return list.count()
    }

}
