/*
 * Shows locations from a Firestore collection as markers on a Google map, and lets the user
 * long-press to pick a new point that is handed to an add dialog. onCreate sets up the views, the
 * location client and Firestore. The map then arrives later in onMapReady, which wires marker
 * clicks and either shows the add button or turns on long-press, depending on the SHOW_ADD extra.
 * Each fetch refills the shared list, and addMarkers redraws every marker from it while filling
 * locationMarkerMap, which the click handlers use to find the Location behind a marker. Permission
 * and location-settings checks lead to zoomToMe, which centres the camera on the device's last
 * known position.
 */
package com.talrarel.ganesh

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.talrarel.ganesh.fragment.AddLocationFragment
import com.talrarel.ganesh.fragment.InfoShortDialog
import com.talrarel.ganesh.fragment.LocationList
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible

class MapActivity : AppCompatActivity(), OnMapReadyCallback, LocationList.Listener,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Registered only while in add mode. Each long press adds a "New Place" marker and keeps its
     * point in latlng, so both fields always hold the most recent press, which the close and next
     * buttons then act on.
     */
    private val addMarkerListener = object : GoogleMap.OnMapLongClickListener {
        override fun onMapLongClick(point: LatLng) {
            marker = gMap?.addMarker(MarkerOptions().position(point).title("New Place"))
            latlng = point
            findViewById<TextView>(R.id.titleHint).text = "Press next"
            findViewById<RelativeLayout>(R.id.nextLay).visible()
        }
    }

    /**
     * Looks up the Location drawn for this marker. Markers dropped by long-press are never put in
     * locationMarkerMap, so tapping their info window reaches the toast branch.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val location = locationMarkerMap[marker]
        if (location != null) {
            Log.d(TAG, "Location:  $location")
            InfoShortDialog.newInstance(location).show(supportFragmentManager, "info_location")
        } else {
            Log.d(TAG, "Loc: ${locationMarkerMap[marker]}")
            toast("Marker is not related to any location.")
        }
    }

    /**
     * Does the same lookup and dialog as onInfoWindowClick. Returning false lets the map also run
     * its default marker-click handling, which moves the camera to the marker and opens its info
     * window.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        val location = locationMarkerMap[marker]
        if (location != null) {
            Log.d(TAG, "Location:  $location")
            InfoShortDialog.newInstance(location).show(supportFragmentManager, "info_location")
        } else {
            Log.d(TAG, "Loc: ${locationMarkerMap[marker]}")
            toast("Marker is not related to any location.")
        }
        return false
    }

    /**
     * Stays null until onMapReady. Every use goes through ?., so map calls made before then, such
     * as the one in addLocation during onCreate, simply do nothing.
     */
    var gMap: GoogleMap? = null
    private var fAuth: FirebaseAuth? = null
    private var fUser: FirebaseUser? = null
    private val TAG = "HomeScreen"
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var db: FirebaseFirestore

    /**
     * The point picked by the last long press. The close button resets it to null, and the next
     * button opens the add dialog only when it is set.
     */
    private var latlng: LatLng? = null
    /**
     * Set from the SHOW_ADD extra in onCreate. onMapReady reads it again because addLocation ran
     * before the map existed, so its listener registration was skipped.
     */
    private var addActivated = false
    private var marker: Marker? = null


    /**
     * Shared by getLocations and getLiveLocations. Each successful result clears and refills it
     * before addMarkers draws it, so it always holds only the latest query.
     */
    private val list = ArrayList<Location>()
    /**
     * Rebuilt at the start of each non-empty addMarkers call, so bounds never carry points from an
     * earlier draw.
     */
    private lateinit var boundsBuilder: LatLngBounds.Builder

    private var locationsListener: ListenerRegistration? = null

    /**
     * Maps each drawn marker to its Location for the click handlers. addMarkers clears it together
     * with the map, so it only ever holds markers that are currently drawn.
     */
    private val locationMarkerMap = HashMap<Marker?, Location>()

    // Request code for the location settings resolution dialog.
    private val REQUEST_CHECK_SETTINGS = 199


    /**
     * Called by the LocationList dialog. It opens LocationDetails with the chosen Location passed
     * as an extra under Constants.LOCATION.
     */
    override fun onLocationClicked(loc: Location) {
        val intent = Intent(this, LocationDetails::class.java)
        intent.putExtra(Constants.LOCATION, loc)
        startActivity(intent)
    }

    override fun onMapReady(map: GoogleMap?) {
        gMap = map
        gMap?.setOnMarkerClickListener(this)
        gMap?.setOnInfoWindowClickListener(this)

        // In normal mode the add button is revealed. In add mode the long-press listener is
        // attached here, because the earlier attempt in addLocation ran while gMap was still null.
        if (!addActivated) {
            findViewById<AppCompatButton>(R.id.add).visible()
        } else {
            gMap?.setOnMapLongClickListener(addMarkerListener)
        }
        Log.d(TAG, "Map ready")
        // From Marshmallow on, location permission is granted at runtime, so it must be checked
        // first. On older versions it is granted at install, so the my-location layer is enabled
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "marshmallow")
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                gMap?.isMyLocationEnabled = true
                zoomToMe()
            } else {
                requestLocPermission()
            }
        } else {
            Log.d(TAG, "Pre marshmallow")
            gMap?.isMyLocationEnabled = true
            zoomToMe()
        }
    }


    /**
     * Does nothing without fine-location permission. With it, the camera animates to the device's
     * last known position at zoom level 15, or the call retries after a delay while no fix exists.
     */
    internal fun zoomToMe() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // lastLocation returns a cached position and starts no new location request, which is
            // why a null result is possible.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location == null) {
                        // No fix yet; retry shortly while permission is still granted
                        if (allPermissionsGranted()) {
                            // lastLocation can be null until some app has obtained a fix. This
                            // retries every 1200 ms for as long as the permission stays granted
                            // and the screen is not destroyed.
                            Handler().postDelayed({
                                if (!isDestroyed) zoomToMe()
                            }, 1200)
                        }
                        return@addOnSuccessListener
                    }
                    gMap?.animateCamera(
                        CameraUpdateFactory
                            .newLatLngZoom(
                                LatLng(
                                    location.latitude,
                                    location.longitude
                                ), 15f
                            )
                    )
                }
        }
    }

    /**
     * Asks for fine location only on Marshmallow or later, and only if it is not already granted.
     * The 399 request code is the one onRequestPermissionsResult checks.
     */
    private fun requestLocPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!allPermissionsGranted()) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    399
                )
            }
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, the single permission this screen requests.
     */
    internal fun allPermissionsGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }


    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 399 must match the code used in requestLocPermission. An empty grantResults means the
        // request was interrupted, and it is ignored. Fragment requests reach their fragment
        // through super, with a request code of their own.
        if (requestCode == 399 && grantResults.isNotEmpty()) {
            // Index 0 is the only permission that was requested. On grant, checkLocEnabled goes on
            // to the settings check and then zoomToMe. If the map is not ready yet, onMapReady
            // enables the layer itself once the permission check there passes.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gMap?.isMyLocationEnabled = true
                checkLocEnabled()
            } else {
                toast("Grant permission to show Ganesh Locations nearby")
            }
        }
    }

    /**
     * The order matters. The layout must be set before findViewById, and fusedLocationClient and
     * db must be assigned before checkLocEnabled and getPlaces touch these lateinit fields.
     * onResume then runs getLocations(null) after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // With SHOW_ADD set, the screen opens straight into add mode. Otherwise the add toolbar
        // and button start hidden, and onMapReady later reveals the add button.
        addActivated = intent.getBooleanExtra("SHOW_ADD", false)
        if (addActivated) {
            addLocation()
        } else {
            findViewById<ConstraintLayout>(R.id.toolbarAdd).gone()
            findViewById<AppCompatButton>(R.id.add).gone()
        }

        findViewById<TextView>(R.id.titleHint).text = "Press and hold at location"
        fAuth = FirebaseAuth.getInstance()
        fUser = fAuth?.currentUser
        val mapFragment: SupportMapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later, once the map is loaded. Everything that needs gMap before
        // that point is skipped by ?..
        mapFragment.getMapAsync(this)


        // Leaves add mode. It detaches the long-press listener, restores the add button and hint,
        // clears the chosen point, and removes the marker from the most recent long press.
        findViewById<ImageButton>(R.id.close).setOnClickListener {
            gMap?.setOnMapLongClickListener(null)
            findViewById<ConstraintLayout>(R.id.toolbarAdd).gone()
            findViewById<RelativeLayout>(R.id.nextLay).gone()
            findViewById<AppCompatButton>(R.id.add).visible()
            latlng = null
            findViewById<TextView>(R.id.titleHint).text = "Press and hold at location"
            marker?.remove()
        }

        // With a point chosen, it hides the add-mode UI and opens AddLocationFragment for that
        // point. latlng and the long-press listener are left as they are. Without a point, it only
        // hides the add UI and asks the user to pick again.
        findViewById<AppCompatButton>(R.id.next).setOnClickListener {
            // Add location
            if (latlng != null) {
                findViewById<ConstraintLayout>(R.id.toolbarAdd).gone()
                findViewById<AppCompatButton>(R.id.add).visible()
                findViewById<RelativeLayout>(R.id.nextLay).gone()
                AddLocationFragment.newInstance(latlng!!).show(supportFragmentManager, "add_loc")
            } else {
                toast("Please point on map again.", true)
                findViewById<RelativeLayout>(R.id.nextLay).gone()
                findViewById<ConstraintLayout>(R.id.toolbarAdd).gone()

            }
        }

        findViewById<AppCompatButton>(R.id.add).setOnClickListener {
            addLocation()
        }

        findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            showFilterDropDown()
        }

        findViewById<AppCompatButton>(R.id.search).setOnClickListener {
            LocationList.newInstance().show(supportFragmentManager, "search")
        }

        // Persistence is set before the first query below, because Firestore does not accept
        // settings changes once the instance has started.
        db = FirebaseFirestore.getInstance()
        db.firestoreSettings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build()
        checkLocEnabled()
        getPlaces()
    }

    /**
     * The item array is copied from places when the dialog opens, so it shows whatever the last
     * getPlaces call loaded. If that call has not finished or has failed, the list is empty.
     * getPlaces is called again afterwards so the next opening sees fresh names.
     */
    private fun showFilterDropDown() {
        val list = getPlacesArray()
        AlertDialog.Builder(this)
            .setItems(
                list
            ) { _, pos -> // Position 0 is "All", which shows every location
                if (pos == 0) {
                    getLocations(null)
                    findViewById<AppCompatButton>(R.id.filter).text = list[pos]
                } else {
                    // The selected name is used as an exact match on the locAddress field, for
                    // example "Pune" matches only locations whose locAddress is exactly "Pune".
                    getLocations(list[pos])
                    findViewById<AppCompatButton>(R.id.filter).text = list[pos]
                }

            }
            .show()
        getPlaces()
    }

    private val places = ArrayList<String>()

    private fun getPlacesArray(): Array<String> {
        return places.toTypedArray()
    }

    /**
     * A null place loads the whole collection and redraws without moving the camera. A named place
     * runs an equality query on locAddress and redraws with the camera fitted to the results. Each
     * document becomes a Location whose locId is set to the document id. A failed task only logs,
     * leaving list and markers as they were.
     */
    private fun getLocations(place: String?) {
        if (place == null) {
            db.collection(Constants.DB_COLL_LOCATION).get().addOnCompleteListener {
                if (it.isSuccessful) {
                    list.clear()
                    Log.d(TAG, "Result: " + it.result)
                    for (a in it.result) {
                        Log.d(TAG, "Row: " + a.id + " => " + a.data)
                        list.add(a.toObject(Location::class.java).apply { locId = a.id })
                    }
                    if (list.size <= 0) {
                        toast("No locations found")
                    }
                    // The skip-zoom flag keeps the camera where zoomToMe or the user put it when
                    // every location is reloaded, for example on each onResume.
                    addMarkers(true)
                } else {
                    Log.w(TAG, "Task unsuccessful ", it.exception)
                }
            }
        } else {
            db.collection(Constants.DB_COLL_LOCATION).whereEqualTo("locAddress", place).get()
                .addOnCompleteListener {
                if (it.isSuccessful) {
                    list.clear()
                    Log.d(TAG, "Result: " + it.result)
                    for (a in it.result) {
                        Log.d(TAG, "Row: " + a.id + " => " + a.data)
                        list.add(a.toObject(Location::class.java).apply { locId = a.id })
                    }
                    if (list.size <= 0) {
                        toast("No locations in $place")
                    }
                    addMarkers(false)
                } else {
                    Log.w(TAG, "Task unsuccessful ", it.exception)
                }
            }
        }

    }

    /**
     * Closes the screen when the toolbar's up arrow is pressed, then returns the default result.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Enters add mode. The listener line has no effect until the map is ready, and onMapReady
     * covers that case through addActivated.
     */
    private fun addLocation() {
        gMap?.setOnMapLongClickListener(addMarkerListener)
        findViewById<ConstraintLayout>(R.id.toolbarAdd).visible()
        findViewById<AppCompatButton>(R.id.add).gone()
        findViewById<AppCompatButton>(R.id.filter).gone()
        findViewById<TextView>(R.id.titleHint).text = "Press and hold at location"
    }

    /**
     * Runs on every resume, including right after onCreate and on return from LocationDetails. It
     * reloads all locations and redraws them without zooming.
     */
    override fun onResume() {
        super.onResume()
        getLocations(null)
    }

    override fun onPause() {
        super.onPause()
        locationsListener = null
    }


    /**
     * Fetches the collection continuously. Firestore calls onEvent with each new snapshot, and
     * each call rebuilds list and redraws with the camera fitted to all markers, since addMarkers
     * is called here with its default.
     */
    private fun getLiveLocations() {
        locationsListener = db.collection(Constants.DB_COLL_LOCATION).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    toast("Error occurred while fetching locations")
                } else {
                    if (value == null) {
                        toast("No locations found")
                    } else {
                        list.clear()
                        for (a in value) {
                            Log.d(TAG, "Row: " + a.id + " => " + a.data)
                            list.add(a.toObject(Location::class.java).apply { locId = a.id })
                        }
                        addMarkers()
                    }
                }
            }
        })
    }

    /**
     * Clears every marker from the map, including a dropped "New Place" marker, and clears
     * locationMarkerMap before drawing list again. With skipZoom false, the camera fits all points
     * with 120 px padding; for example, two locations in different towns give bounds covering
     * both. An empty list leaves the map cleared and the camera unchanged.
     */
    private fun addMarkers(skipZoom: Boolean = false) {
        gMap?.clear()
        locationMarkerMap.clear()
        if (list.size != 0) {
            boundsBuilder = LatLngBounds.Builder()
            for (location in list) {
                val m = gMap?.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(
                                location.locLat, location.locLong
                            )
                        )
                        .title(location.locName)
                )
                // This entry is what lets onMarkerClick and onInfoWindowClick resolve this marker
                // back to its Location.
                locationMarkerMap[m] = location
                if (!skipZoom)
                    boundsBuilder.include(m?.position)
            }
            if (!skipZoom)
                gMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 120))
        }
    }

    /**
     * Without permission it only requests it, and the permission result later calls this method
     * again.
     */
    private fun checkLocEnabled() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestLocPermission()
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // With the GPS provider on, it zooms to the user at once. Otherwise the settings check
            // runs; on success it zooms to the user. A resolvable failure shows the system dialog,
            // whose result comes back under REQUEST_CHECK_SETTINGS.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // These values only describe the accuracy the settings check should require, with
                // a 10 s interval, a 5 s fastest interval and high accuracy. No location updates
                // are started with this request.
                val locationRequest = LocationRequest()

                locationRequest.interval = 10000
                locationRequest.fastestInterval = 5000
                locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)

                val client = LocationServices.getSettingsClient(this)
                val task = client.checkLocationSettings(builder.build())

                task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                    override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                        // All location settings are satisfied. The client can initialize
                        // location requests here.
                        zoomToMe()


                    }
                })

                // A failure that is not a ResolvableApiException is silently dropped, and no zoom
                // happens.
                task.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        if (exception is ResolvableApiException) {
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                exception.startResolutionForResult(
                                    this@MapActivity,
                                    REQUEST_CHECK_SETTINGS
                                )
                            } catch (sendEx: IntentSender.SendIntentException) {
                                // Ignore the error.
                            }

                        }
                    }
                })


            } else zoomToMe()
        }
    }

    /**
     * For REQUEST_CHECK_SETTINGS with RESULT_OK it only logs the returned data and does not call
     * zoomToMe. Any other code or result is passed to super only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHECK_SETTINGS) {
                Log.d(TAG, "Data: ${data?.data}")
            }
        }
    }

    /**
     * Rebuilds places from the document ids of the places collection, with "All" placed first so
     * that index 0 in the filter dialog means no filter. On failure the previous contents are
     * kept.
     */
    private fun getPlaces() {
        db.collection(Constants.DB_COLL_PLACES).get().addOnCompleteListener {
            if (it.isSuccessful) {
                places.clear()
                places.add("All")
                for (a in it.result) {
                    Log.d(TAG, "Row: " + a.id + " => " + a.data)
                    places.add(a.id)
                }

            } else {
                Log.w(TAG, "Task unsuccessful ", it.exception)
            }
        }
    }

}
