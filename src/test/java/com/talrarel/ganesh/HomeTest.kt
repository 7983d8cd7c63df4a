/*
 * Robolectric tests of HomeScreen's feed, its all-items grids and its drawer actions. openHome
 * signs in, seeds two locations, two decoration posts and one scene, then builds the screen
 * through a controller that tests can pause and resume. The feed is read from
 * MainListAdapter.list, one section per post type. The tests check section order and contents,
 * live updates, how many Firestore listeners are attached, row rebinding, the add button on
 * scroll, the post viewer, the grids behind each section's "all", and the rate and share items.
 */
package com.talrarel.ganesh

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.talrarel.ganesh.adapter.MainListAdapter
import com.talrarel.ganesh.adapter.PlacesAdapter
import com.talrarel.ganesh.adapter.PostAdapter
import com.talrarel.ganesh.adapter.PostGridAdapter
import com.talrarel.ganesh.fragment.PlacesGrid
import com.talrarel.ganesh.fragment.PostGrid
import com.talrarel.ganesh.fragment.PostViewerDialog
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.model.PostType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class HomeTest : RobolectricBase() {

    /**
     * home, main and sections are getters, so each read follows the controller's current activity
     * and adapter list.
     */
    private lateinit var controller: ActivityController<HomeScreen>
    private val home get() = controller.get()
    private val main get() = home.findViewById<RecyclerView>(R.id.mainList)
    private val sections get() = (main.adapter as MainListAdapter).list

    @Before
    fun openHome() {
        signIn()
        // These are seeded before setup, so the first queries already see them.
        seed("locations", "l1", location("Lalbaug", "Mumbai", 100))
        seed("locations", "l2", location("Chinchpokli", "Mumbai", 200))
        seed("decoration", "p1", Post("p1", "file:///d1.jpg", "Flowers", "Asha", 50))
        seed("decoration", "p2", Post("p2", "file:///d2.jpg", "Lights", "Asha", 60))
        seed("scenes", "s1", Post("s1", "file:///s.jpg", "Village", "Asha", 60))
        controller = Robolectric.buildActivity(HomeScreen::class.java).setup()
        idle()
    }

    /** Taps the "all" of section [row] and returns the fragment that replaces the feed. */
    private fun showAll(row: Int): Any {
        // Lays the feed out so a holder exists for row before its all view is tapped.
        main.layOut()
        (main.findViewHolderForAdapterPosition(row) as MainListAdapter.MyViewHolder).all.performClick()
        idle()
        return home.supportFragmentManager.findFragmentById(R.id.frame)!!
    }

    @Test
    fun feedHasFourLiveSectionsAndChannels() {
        // The four sections come in a fixed order. Matoli has nothing seeded, so its list stays
        // empty but the section is still shown.
        assertEquals(listOf("Ganesh Mandal", "Decorations", "Scenes", "Matoli"), sections.map { it.postType.title })
        // Newest first by the last location or post argument: 200 before 100, and 60 before 50.
        assertEquals(listOf("Chinchpokli", "Lalbaug"), sections[0].postList.map { it.title })
        assertEquals(listOf("Lights", "Flowers"), sections[1].postList.map { it.title })
        assertEquals(listOf("Village"), sections[2].postList.map { it.title })
        assertEquals(0, sections[3].postList.size)

        // Seeded after setup yet shown at once, and first because 300 is highest, so the section
        // follows the collection live.
        seed("locations", "l3", location("Tejukaya", "Mumbai", 300))
        assertEquals("Tejukaya", sections[0].postList[0].title)

        val notifications = home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("notify_001"))
        assertNotNull(notifications.getNotificationChannel("notify_002"))
        // The private topics field of FirebaseMessaging is read by reflection; the screen has
        // subscribed to topic_news and nothing else.
        val topics = FirebaseMessaging::class.java.getDeclaredField("topics").apply { isAccessible = true }
        assertEquals(setOf("topic_news"), topics.get(FirebaseMessaging.getInstance()))
    }

    @Test
    fun feedListensOnceAndOnlyWhileShown() {
        // The private watches field of FirebaseFirestore holds the active listeners. There are
        // four, one per section, and a new document does not add a fifth.
        val watches = FirebaseFirestore::class.java.getDeclaredField("watches").apply { isAccessible = true }
        fun listeners() = (watches.get(db) as List<*>).size
        assertEquals(4, listeners())
        seed("locations", "l3", location("Tejukaya", "Mumbai", 300))
        assertEquals(4, listeners())

        // While paused, every listener is gone, so a post seeded now does not reach the second
        // section. It arrives, first in the list, only once resume attaches four listeners again.
        controller.pause()
        assertEquals(0, listeners())
        seed("decoration", "p3", Post("p3", "file:///d3.jpg", "Rangoli", "Asha", 70))
        assertEquals(2, sections[1].postList.size)
        controller.resume()
        idle()
        assertEquals(4, listeners())
        assertEquals("Rangoli", sections[1].postList[0].title)
    }

    @Test
    fun reboundRowsKeepOneDecoratorAndDropTheOldImage() {
        val rows = main.adapter as MainListAdapter
        // One holder bound to two rows in turn must keep a single item decoration.
        val row = rows.createViewHolder(main, 0)
        rows.bindViewHolder(row, 1)
        rows.bindViewHolder(row, 2)
        assertEquals(1, row.postList.itemDecorationCount)

        // A small bitmap drawable set by hand marks the image left by the previous bind.
        val shown = BitmapDrawable(app.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        var tapped = -1
        val posts = PostAdapter(app, arrayListOf(Post("p1", "file:///d1.jpg", "Flowers", "Asha", 50), Post("p2", "", "Lights", "Asha", 60)),
                object : PostAdapter.OnItemClickListener {
                    override fun onClick(pos: Int) {
                        tapped = pos
                    }
                })
        val post = posts.createViewHolder(FrameLayout(app), 0)
        posts.bindViewHolder(post, 0)
        post.image.setImageDrawable(shown)
        // Rebinding to the post with an empty image url replaces that drawable, and a tap then
        // reports no position.
        posts.bindViewHolder(post, 1)
        post.image.performClick()
        assertEquals(-1, tapped)
        assertNotSame(shown, post.image.drawable)

        // The same check for PlacesAdapter, with an empty thumbUrl and a null listener.
        val places = PlacesAdapter(app, arrayListOf(location("Lalbaug", "Mumbai", 1), location("Chinchpokli", "Mumbai", 2).copy(thumbUrl = "")), null)
        val place = places.createViewHolder(FrameLayout(app), 0)
        places.bindViewHolder(place, 0)
        place.thumb.setImageDrawable(shown)
        places.bindViewHolder(place, 1)
        assertNotSame(shown, place.thumb.drawable)
    }

    @Test
    fun addButtonSlidesAwayOnScrollDownAndBackOnScrollUp() {
        val add = home.findViewById<View>(R.id.add)
        main.layOut()
        // Scrolling down 50 pixels hides add; scrolling back up shows it again.
        main.scrollBy(0, 50)
        assertEquals(View.GONE, add.visibility)
        main.scrollBy(0, -50)
        assertEquals(View.VISIBLE, add.visibility)
    }

    @Test
    fun tappedPostOpensTheViewerOnItsSection() {
        main.layOut()
        val row = main.findViewHolderForAdapterPosition(1) as MainListAdapter.MyViewHolder
        row.postList.layOut()
        // Taps the second post of Decorations; the viewer holds the whole section and opens on
        // item 1, the tapped one.
        row.postList.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.image).performClick()
        idle()
        val viewer = home.supportFragmentManager.findFragmentByTag("full_image") as PostViewerDialog
        val pager = viewer.dialogView().findViewById<ViewPager>(R.id.imagesSlider)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // close removes the viewer from the fragment manager.
        viewer.dialogView().findViewById<View>(R.id.close).performClick()
        idle()
        assertNull(home.supportFragmentManager.findFragmentByTag("full_image"))
    }

    @Test
    fun allPlacesListsThemNewestFirst() {
        val grid = showAll(0) as PlacesGrid
        assertEquals("Ganesh Mandal", home.title)
        val list = grid.view!!.findViewById<RecyclerView>(R.id.grid)
        // Tapping position 1, Lalbaug, starts details with its id l1; the add button starts
        // MapActivity with SHOW_ADD set.
        assertEquals(listOf("Chinchpokli", "Lalbaug"), (list.adapter as PlacesAdapter).list.map { it.locName })
        list.layOut()
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.thumb).performClick()
        assertEquals("l1", shadowOf(home).nextStartedActivity.getStringExtra("LOCATION_ID"))
        grid.view!!.findViewById<TextView>(R.id.add).apply { assertEquals("ADD NEW LOCATION", text) }.performClick()
        val map = shadowOf(home).nextStartedActivity
        assertEquals(MapActivity::class.java.name, map.component!!.className)
        assertTrue(map.getBooleanExtra("SHOW_ADD", false))
    }

    @Test
    fun allPostsOfATypeOpenTheTappedPost() {
        val grid = showAll(1) as PostGrid
        assertEquals("Decorations", home.title)
        val list = grid.view!!.findViewById<RecyclerView>(R.id.grid)
        assertEquals(listOf("Lights", "Flowers"), (list.adapter as PostGridAdapter).list.map { it.title })
        list.layOut()
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.thumb).performClick()
        idle()
        val viewer = home.supportFragmentManager.findFragmentByTag("full_image") as PostViewerDialog
        // From the grid, the viewer holds only the tapped post as its one page, unlike the feed's
        // viewer.
        assertEquals(1, viewer.dialogView().findViewById<ViewPager>(R.id.imagesSlider).adapter!!.count)
    }

    @Test
    fun emptyTypeSaysSo() {
        // Section 3 is Matoli, which has no posts seeded.
        val grid = showAll(3) as PostGrid
        val message = grid.view!!.findViewById<TextView>(R.id.message)
        assertEquals("No matoli", message.text)
        assertEquals(View.VISIBLE, message.visibility)

        // Left before its posts arrive: nothing to show them in.
        val left = PostGrid.getInstance(PostType("scenes", "Scenes"))
        home.supportFragmentManager.beginTransaction().replace(R.id.frame, left).commitNow()
        home.supportFragmentManager.beginTransaction().remove(left).commitNow()
        // No assertion follows: the test passes when the late answer for the removed fragment runs
        // without throwing.
        idle()
    }

    @Test
    fun rateOpensTheStoreAndShareOffersTheMessage() {
        val menu = home.findViewById<android.support.design.widget.NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.nav_rate, 0)
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.talrarel.ganesh", store.dataString)
        // Advances the main looper 1200 ms so that the hint toast after the store link has shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals("Scroll down to rate  ⭐⭐⭐⭐⭐", toast())

        // Share starts a chooser whose send intent carries share_message as its text.
        menu.performIdentifierAction(R.id.nav_share, 0)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(home.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
