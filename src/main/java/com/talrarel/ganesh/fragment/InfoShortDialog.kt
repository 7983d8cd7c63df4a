/*
 * Shows a bottom sheet that summarizes one Location and offers actions on it. newInstance stores
 * the location as a serializable argument, onCreate reads it back into the location field, and
 * onCreateView fills the name, address, day count and thumbnail from that field. The details,
 * share and locate buttons all read the same field: details opens LocationDetails with it, share
 * sends a plain-text chooser intent, and locate sends a geo URI view intent. ctx is set in
 * onCreate, before any view or button handler uses it.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.talrarel.ganesh.LocationDetails
import com.talrarel.ganesh.R
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.loadImage
import com.talrarel.ganesh.utility.toast

class InfoShortDialog: BottomSheetDialogFragment(){

    /**
     * Holds the host activity captured in onCreate, and is used for toasts and for the details
     * intent.
     */
    private lateinit var ctx: Context
    /**
     * Stays null when the arguments hold no Location, which is why every read uses a safe call.
     */
    private var location: Location? = null

    companion object {
        /**
         * The location goes into the arguments Bundle rather than a field, so onCreate can read it
         * again from there.
         */
        fun newInstance(location: Location): InfoShortDialog {
            return InfoShortDialog().apply {
                arguments = Bundle().apply {
                    this.putSerializable(Constants.LOCATION, location)

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment has no activity.
        ctx = activity ?: throw NullPointerException()
        location = arguments?.getSerializable(Constants.LOCATION) as? Location

        // A missing location shows a toast and closes the sheet at once.
        if(location == null) {
            ctx.toast("No data for this place")
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_info_short, container, false)
        v.findViewById<TextView>(R.id.placeName).text = location?.locName
        v.findViewById<TextView>(R.id.placeLocation).text = location?.locAddress
        v.findViewById<TextView>(R.id.noDays).text = location?.numDays
        v.findViewById<ImageView>(R.id.thumb).loadImage(getImage())

        v.findViewById<Button>(R.id.details).setOnClickListener(
            object: View.OnClickListener{
                override fun onClick(v: View?) {
                    // The same location is passed on under the same key, and the sheet closes once
                    // the new screen is started.
                    val intent = Intent(ctx, LocationDetails::class.java)
                    intent.putExtra(Constants.LOCATION, location)
                    startActivity(intent)
                    dismiss()
                }
            }
        )

        v.findViewById<ImageButton>(R.id.share).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                shareLocation()
            }
        })

        v.findViewById<ImageButton>(R.id.locate).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                navigate()
            }
        })

        return v
    }

    private fun shareLocation() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        // Null name or address parts are concatenated as the text "null".
        intent.putExtra(Intent.EXTRA_TEXT, "Visit " + location?.locName + " in " + location?.locAddress + " on Go Ganesha App. Click the download link https://play.google.com/store/apps/details?id=com.talrarel.ganesh")
        startActivity(Intent.createChooser(intent, "Share"))
    }

    fun navigate() {
        if(location != null) {
            // A missing coordinate falls back to 0.0.
            val lat: Double = location?.locLat ?: 0.0
            val long: Double = location?.locLong ?: 0.0

            var label = location?.locName + ", " + location?.locAddress

            // For lat 18.5 and long 73.8 with label "A, B", the string becomes "geo:18.5,73.8?q="
            // plus the encoded "18.5,73.8(A, B)" plus "&z=16".
            val uriBegin = "geo:" + lat + "," + long
            val query = lat.toString() + "," + long + "(" + label + ")"
            val encodedQuery = Uri.encode(query)
            var uriString = uriBegin + "?q=" + encodedQuery + "&z=16"

            var uri = Uri.parse(uriString)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } else {
            ctx.toast("No location")
        }
    }

    /**
     * Returns the first image URL, or the fixed string "s" when the list is null or empty.
     */
    private fun getImage(): String {
        var url = "s"
        if (location?.images != null && location?.images?.size != 0) {
            url = location?.images!![0]
        }

        return url
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
