/*
 * Robolectric tests of LocationDetails and the PhotosGrid it opens. Each test seeds Firestore
 * documents, starts the screen with a LOCATION_ID extra, and runs pending callbacks with idle. It
 * then checks views, started intents and the last toast. The tests cover showing a place, tapping
 * the slider to toggle infoBox, the share and map intents, closing when the id or place is
 * missing, and the photo grid with its full-image dialogs and added photos.
 */
package com.talrarel.ganesh

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.talrarel.ganesh.fragment.FullImageDialog
import com.talrarel.ganesh.fragment.FullImageDialog2
import com.talrarel.ganesh.model.Photo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DetailsTest : RobolectricBase() {

    /**
     * setup drives create, start and resume; idle then lets the Firestore reads answer before the
     * caller asserts.
     */
    private fun details(intent: Intent): LocationDetails {
        val details = Robolectric.buildActivity(LocationDetails::class.java, intent).setup().get()
        idle()
        return details
    }

    private fun byId(id: String) = details(Intent(app, LocationDetails::class.java).putExtra("LOCATION_ID", id))

    @Test
    fun detailsShowThePlaceAndShareAndNavigate() {
        seed("locations", "l1", location("Lalbaug", "Mumbai", 100, images = arrayListOf("file:///a.jpg", "file:///b.jpg")))
        val details = byId("l1")
        assertEquals("Lalbaug", details.findViewById<TextView>(R.id.placeName).text)
        assertEquals("Mumbai", details.findViewById<TextView>(R.id.placeLocation).text)
        val infoBox = details.findViewById<View>(R.id.infoBox)
        assertEquals(View.VISIBLE, infoBox.visibility)
        val slider = details.findViewById<ViewPager>(R.id.imagesSlider)
        assertEquals(2, slider.adapter!!.count)
        // Lays the pager out so its pages exist as children; each tap on a page flips infoBox
        // between gone and visible.
        slider.layOut()
        slider.getChildAt(0).performClick()
        assertEquals(View.GONE, infoBox.visibility)
        slider.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, infoBox.visibility)

        details.findViewById<View>(R.id.share).performClick()
        // Share starts a chooser whose EXTRA_INTENT holds the send intent, and only the start of
        // its text is compared.
        val send = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Visit Lalbaug in Mumbai on "))
        details.findViewById<View>(R.id.locate).performClick()
        // The label in the query is percent-encoded: the comma as %2C and the space as %20.
        assertEquals("geo:15.5,73.8?q=15.5%2C73.8(Lalbaug%2C%20Mumbai)&z=16", shadowOf(details).nextStartedActivity.dataString)
    }

    @Test
    fun noIdNoLocationOrAMissingPlaceCloses() {
        // Without an extra the screen toasts and finishes; an id with no seeded document finishes
        // too.
        val bare = details(Intent(app, LocationDetails::class.java))
        assertEquals("No data received", toast())
        assertTrue(bare.isFinishing)
        assertTrue(byId("gone").isFinishing)
    }

    @Test
    fun photosOfAPlaceShowMoreAndTakeANewOne() {
        signIn()
        seed("locations", "l1", location("Lalbaug", "Mumbai", 100))
        seed("morePhotos/l1/photos", "ph1", Photo("file:///more.jpg", "u2", "Asha"))
        val details = byId("l1")
        details.findViewById<View>(R.id.allPhotos).performClick()
        // PhotosGrid is built from the intent that details started, so it gets the same extras.
        val photos = Robolectric.buildActivity(PhotosGrid::class.java, shadowOf(details).nextStartedActivity).setup().get()
        idle()
        assertEquals(View.VISIBLE, photos.findViewById<View>(R.id.morePhotosLabel).visibility)
        assertEquals(1, photos.findViewById<RecyclerView>(R.id.listOthers).adapter!!.itemCount)

        val list = photos.findViewById<RecyclerView>(R.id.list).layOut() as RecyclerView
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumb).performClick()
        idle()
        // The place's own photo opens FullImageDialog with two pages, while a tap in listOthers
        // opens FullImageDialog2 with one page per seeded Photo.
        val full = photos.supportFragmentManager.findFragmentByTag("full_image") as FullImageDialog
        assertEquals(2, full.dialogView().findViewById<ViewPager>(R.id.imagesSlider).adapter!!.count)
        // Dismissed so that the next lookup by the same tag finds the new dialog.
        full.dismiss()
        val others = photos.findViewById<RecyclerView>(R.id.listOthers).layOut() as RecyclerView
        others.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumb).performClick()
        idle()
        val more = photos.supportFragmentManager.findFragmentByTag("full_image") as FullImageDialog2
        assertEquals(1, more.dialogView().findViewById<ViewPager>(R.id.imagesSlider).adapter!!.count)
        more.dismiss()

        // Taps addMore, chooses the first entry of the source dialog and answers the pick through
        // answerPick.
        fun addMore() {
            photos.findViewById<View>(R.id.addMore).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            answerPick(photos)
        }
        pickedImage()
        addMore()
        waitUntil { toast() == "Image uploaded successfully" }
        assertEquals(2, photos.findViewById<RecyclerView>(R.id.listOthers).adapter!!.itemCount)
        // The same file again is stored apart from the first.
        addMore()
        waitUntil { photos.findViewById<RecyclerView>(R.id.listOthers).adapter!!.itemCount == 3 }
        var urls = listOf<String>()
        db.collection("morePhotos").document("l1").collection("photos").get().addOnSuccessListener { urls = it.map { d -> d.toObject(Photo::class.java).url } }
        idle()
        // Three documents give three distinct urls, even though two came from one file.
        assertEquals(3, urls.toSet().size)

        // With no picked path, the add ends in the invalid-file toast.
        Gallery.path = null
        addMore()
        assertEquals("Error, invalid file", toast())
    }
}
