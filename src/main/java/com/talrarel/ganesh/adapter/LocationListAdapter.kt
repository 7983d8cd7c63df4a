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
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Shows Location items from list, narrowed by filter(); clicks report the bound Location, not its
 * position.
 */
class LocationListAdapter(
    private val context: Context,
    internal val list: List<Location>,
    val listener: LocationListAdapter.Listener
) : RecyclerView.Adapter<LocationListAdapter.MyViewHolder>() {

    /**
     * Starts as the same list object; filter() swaps in a new list, on the main thread, rather
     * than changing list itself.
     */
    internal var filteredList = list
    interface Listener {
        fun onItemClicked(loc: Location)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val loc = filteredList[position]
        holder.item.setOnClickListener {
            listener.onItemClicked(loc)
        }
        holder.name.text = loc.locName
        // The kms text comes from the row position, so the first row reads "Within 0 kms", the
        // third "Within 2 kms".
        holder.kms.text = "Within $position kms"
    }

    override fun getItemCount() = filteredList.size

    // Filters by name or description in the background, then refreshes on the UI thread
    fun filter(query:String) {
        when {
            // A blank query such as three spaces is not filtered on; it falls through to the else
            // branch.
            query.isNotEmpty() && !query.isBlank() -> doAsync {
                val result = list.filter {
                    // Matching ignores case on both sides, so "PUNE" matches a name containing
                    // "pune".
                    it.locName.toLowerCase().contains(query.toLowerCase()) || it.locDesc.toLowerCase().contains(
                        query.toLowerCase()
                    )
                }
                // The list is swapped and notifyDataSetChanged runs on the main thread, together,
                // once the background filter has finished.
                uiThread {
                    filteredList = result
                    notifyDataSetChanged()
                }
            }
            else -> {
                filteredList = list
                notifyDataSetChanged()
            }
        }

    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item = itemView
        val thumb: ImageView = itemView.findViewById(R.id.thumb)
        val name: TextView = itemView.findViewById(R.id.name)
        val kms: TextView = itemView.findViewById(R.id.kms)
    }

    companion object {
        val TAG = LocationListAdapter::class.java.simpleName
    }
}
