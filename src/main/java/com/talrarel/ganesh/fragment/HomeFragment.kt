/*
 * Shows a home feed of four sections in a RecyclerView and keeps them live from Firestore queries.
 * onCreate turns on offline persistence and subscribes to a messaging topic. onCreateView fills
 * the shared sectionList with loading placeholders, wires section and post clicks and the
 * scroll-driven add button, then starts the locations listener. Its first snapshot fills section 0
 * and then starts listeners that fill sections 1 to 3. onPause removes every registration and
 * onResume registers them again, so a section index always equals its postMap key minus one.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.talrarel.ganesh.LocationDetails
import com.talrarel.ganesh.MapActivity
import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.MainListAdapter
import com.talrarel.ganesh.decorator.RecyclerViewHzDecorator
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.model.MainModel
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.model.PostType
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible

class HomeFragment : Fragment() {

    /**
     * A null value means no locations listener is active, which is how onResume decides whether to
     * register again.
     */
    private var locationsListener: ListenerRegistration? = null
    private val postsListeners = ArrayList<ListenerRegistration>()
    private lateinit var db: FirebaseFirestore
    private lateinit var ctx: Context
    /**
     * Tracks whether the add button is visible, so the slide animation runs only when the scroll
     * direction changes and not on every scroll event.
     */
    private var isActionShowing = true
    private var slideDown: Animation? = null
    private var slideUp: Animation? = null

    /**
     * Shared with mainAdapter and updated in place by index: 0 holds locations and 1 to 3 hold the
     * postMap entries 2 to 4.
     */
    private val sectionList = ArrayList<MainModel>()
    private lateinit var mainAdapter: MainListAdapter
    private lateinit var actionButtonAdd: AppCompatButton


    companion object {

        private val TAG = "HomeActivity"

        /**
         * Keys must stay contiguous from 1, because fetchOtherPosts loops 2..postMap.size and key
         * k fills sectionList[k - 1]; only key 1 is read as Location documents.
         */
        val postMap = hashMapOf(
                1 to PostType(Constants.DB_COLL_LOCATION, "Ganesh Mandal"),
                2 to PostType("decoration", "Decorations"),
                3 to PostType("scenes", "Scenes"),
                4 to PostType("matoli", "Matoli")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set here so that onCreateView and every listener callback can use it; activity!! throws
        // if the fragment is not attached.
        ctx = activity!!
        activity?.title = getString(R.string.app_name)

        subscribeToTopic()

        db = FirebaseFirestore.getInstance()

        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()

        // Applied before getLocations issues the first query on this instance.
        db.firestoreSettings = settings

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_home, container, false)
        activity?.title = getString(R.string.app_name)

        slideDown = AnimationUtils.loadAnimation(ctx, R.anim.slide_down)
        slideUp = AnimationUtils.loadAnimation(ctx, R.anim.slide_up)

        actionButtonAdd = v.findViewById(R.id.add)

        v.findViewById<RecyclerView>(R.id.mainList).layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        v.findViewById<RecyclerView>(R.id.mainList).itemAnimator = DefaultItemAnimator()
        v.findViewById<RecyclerView>(R.id.mainList).setHasFixedSize(true)
        v.findViewById<RecyclerView>(R.id.mainList).addItemDecoration(RecyclerViewHzDecorator(8, 4))

        // One placeholder per postMap entry, so that indices 0 to 3 exist for the replacements in
        // the listeners; a recreated view keeps data already loaded because the list is filled
        // only when empty.
        if (sectionList.size == 0) {
            sectionList.add(MainModel(PostType("loading", "Loading..."), arrayListOf(Post("0", "a", "", "", 0))))
            sectionList.add(MainModel(PostType("loading", "Loading..."), arrayListOf(Post("0", "a", "", "", 0))))
            sectionList.add(MainModel(PostType("loading", "Loading..."), arrayListOf(Post("0", "a", "", "", 0))))
            sectionList.add(MainModel(PostType("loading", "Loading..."), arrayListOf(Post("0", "a", "", "", 0))))
        }

        // mainPos is the section index and pos the post inside it: section 0 opens LocationDetails
        // with the post id, and any other section opens the dialog over the whole list starting at
        // pos.
        mainAdapter = MainListAdapter(ctx, sectionList, object : MainListAdapter.ShowAllListener {
            override fun onShowPost(pos: Int, mainPos: Int) {
                if (mainPos == 0) {
                    this@HomeFragment.startActivity(Intent(ctx, LocationDetails::class.java)
                            .putExtra(Constants.LOCATION_ID, sectionList[mainPos].postList[pos].id))
                } else {
                    PostViewerDialog.newInstance(pos, sectionList[mainPos].postList).show(this@HomeFragment.fragmentManager, "full_image")
                }
            }

            // pos is the section index here; the replaced fragment goes on the "HOME" back stack
            // entry, so Back returns to this feed.
            override fun onClick(pos: Int) {
                if (pos == 0) {
                    fragmentManager?.beginTransaction()?.apply {
                        replace(R.id.frame, PlacesGrid().apply {
                            arguments = Bundle().apply {
                                putString(Constants.TITLE, postMap[1]?.title)
                            }
                        })
                    }?.addToBackStack("HOME")?.commit()
                } else {
                    val cat = sectionList[pos]
                    fragmentManager?.beginTransaction()?.replace(R.id.frame, PostGrid.getInstance(cat.postType))?.addToBackStack("HOME")?.commit()
                }
            }
        })

        v.findViewById<RecyclerView>(R.id.mainList).adapter = mainAdapter

        v.findViewById<RecyclerView>(R.id.mainList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Example: a downward scroll with dy = 12 while the button shows clears the flag,
                // slides it down and hides it; further positive dy does nothing, and any dy of
                // zero or less brings it back.
                if (dy > 0) {
                    if (isActionShowing) {
                        isActionShowing = false
                        actionButtonAdd.startAnimation(slideDown)
                        actionButtonAdd.gone()
                    }

                } else {
                    if (!isActionShowing) {
                        isActionShowing = true
                        actionButtonAdd.startAnimation(slideUp)
                        actionButtonAdd.visible()
                    }
                }
            }
        })

        actionButtonAdd.setOnClickListener {
            // The extra tells MapActivity to open in its add mode.
            this.startActivity(Intent(ctx, MapActivity::class.java).putExtra("SHOW_ADD", true))
        }

        // Called after the adapter is attached, because the snapshot callback calls
        // notifyItemChanged on mainAdapter.
        getLocations()

        return v
    }

    private fun subscribeToTopic() {
        // The result is reported only on failure, as a toast; success is silent.
        FirebaseMessaging.getInstance().subscribeToTopic(Constants.TOPIC_NEWS)
                .addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (!task.isSuccessful)
                            ctx.toast("Could not subscribe to topic")
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // onCreateView has already listened when the view is new; after a pause it listens again.
        if (locationsListener == null) getLocations()
    }

    override fun onPause() {
        super.onPause()
        // The snapshot listeners stop while the feed is not shown; onResume starts them again.
        locationsListener?.remove()
        postsListeners.forEach { it.remove() }
        // Emptied so that the first locations snapshot after onResume finds no listeners and calls
        // fetchOtherPosts again.
        postsListeners.clear()
        locationsListener = null
    }

    private fun getLocations() {
        // Created once per getLocations call and reused by every snapshot of this listener, so
        // each event clears it before refilling it.
        val locList = ArrayList<Post>()
        locationsListener = db.collection(postMap[1]!!.dbKey)
                .orderBy("addedAt", Query.Direction.DESCENDING)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // On error or a null snapshot only a toast is shown and section 0 keeps
                        // its placeholder or last data.
                        if (e != null)
                            ctx.toast("Error occurred while fetching locations")
                        else {
                            if (value == null)
                                ctx.toast("No locations found")
                            else {
                                locList.clear()
                                for (document in value) {
                                    Log.d(TAG, "Row: ${document.id} => ${document.data}")
                                    val loc = document.toObject(Location::class.java)
                                    // The document id overwrites locId, and it becomes the id that
                                    // onShowPost passes to LocationDetails.
                                    loc.locId = document.id
                                    // Each Location becomes a Post so that section 0 has the same
                                    // item type as the other sections.
                                    locList.add(Post(loc.locId, loc.thumbUrl, loc.locName, loc.addedBy, loc.addedAt))
                                }

                                sectionList[0] = MainModel(postMap[1]!!, locList)
                                mainAdapter.notifyItemChanged(0)

                                // Other sections are loaded only after the first locations
                                // snapshot arrives. This listener fires again on every change, but
                                // their listeners are added only once.
                                if (postsListeners.isEmpty()) fetchOtherPosts()
                            }
                        }
                    }
                })
    }

    private fun fetchOtherPosts() {
        // With four entries this calls getPosts(2), getPosts(3) and getPosts(4), which fill
        // sections 1, 2 and 3.
        for (i in 2..postMap.size) {
            getPosts(i)
        }
    }

    private fun getPosts(i: Int) {
        // The !! throws if postMap has no entry for i.
        val collection = postMap[i]!!.dbKey

        // Each registration is kept, so that onPause can remove it.
        postsListeners += db.collection(collection)
                .orderBy("addedAt", Query.Direction.DESCENDING)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // An error and a null snapshot give the same toast, and the section keeps
                        // its previous content.
                        if (e != null || value == null)
                            ctx.toast("No posts found")
                        else {
                            // A fresh list on every event, so the list a dialog opened earlier
                            // holds is not changed under it.
                            val tempList = ArrayList<Post>()
                            for (document in value) {
                                val loc = document.toObject(Post::class.java)
                                tempList.add(loc)
                            }

                            // Example: i = 3 maps the "scenes" entry to sectionList[2], and only
                            // that row is redrawn.
                            sectionList[i - 1] = MainModel(postMap[i]!!, tempList)
                            mainAdapter.notifyItemChanged(i - 1)
                        }
                    }
                })
    }
}
