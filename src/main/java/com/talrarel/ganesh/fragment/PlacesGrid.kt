/*
 * Shows the locations stored in a Firestore collection as a grid, newest first by "addedAt".
 * onCreateView sets up the Firestore client with on-disk persistence and connects the grid to an
 * adapter that reads the shared `locations` list. onResume registers a snapshot listener that
 * refills that list and notifies the adapter on each change, and onPause removes the listener, so
 * it only runs while the fragment is resumed. Tapping an item opens LocationDetails with that
 * item's document id, and the add button opens MapActivity with SHOW_ADD set.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.talrarel.ganesh.LocationDetails
import com.talrarel.ganesh.MapActivity
import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.PlacesAdapter
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.toast
import kotlinx.android.synthetic.main.fragment_plces_grid.view.*

class PlacesGrid : Fragment() {

    private val TAG = "PLacesGrid"

    private lateinit var db: FirebaseFirestore

    private lateinit var adapter: PlacesAdapter
    // The adapter holds this same list instance, so it is cleared and refilled in place; assigning
    // a new list would leave the adapter showing the old one.
    private val locations = ArrayList<Location>()
    private lateinit var manager: GridLayoutManager

    // Used both as the grid's item view cache size and as the item count at which the scroll
    // listener starts logging positions.
    private val STEP = 20
    private var lastVisible: DocumentSnapshot? = null

    private lateinit var ctx: Context
    // Holds the active snapshot registration so onPause can detach it; it is null while the
    // fragment is paused.
    private var locationsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached when onCreate runs.
        ctx = activity!!
        // Falls back to the app name when there are no arguments or they hold no TITLE string.
        activity?.title = arguments?.getString(Constants.TITLE) ?: getString(R.string.app_name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_plces_grid, container, false)

        db = FirebaseFirestore.getInstance()
        val settings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()

        db.firestoreSettings = settings

        manager = GridLayoutManager(ctx, Constants.GRID_SIZE)
        // `listener` is declared further down, but property initializers run when the fragment is
        // constructed, before onCreateView, so it is already set here.
        adapter = PlacesAdapter(ctx, locations, listener)

        v.grid.adapter = adapter
        v.grid.itemAnimator = DefaultItemAnimator()
        v.grid.layoutManager = manager
        v.grid.setHasFixedSize(true)
        v.grid.setItemViewCacheSize(STEP)
        v.grid.isDrawingCacheEnabled = true
        v.grid.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        v.grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // This only logs. For example, with 25 items loaded and item 11 the last fully
                // visible one, it logs "Arr: 11"; with fewer than 20 items it logs nothing.
                if (adapter.itemCount >= STEP) {
                    val pos = manager.findLastCompletelyVisibleItemPosition()
                    Log.d(TAG, "Arr: $pos")
                }
            }
        })

        v.add.text = "ADD NEW LOCATION"
        v.add.setOnClickListener {
            startActivity(Intent(ctx, MapActivity::class.java)
                    .putExtra("SHOW_ADD", true))
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // A new listener is registered on every resume, for example after returning from
        // LocationDetails. onPause has already removed the previous one, so only one is active at
        // a time.
        getLocations()
    }

    override fun onPause() {
        super.onPause()

        // Without this, the listener would keep firing and keep a reference to the fragment after
        // it leaves the screen.
        locationsListener?.remove()
        locationsListener = null
    }

    private val listener = object : PlacesAdapter.OnItemClickListener {
        override fun onClick(pos: Int) {
            // pos indexes `locations` directly, so adapter positions must match the list order.
            startActivity(Intent(ctx, LocationDetails::class.java)
                    .putExtra(Constants.LOCATION_ID, locations[pos].locId))
        }
    }

    private fun getLiveLocations() {

        locationsListener = db
                .collection(Constants.DB_COLL_LOCATION)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        if (e != null) {
                            ctx.toast("Error occurred while fetching locations")
                        } else if (value == null) {
                            ctx.toast("No locations found")
                        } else {
                            locations.clear()
                            for (a in value) {
                                val loc = a.toObject(Location::class.java)
                                loc.locId = a.id
                                locations.add(loc)
                            }
                        }
                    }
                })
    }

    private fun getLocations() {

        // Each event carries the full ordered query result, not only the changes, which is why the
        // handler rebuilds the whole list.
        locationsListener = db
                .collection(Constants.DB_COLL_LOCATION)
                .orderBy("addedAt", Query.Direction.DESCENDING)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        if (e != null) {
                            ctx.toast("Error occurred while fetching locations")
                        } else if (value == null) {
                            ctx.toast("No locations found")
                        } else {
                            // Clearing first prevents duplicates. If 3 documents exist and one is
                            // added, the next snapshot holds 4, so the list becomes 4 items, not
                            // 7.
                            locations.clear()
                            for (a in value) {
                                val loc = a.toObject(Location::class.java)
                                // The document id is not one of the document's fields, so toObject
                                // does not fill it in; it is copied over here.
                                loc.locId = a.id
                                locations.add(loc)
                            }
                            Log.d(TAG, "Locations: $locations")
                            // A full refresh is used because the whole list was rebuilt.
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
    }
}
