/*
 * Binds Location records to list rows that show a thumbnail, a name, a like count and a distance
 * field. Each bind reads its row from the list passed in, so the owner changes rows by mutating
 * that list and notifying the adapter.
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
import com.talrarel.ganesh.utility.loadImage

class LocationAdapter(val ctx: Context, val list: ArrayList<Location>) : RecyclerView.Adapter<LocationAdapter.MyViewHolder>() {

    /**
     * The views are looked up once per holder, so binding only has to set their contents.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.findViewById<TextView>(R.id.name)
        val kms = itemView.findViewById<TextView>(R.id.kms)
        val likes = itemView.findViewById<TextView>(R.id.likes)
        val thumb = itemView.findViewById<ImageView>(R.id.thumb)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(ctx).inflate(R.layout.item_location, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: LocationAdapter.MyViewHolder, position: Int) {

        val loc = list[position]
        holder.thumb.loadImage(loc.thumbUrl)
        holder.name.text = loc.locName
        holder.kms.text = ((10).toString())
        // locLikes is shown as a bare number through toString; for example, 5 becomes "5" with no
        // label.
        holder.likes.text = loc.locLikes.toString()
    }

    override fun getItemCount(): Int {

        return list.count()
    }
}
