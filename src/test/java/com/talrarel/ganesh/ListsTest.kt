/*
 * Tests of TopContributors, the row binding of LocationAdapter and the text filter of
 * LocationListAdapter. The activity tests seed users, build the screen and read its list rows or
 * its empty message. The adapter tests call the adapters directly, with plain parents and
 * observers and no screen.
 */
package com.talrarel.ganesh

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.talrarel.ganesh.adapter.LocationAdapter
import com.talrarel.ganesh.adapter.LocationListAdapter
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.model.Location
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ListsTest : RobolectricBase() {

    @Test
    fun topContributorsMostFirstWithMedalAndRefresh() {
        // With counts of 0, 3 and 5, only two rows appear, so a user with no places is left out,
        // and 5 comes first.
        seed("users", "a", Contributor("Asha", "", 0))
        seed("users", "b", Contributor("Ravi", "", 3))
        seed("users", "c", Contributor("Meera", "", 5))
        val top = Robolectric.buildActivity(TopContributors::class.java).setup().get()
        idle()
        val list = top.findViewById<RecyclerView>(R.id.list)
        // Lays the list out on each call, so rows reflect the data after a refresh.
        fun row(pos: Int) = list.layOut().let { list.findViewHolderForAdapterPosition(pos)!!.itemView }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Meera", row(0).findViewById<TextView>(R.id.name).text)
        assertEquals("5 places added", row(0).findViewById<TextView>(R.id.placesAdded).text)
        // Only the first row shows the medal.
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.medal).visibility)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.medal).visibility)

        // A swipe runs the refresh listener, which reads the users again.
        seed("users", "d", Contributor("Tara", "", 9))
        val swipe = top.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // The refresh listener is private, so it is read by reflection and called directly. After
        // idle, Tara's 9 tops the list and the spinner is off.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals("Tara", row(0).findViewById<TextView>(R.id.name).text)
        assertEquals(false, swipe.isRefreshing)
    }

    @Test
    fun noContributorsSaysSo() {
        val top = Robolectric.buildActivity(TopContributors::class.java).setup().get()
        idle()
        val message = top.findViewById<TextView>(R.id.message)
        assertEquals("No one has contributed, be the first", message.text)
        assertEquals(View.VISIBLE, message.visibility)
    }

    @Test
    fun locationRowsShowThumbNameDistanceAndLikes() {
        val adapter = LocationAdapter(app, arrayListOf(location("Lalbaug", "Mumbai", 1).copy(locLikes = 7)))
        // onCreateViewHolder gets a plain FrameLayout as parent; no RecyclerView is needed to bind
        // a row.
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf("Lalbaug", "10", "7"), listOf(holder.name, holder.kms, holder.likes).map { it.text.toString() })
    }

    @Test
    fun filterMatchesNameOrDescriptionInAnyCaseAndBlankShowsAll() {
        val places = listOf(location("Lalbaug", "Mumbai", 1), location("Dagdusheth", "Pune", 2))
        val adapter = LocationListAdapter(app, places, object : LocationListAdapter.Listener {
            override fun onItemClicked(loc: Location) {}
        })
        var changes = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                changes++
            }
        })
        // The query differs in case from the stored text, yet it matches one place.
        adapter.filter("DESC OF dag")
        // The rows change on the main thread only, together with the notice.
        Thread.sleep(300)
        // A real 300 ms sleep does not apply the result; it lands only inside waitUntil.
        assertEquals(2, adapter.itemCount)
        waitUntil { adapter.itemCount == 1 }
        assertEquals("Dagdusheth", adapter.filteredList.single().locName)
        // A blank query restores the full list at once, with no wait. The observer counts two
        // changes: the filtered result and this reset.
        adapter.filter("   ")
        assertEquals(places, adapter.filteredList)
        assertEquals(2, changes)
        // A query that matches nothing empties the list.
        adapter.filter("xyz")
        waitUntil { adapter.itemCount == 0 }
    }
}
