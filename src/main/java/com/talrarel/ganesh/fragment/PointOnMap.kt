/*
 * Shows a full-screen dialog with a title and a close button. Once the map is ready, it turns on
 * the map's my-location layer if fine location access is allowed. onCreate applies the style,
 * keeps the context and asks a SupportMapFragment for its map asynchronously. onMapReady stores
 * the map in gMap, and onStart stretches the dialog window to fill the screen.
 */
package com.talrarel.ganesh.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.talrarel.ganesh.R
import kotlinx.android.synthetic.main.dialog_point_on_map.view.*

class PointOnMap : DialogFragment(), OnMapReadyCallback {

    companion object {
        private const val TAG = "PointOnMap"
    }

    private lateinit var ctx: Context

    var gMap: GoogleMap? = null

    override fun onMapReady(map: GoogleMap?) {
        gMap = map

        // Runtime permissions exist only from Android M onward. Earlier versions grant permissions
        // at install time, so the layer is enabled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gMap?.isMyLocationEnabled = true
            } else {
                // This only tells the user; no permission request is made here.
                Toast.makeText(ctx, "Permission not granted", Toast.LENGTH_LONG).show()
            }
        } else {
            gMap?.isMyLocationEnabled = true
        }
    }

    override fun onStart() {
        super.onStart()
        // Setting MATCH_PARENT on the window overrides the default wrap-content size of a dialog.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)

        ctx = activity!!

        // The map fragment is looked up in the manager this dialog belongs to. The non-null cast
        // throws if no fragment with that id is found there.
        val mapFragment = fragmentManager!!.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_point_on_map, container, false)

        v.title.text = "Point On Map"
        v.close.setOnClickListener { dismiss() }

        return v
    }
}
