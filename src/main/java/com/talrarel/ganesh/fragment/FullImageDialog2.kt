/*
 * Shows a list of Photo objects full-screen as a swipeable pager, opened at a chosen index.
 * newInstance stores the list and index as arguments, with the list passed as a Serializable.
 * onCreateView casts the list back, wires the close button and attaches a SliderAdapter2 only when
 * there is at least one photo. onStart fills the screen.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton

import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.SliderAdapter2
import com.talrarel.ganesh.model.Photo

class FullImageDialog2 : DialogFragment() {

    private val photos = ArrayList<Photo>()

    private lateinit var ctx : Context

    override fun onStart() {
        super.onStart()
        // This runs after super.onStart, when the dialog's window exists; the !! calls throw if
        // there is no dialog.
        dialog!!.window!!
            .setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // The host activity is kept as the adapter's context; !! throws if the fragment is not
        // attached.
        ctx = activity!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.dialog_full_image, container, false)

        // The as? cast gives null when the key is missing or holds something other than an
        // ArrayList. The element type is not checked.
        val localPhotos : ArrayList<Photo>? = arguments?.getSerializable(FullImageDialog2.LIST_OF_PHOTOS) as? ArrayList<Photo>

        // Falls back to 0 when there are no arguments.
        val pos = arguments?.getInt(FullImageDialog2.LIST_OF_PHOTOS_POSITION)?:0

        localPhotos?.let { photos.addAll(it) }

        v.findViewById<ImageButton>(R.id.close).setOnClickListener {
            dismiss()
        }
        // With no photos the pager is left without an adapter, while close still works.
        if (photos.size == 0) return v

        v.findViewById<ViewPager>(R.id.imagesSlider).adapter =
            SliderAdapter2(ctx, photos, null)
        // Set after the adapter so the index refers to an existing page.
        v.findViewById<ViewPager>(R.id.imagesSlider).currentItem = pos
        return v
    }

    companion object {

        private const val TAG = "FullImageDialog"
        fun newInstance(pos:Int,photos : ArrayList<Photo>) : FullImageDialog2 {
            val fragment =
                FullImageDialog2()
            val args = Bundle()
            // The list goes in as a Serializable, which is why it is read back with
            // getSerializable and a cast.
            args.putSerializable(LIST_OF_PHOTOS,photos)
            args.putInt(LIST_OF_PHOTOS_POSITION,pos)
            fragment.arguments = args
            return fragment
        }
        private const val LIST_OF_PHOTOS = "PHOTOS"
        private const val LIST_OF_PHOTOS_POSITION = "POSITION"
    }
}
