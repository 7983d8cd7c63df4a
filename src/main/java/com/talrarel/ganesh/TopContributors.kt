/*
 * Shows users who have added at least one place, ranked by their placesAdded count from highest to
 * lowest, in a pull-to-refresh list. onCreate sets up the Firestore handle and the list, then
 * getContributors runs the query at launch and on each swipe. The contributors list is shared with
 * ContributorsAdapter by reference, so the completion callback refills it in place and then calls
 * notifyDataSetChanged to redraw the rows.
 */
package com.talrarel.ganesh

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.talrarel.ganesh.adapter.ContributorsAdapter
import com.talrarel.ganesh.decorator.VerticalListDecorator
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.visible
import kotlinx.android.synthetic.main.activity_top_contributors.*

class TopContributors : AppCompatActivity() {

    // This is the same instance handed to the adapter in onCreate, so change it in place;
    // assigning a new list here would leave the adapter showing the old one.
    private val contributors = ArrayList<Contributor>()

    private val TAG = "TopContributors"
    private lateinit var db: FirebaseFirestore
    private lateinit var adapter: ContributorsAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_contributors)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        db = FirebaseFirestore.getInstance()
        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
        // The settings are applied before the first query runs, so local persistence is on for
        // every read this screen makes.
        db.firestoreSettings = settings
        adapter = ContributorsAdapter(this, contributors)
        list.adapter = adapter
        list.itemAnimator = DefaultItemAnimator()
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(VerticalListDecorator(8, 4))

        // The swipe and the first load use the same fetch, so the spinner and the empty message
        // always follow one path.
        swipeLayout.setOnRefreshListener { getContributors() }
        getContributors()
    }


    private fun getContributors() {
        swipeLayout.isRefreshing = true
        // The range filter and the first orderBy are both on placesAdded, as Firestore requires,
        // so changing one field means changing the other.
        db.collection("users")
                .whereGreaterThan("placesAdded", 0)
                .orderBy("placesAdded", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The list is cleared only after a successful read, so a failed refresh
                        // keeps the previous rows on screen.
                        contributors.clear()
                        for (document in task.result) {
                            contributors.add(document.toObject(Contributor::class.java))
                        }
                    } else {
                        Log.w(TAG, "Task unsuccessful ", task.exception)
                    }
                    // This check runs after either branch. For example, if the first load fails,
                    // the list is empty and the message shows; if a refresh fails after 3 rows
                    // loaded, the message stays hidden.
                    if (contributors.size == 0) {
                        message.text = "No one has contributed, be the first"
                        message.visible()
                    } else {
                        message.gone()
                    }
                    adapter.notifyDataSetChanged()
                    swipeLayout.isRefreshing = false
                })
    }
}
