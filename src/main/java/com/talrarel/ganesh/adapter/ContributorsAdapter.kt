/*
 * Binds Contributor records to RecyclerView rows that show a photo, a name and a count of places
 * added. Each bind reads the list it was given, so the owner updates the rows by changing that
 * list and notifying the adapter.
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
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.loadImage
import com.talrarel.ganesh.utility.visible

class ContributorsAdapter(val ctx: Context, val list: ArrayList<Contributor>) : RecyclerView.Adapter<ContributorsAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.findViewById<TextView>(R.id.name)
        val placesAdded = itemView.findViewById<TextView>(R.id.placesAdded)
        val thumb: ImageView = itemView.findViewById(R.id.thumb)
        val medal: ImageView = itemView.findViewById(R.id.medal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(ctx).inflate(R.layout.item_top_contributors, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val contributor = list[position]
        holder.thumb.loadImage(contributor.dp, true)
        holder.name.text = contributor.name
        // For example, placesAdded 12 shows as "12 places added"; the same plural wording is used
        // for 1.
        holder.placesAdded.text = "${contributor.placesAdded} places added"
        // Only the first row gets the medal, and the caller sorts by placesAdded in descending
        // order, so that row is the leader. The else branch hides the medal again on recycled
        // holders that last showed row 0.
        if (position == 0) {
            holder.medal.visible()
        } else {
            holder.medal.gone()
        }
    }

    override fun getItemCount(): Int {

        return list.count()
    }
}
