/*
 * Shows one place: an image slider, its name and address, a thumbnail, and buttons to share it or
 * open it in a map app. The data comes either as a serialized Location extra or, if that is
 * missing, from a Firestore fetch using the id extra. With neither, or when the fetch fails or
 * finds no document, it toasts and finishes. setDetails fills the views and wires the buttons once
 * data exists, and the location field it sets is what onClick, shareLocation and navigate read.
 */
package com.talrarel.ganesh

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.google.firebase.firestore.FirebaseFirestore
import com.talrarel.ganesh.adapter.SliderAdapter
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.loadImage
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible
import kotlinx.android.synthetic.main.activity_location_details.*

class LocationDetails : AppCompatActivity(), SliderAdapter.Listener {

    // A tap on a slide shows or hides infoBox. Taps before the location is loaded do nothing.
    override fun onClick(pos: Int) {
        if (location != null) {
            if (infoBox.visibility == View.VISIBLE) {
                infoBox.gone()
            } else {
                infoBox.visible()
            }
        }
    }

    private lateinit var db: FirebaseFirestore
    private var location: Location? = null
    // This is the list given to SliderAdapter. setDetails appends the location's images to it.
    private val images = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_details)

        val action = intent.action
        val dataString = intent.dataString
        // A view intent's data string is only logged. The location itself still comes from the
        // extras.
        if (Intent.ACTION_VIEW == action && dataString != null) {
            Log.d("LocationDetails", dataString)
        }

        // The safe cast gives null when the extra is missing or is not a Location, which sends
        // control to the id path.
        location = intent.getSerializableExtra(Constants.LOCATION) as? Location
        val locId = intent.getStringExtra(Constants.LOCATION_ID)
        db = FirebaseFirestore.getInstance()

        // A serialized Location takes precedence. The id is used only when no object was passed.
        if (location == null) {
            if (locId == null) {
                toast("No data received")
                finish()
            } else {
                fetchDetails(locId)
            }
        } else {
            setDetails(location)
        }

    }

    private fun setDetails(location: Location?) {
        if (location != null) {
            images.addAll(location.images)

            imagesSlider.adapter = SliderAdapter(this, images, this)
            placeName.text = location.locName
            placeLocation.text = location.locAddress
            back.setOnClickListener {
                finish()
            }

            allPhotos.setOnClickListener {
                val i = Intent(this, PhotosGrid::class.java)
                i.putExtra(Constants.LOCATION_ID, location.locId)
                // The full image list goes to PhotosGrid along with the location id.
                i.putExtra(Constants.PHOTOS, location.images)
                startActivity(i)
            }

            // The thumbnail uses the first image and stays unset when there are no images.
            if (images.size > 0) {
                thumb.loadImage(images[0], true)
            }

            infoBox.visible()

            share.setOnClickListener {
                shareLocation()
            }

            locate.setOnClickListener {
                navigate()
            }
        }
    }

    private fun fetchDetails(locationId: String) {
        // Firestore's get runs asynchronously and the listener runs later on the main thread, so
        // views are filled only after the fetch completes.
        db.collection(Constants.DB_COLL_LOCATION).document(locationId).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // toObject gives null when the document does not exist. The document id is
                        // not one of the mapped fields, so it is copied into locId afterwards.
                        location = task.result.toObject(Location::class.java)
                        if (location == null) {
                            toast("No data received")
                            finish()
                        } else {
                            location?.locId = locationId
                            setDetails(location)
                        }
                    } else {
                        toast("No data received")
                        finish()
                    }
                }
    }

    private fun shareLocation() {
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.type = "text/plain"
        // Any null field is written into the text as "null" by the string template.
        i.putExtra(Intent.EXTRA_TEXT, "Visit ${location?.locName} in ${location?.locAddress} on " +
                "Go Ganesha App. Click the download link https://play.google.com/store/apps" +
                "/details?id=com.talrarel.ganesh")
        startActivity(Intent.createChooser(i, "Share"))
    }

    // Builds a geo: URI with a labelled pin. For example, lat 18.5, long 73.8, name "Temple" and
    // address "Pune" give geo:18.5,73.8?q= followed by the encoded "18.5,73.8(Temple, Pune)" and
    // &z=16 for zoom. Missing coordinates fall back to 0.0.
    fun navigate() {
        if (location != null) {
            val latitude = location?.locLat ?: .0
            val longitude = location?.locLong ?: .0
            val label = location?.locName + ", " + location?.locAddress
            val uriBegin = "geo:$latitude,$longitude"
            val query = "$latitude,$longitude($label)"
            // Encoding turns the spaces, commas and parentheses in the label into URI-safe text so
            // the query is not split.
            val encodedQuery = Uri.encode(query)
            val uriString = "$uriBegin?q=$encodedQuery&z=16"
            val uri = Uri.parse(uriString)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } else {
            toast("No location")
        }
    }
}
