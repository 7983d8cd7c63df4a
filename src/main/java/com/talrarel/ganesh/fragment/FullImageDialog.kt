/*
 * Shows a list of image strings full-screen as a swipeable pager, opened at a chosen index.
 * newInstance stores the list and index in the fragment's arguments. onCreateView copies them out,
 * wires the close button and attaches a SliderAdapter. onStart stretches the window.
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
import com.talrarel.ganesh.adapter.SliderAdapter

class FullImageDialog : DialogFragment() {

    private val photos = ArrayList<String>()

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

        val localPhotos = arguments?.getStringArrayList(FullImageDialog.LIST_OF_PHOTOS)
        // Falls back to 0 when there are no arguments, so the pager opens on the first image.
        val pos = arguments?.getInt(FullImageDialog.LIST_OF_PHOTOS_POSITION)?:0

        localPhotos?.let { photos.addAll(it) }

        v.findViewById<ImageButton>(R.id.close).setOnClickListener {
            dismiss()
        }
        // With an empty list the pager gets no adapter, but the close button above still
        // dismisses.
        if (photos.size == 0) return v

        v.findViewById<ViewPager>(R.id.imagesSlider).adapter = SliderAdapter(ctx,photos,null)
        // Set after the adapter so the index refers to a page; for example, pos 2 with five photos
        // opens the third.
        v.findViewById<ViewPager>(R.id.imagesSlider).currentItem = pos
        return v
    }

    companion object {

        private val TAG = FullImageDialog::class.java.simpleName
        /**
         * The values go into the arguments Bundle that onCreateView reads back.
         */
        fun newInstance(pos:Int,photos : ArrayList<String>) : FullImageDialog {
            val fragment = FullImageDialog()
            val args = Bundle()
            args.putStringArrayList(LIST_OF_PHOTOS,photos)
            args.putInt(LIST_OF_PHOTOS_POSITION,pos)
            fragment.arguments = args
            return fragment
        }
        private const val LIST_OF_PHOTOS = "PHOTOS"
        private const val LIST_OF_PHOTOS_POSITION = "POSITION"
    }
}
