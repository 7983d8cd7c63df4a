/*
 * Robolectric tests of MapActivity as reached from the HomeScreen drawer. Markers are found as
 * views under the SupportMapFragment whose tag is a Marker. Tests with PanajiGeocoder in their
 * Config get a geocoder that places every point in Panaji. The tests cover the place filter and
 * info dialog, adding a location with photo uploads and a city, city suggestions, closing an
 * unfinished point, the location permission and GPS prompts, zooming to the last fix, the search
 * sheet and PointOnMap.
 */
package com.talrarel.ganesh

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.talrarel.ganesh.fragment.AddLocationFragment
import com.talrarel.ganesh.fragment.InfoShortDialog
import com.talrarel.ganesh.fragment.LocationList
import com.talrarel.ganesh.fragment.PointOnMap
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.model.Picture
import com.talrarel.ganesh.model.Place
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.Locale

/** The device's geocoder: every point lies in Panaji. */
@Implements(Geocoder::class)
class PanajiGeocoder {
    /**
     * Ignores its arguments, maxResults included, and always returns one English Address whose
     * locality is Panaji.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.ENGLISH).apply { locality = "Panaji" })
}

class MapTest : RobolectricBase() {

    /**
     * Runs the drawer item on a real HomeScreen and builds MapActivity from the intent it started,
     * so the map gets the same extras.
     */
    private fun fromDrawer(item: Int): MapActivity {
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        val map = Robolectric.buildActivity(MapActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        return map
    }

    /**
     * Markers are the views under the map fragment that carry a Marker tag; titles reads their
     * titles in view order.
     */
    private fun MapActivity.mapView() = (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).view as ViewGroup
    private fun MapActivity.markers() = mapView().all().filter { it.tag is Marker }
    private fun MapActivity.titles() = markers().map { (it.tag as Marker).title }

    /**
     * Two located places and three place names; Goa has no location, which gives the empty filter
     * case.
     */
    private fun seedPlaces() {
        seed("locations", "l1", location("Lalbaug", "Mumbai", 100, lat = 19.0))
        seed("locations", "l2", location("Dagdusheth", "Pune", 200, lat = 18.5))
        for (place in listOf("Goa", "Mumbai", "Pune")) seed("places", place, Place(place))
    }

    @Test
    fun mapShowsPlacesFiltersThemAndOpensTheirInfo() {
        seedPlaces()
        val map = fromDrawer(R.id.nav_map)
        assertEquals(listOf("Lalbaug", "Dagdusheth"), map.titles())

        val filter = map.findViewById<TextView>(R.id.filter)
        // Opens the filter dialog and clicks the item with the given label.
        fun choose(place: String) {
            filter.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOf(place))
            idle()
        }
        choose("Pune")
        assertEquals(listOf("Dagdusheth"), map.titles())
        assertEquals("Pune", filter.text)
        // Goa has no location, so choosing it toasts and clears every marker; All brings both
        // back.
        choose("Goa")
        assertEquals("No locations in Goa", toast())
        assertEquals(listOf<String>(), map.titles())
        choose("All")
        assertEquals(listOf("Lalbaug", "Dagdusheth"), map.titles())

        // Index 1 is Dagdusheth, the second in marker order.
        val marker = map.markers()[1]
        marker.performClick()
        idle()
        val info = map.supportFragmentManager.findFragmentByTag("info_location") as InfoShortDialog
        val texts = info.dialogView().all().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Dagdusheth", "Pune", "5 days")))
        // locate builds a geo URI with the label percent-encoded, share opens a chooser, and
        // details passes the whole Location as a serializable extra.
        info.dialogView().findViewById<View>(R.id.locate).performClick()
        assertEquals("geo:18.5,73.8?q=18.5%2C73.8(Dagdusheth%2C%20Pune)&z=16", shadowOf(map).nextStartedActivity.dataString)
        info.dialogView().findViewById<View>(R.id.share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(map).nextStartedActivity.action)
        info.dialogView().findViewById<View>(R.id.details).performClick()
        idle()
        assertEquals("l2", (shadowOf(map).nextStartedActivity.getSerializableExtra("LOCATION") as Location).locId)

        // The info window of the tapped marker opens the same dialog.
        assertTrue(marker.performLongClick())
        idle()
        assertTrue(map.supportFragmentManager.findFragmentByTag("info_location") is InfoShortDialog)
    }

    /**
     * A long press on the map drops a point and shows the hint and the next bar; next opens
     * AddLocationFragment tagged add_loc.
     */
    private fun longPressThenNext(map: MapActivity): AddLocationFragment {
        map.mapView().performLongClick()
        assertEquals("Press next", map.findViewById<TextView>(R.id.titleHint).text)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.nextLay).visibility)
        map.findViewById<View>(R.id.next).performClick()
        idle()
        return map.supportFragmentManager.findFragmentByTag("add_loc") as AddLocationFragment
    }

    /** Picks the gallery image for the slot [pos] and confirms the upload. */
    private fun addPhoto(map: MapActivity, add: AddLocationFragment, pos: Int) {
        // Lays the photo grid out, taps the slot's thumb, takes the first source entry, answers
        // the pick, confirms, then waits for the upload toast.
        val photos = add.dialogView().findViewById<RecyclerView>(R.id.photos).layOut() as RecyclerView
        photos.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.thumb).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        answerPick(map)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "Image uploaded!" }
    }

    private fun openAddLocation(): Pair<MapActivity, AddLocationFragment> {
        // Camera and storage are granted and an image is picked in advance, so addPhoto can go
        // straight through the source and pick steps.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        pickedImage()
        val map = fromDrawer(R.id.nav_add_location)
        return map to longPressThenNext(map)
    }

    @Test
    @Config(shadows = [PanajiGeocoder::class])
    fun addingAPlaceSavesItAndCountsTheContributor() {
        val user = signIn()
        // Starts the contributor at 2 so the save can be seen raising it to 3.
        seed("users", user.uid, Contributor("", "", 2))
        val (map, add) = openAddLocation()
        val v = add.dialogView()
        // The geocoded city arrives asynchronously, so the test waits for the field to read
        // Panaji.
        waitUntil { v.findViewById<TextView>(R.id.locTextView).text.toString() == "Panaji" }
        v.findViewById<View>(R.id.save).performClick()
        // Saving with no photo is refused.
        assertEquals("Add at least one image", toast())

        addPhoto(map, add, 0)
        // The uploaded slot has status 1 and is followed by one empty slot with -1.
        assertEquals(listOf(1, -1), add.list.map { it.uploadStatus })
        v.findViewById<TextInputEditText>(R.id.name).setText("Mapusa Raja")
        v.findViewById<TextInputEditText>(R.id.desc).setText("Since 1950")
        v.findViewById<View>(R.id.save).performClick()
        idle()
        assertEquals("Added new location!", toast())

        var saved = listOf<Location>()
        db.collection("locations").get().addOnSuccessListener { saved = it.map { d -> d.toObject(Location::class.java) } }
        var place: Place? = null
        db.collection("places").document("Panaji").get().addOnSuccessListener { place = it.toObject(Place::class.java) }
        var contributor: Contributor? = null
        db.collection("users").document(user.uid).get().addOnSuccessListener { contributor = it.toObject(Contributor::class.java) }
        idle()
        // One location is saved with the typed name and description, the geocoded city and the
        // signed-in uid; its thumbnail is its only image.
        with(saved.single()) {
            assertEquals(listOf("Mapusa Raja", "Since 1950", "Panaji", "1.5 days", user.uid), listOf(locName, locDesc, locAddress, numDays, userId))
            assertEquals(thumbUrl, images.single())
        }
        // Saving also creates a places document keyed by the city and raises the contributor's
        // count by one.
        assertEquals("Panaji", place!!.placeName)
        assertEquals(3, contributor!!.placesAdded)
    }

    /** Types [text] in the field and lets the filter thread answer it. */
    private fun AutoCompleteTextView.type(text: String) {
        setText(text)
        // Only loopers on threads named Filter are idled, which runs the adapter's filtering.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "Filter" }.forEach { shadowOf(it).idle() }
    }

    @Test
    @Config(shadows = [PanajiGeocoder::class])
    fun theCityOffersStoredPlacesWhenTextCameBeforeThem() {
        // The two stored places share no prefix, so a two-letter query tells them apart.
        for (place in listOf("Mapusa", "Panaji")) seed("places", place, Place(place))
        val map = fromDrawer(R.id.nav_add_location)
        map.mapView().performLongClick()
        map.findViewById<View>(R.id.next).performClick()
        // The dialog is made, but the places query has not answered yet.
        map.supportFragmentManager.executePendingTransactions()
        val city = (map.supportFragmentManager.findFragmentByTag("add_loc") as AddLocationFragment).dialogView().findViewById<AutoCompleteTextView>(R.id.locTextView)
        city.type("Ma")
        // The field then ends on the geocoded Panaji.
        waitUntil { city.text.toString() == "Panaji" }
        // Typing Pa later offers only Panaji of the stored places, so the suggestions were filled
        // once the query answered.
        city.type("Pa")
        idle()
        assertEquals(listOf("Panaji"), (0 until city.adapter.count).map { city.adapter.getItem(it) })
    }

    @Test
    @Config(shadows = [PanajiGeocoder::class])
    fun saveWaitsForUploadsAndTheGridStopsAtFive() {
        signIn()
        val (map, add) = openAddLocation()
        // A picture with status 0 at the front keeps save from starting.
        add.list.add(0, Picture(false, 0, File("uploading.jpg")))
        add.dialogView().findViewById<View>(R.id.save).performClick()
        assertEquals("Please wait, images are being uploaded..", toast())

        add.list.clear()
        // Four done pictures and one empty slot; filling the empty slot adds no new slot, so the
        // grid holds five.
        repeat(4) { add.list.add(Picture(false, 1, File("done$it.jpg"))) }
        add.list.add(Picture())
        addPhoto(map, add, 4)
        assertEquals(listOf(1, 1, 1, 1, 1), add.list.map { it.uploadStatus })

        // Four uploaded photos and the empty slot after them: all that was added is uploaded.
        add.list[4] = Picture()
        add.dialogView().findViewById<View>(R.id.save).performClick()
        assertEquals("Saving location...", toast())
    }

    @Test
    fun addingAPlaceWhereTheGeocoderFindsNoCity() {
        val user = signIn()
        seed("users", user.uid, Contributor("", "", 0))
        // Without the geocoder shadow, no city is found and the field stays empty.
        val (map, add) = openAddLocation()
        val v = add.dialogView()
        addPhoto(map, add, 0)
        assertEquals("", v.findViewById<TextView>(R.id.locTextView).text.toString())
        v.findViewById<View>(R.id.save).performClick()
        idle()
        assertEquals("Added new location!", toast())
        var saved = listOf<Location>()
        db.collection("locations").get().addOnSuccessListener { saved = it.map { d -> d.toObject(Location::class.java) } }
        var places = -1
        db.collection("places").get().addOnSuccessListener { places = it.count() }
        idle()
        // The location is still saved with an empty address, and no places document is made for
        // it.
        assertEquals("", saved.single().locAddress)
        assertEquals(0, places)
    }

    @Test
    fun closeDropsThePointAndNextWithoutOneAsksAgain() {
        val map = fromDrawer(R.id.nav_add_location)
        map.mapView().performLongClick()
        // The point's own marker is tied to no location, so tapping it only toasts.
        map.markers().single().performClick()
        assertEquals("Marker is not related to any location.", toast())
        // close removes the point, hides toolbarAdd and shows add. A later long press drops no
        // marker, so next asks for a point again.
        map.findViewById<View>(R.id.close).performClick()
        assertEquals(listOf<String>(), map.titles())
        assertEquals(View.GONE, map.findViewById<View>(R.id.toolbarAdd).visibility)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.add).visibility)
        map.mapView().performLongClick()
        assertEquals(listOf<String>(), map.titles())
        map.findViewById<View>(R.id.next).performClick()
        assertEquals("Please point on map again.", toast())
    }

    @Test
    fun permissionIsAskedAndGpsChecked() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is turned off before HomeScreen starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        val request = shadowOf(home).lastRequestedPermission
        // HomeScreen asks for fine location with request code 399.
        assertEquals(399, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED. After a grant with
        // GPS off, the location settings screen is started for result 199.
        home.onRequestPermissionsResult(399, request.requestedPermissions, intArrayOf(-1))
        assertEquals("Grant permission to show Ganesh Locations nearby", toast())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        home.onRequestPermissionsResult(399, request.requestedPermissions, intArrayOf(0))
        assertEquals("Permission granted", toast())
        idle()
        val settings = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertEquals(199, settings.requestCode)
    }

    @Test
    fun mapShowsMyLocationAndZoomsToTheLastFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 15.49
            longitude = 73.82
        })
        val map = fromDrawer(R.id.nav_add_location)
        // A granted permission turns on the my-location layer.
        assertTrue(map.gMap!!.isMyLocationEnabled)
        // A long press marks the camera's target: the last fix.
        map.mapView().performLongClick()
        val marker = map.markers().single().tag as Marker
        assertEquals(listOf(15.49, 73.82), listOf(marker.position.latitude, marker.position.longitude))
    }

    /**
     * Long-presses and returns the position of the newest marker view.
     */
    private fun pressedPoint(mapView: View): List<Double> {
        mapView.performLongClick()
        val marker = mapView.all().last { it.tag is Marker }.tag as Marker
        return listOf(marker.position.latitude, marker.position.longitude)
    }

    @Test
    fun grantingThePermissionZoomsToTheFixAndRetriesEndWithTheScreen() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun open() = Robolectric.buildActivity(MapActivity::class.java, Intent(app, MapActivity::class.java).putExtra("SHOW_ADD", true)).setup()
        val fix = android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 15.49
            longitude = 73.82
        }
        val map = open().get()
        idle()
        // The fix appears only after the screen opened, yet the permission result still zooms to
        // it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        map.onRequestPermissionsResult(399, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        idle()
        assertEquals(listOf(15.49, 73.82), pressedPoint(map.mapView()))

        // No fix yet: the retries stop once the screen is gone.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val controller = open()
        idle()
        val mapView = controller.get().mapView()
        // The screen is destroyed before the fix appears. Three seconds of looper time later, the
        // point is still at 0,0, so no retry moved the camera.
        controller.pause().stop().destroy()
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(0.0, 0.0), pressedPoint(mapView))
    }

    @Test
    fun searchFiltersPlacesAndOpensTheTappedOne() {
        seedPlaces()
        val map = fromDrawer(R.id.nav_map)
        map.findViewById<View>(R.id.search).performClick()
        idle()
        val sheet = (map.supportFragmentManager.findFragmentByTag("search") as LocationList).dialogView()
        val list = sheet.findViewById<RecyclerView>(R.id.spinner_list)
        assertEquals(2, list.adapter!!.itemCount)
        // Mixed case still matches Lalbaug.
        sheet.findViewById<EditText>(R.id.et_search).setText("lAlB")
        waitUntil { list.adapter!!.itemCount == 1 }
        list.layOut()
        // Tapping the row starts LocationDetails with the whole Location as a serializable extra.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(map).nextStartedActivity
        assertEquals(LocationDetails::class.java.name, details.component!!.className)
        assertEquals("l1", (details.getSerializableExtra("LOCATION") as Location).locId)
    }

    @Test
    fun pointOnMapUsesTheActivityMap() {
        val map = fromDrawer(R.id.nav_map)
        // Shown without the permission, PointOnMap toasts, titles itself and shares the activity's
        // gMap instance; close removes it.
        PointOnMap().show(map.supportFragmentManager, "point")
        idle()
        assertEquals("Permission not granted", toast())
        val point = map.supportFragmentManager.findFragmentByTag("point") as PointOnMap
        assertEquals("Point On Map", point.dialogView().findViewById<TextView>(R.id.title).text)
        assertTrue(point.gMap === map.gMap)
        point.dialogView().findViewById<View>(R.id.close).performClick()
        idle()
        assertEquals(null, map.supportFragmentManager.findFragmentByTag("point"))

        // Once the permission is granted, a new PointOnMap turns on my location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PointOnMap().show(map.supportFragmentManager, "point")
        idle()
        assertTrue((map.supportFragmentManager.findFragmentByTag("point") as PointOnMap).gMap!!.isMyLocationEnabled)
    }
}
