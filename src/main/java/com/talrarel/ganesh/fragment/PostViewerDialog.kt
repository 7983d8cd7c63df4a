/*
 * Shows a full-screen, swipeable viewer over a list of Post objects, opening at a chosen index.
 * newInstance puts the list in as a Serializable along with the start position. onCreateView
 * copies the list into photos and hands it to PostFullAdapter on a ViewPager, then moves the pager
 * to the start index. The close button dismisses the dialog.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.PostFullAdapter
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.utility.Constants

class PostViewerDialog : DialogFragment() {

    private lateinit var ctx: Context
    /**
     * This is the list the adapter reads from, filled from the arguments.
     */
    private val photos : ArrayList<Post> = ArrayList()

    override fun onStart() {
        super.onStart()
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
        ctx = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_full_post, container, false)

        // as? gives null when the entry is missing or not an ArrayList; the element type is not
        // checked.
        val posts = arguments?.getSerializable(Constants.POSTS) as? ArrayList<Post>
        // getInt returns 0 for a missing key, so a missing position starts at the first page.
        val pos = arguments?.getInt(Constants.POSITION) ?: 0

        if (posts != null)
            photos.addAll(posts)

        // With no posts, the view is returned with no adapter and no close handler.
        if (photos.size != 0) {
            v.findViewById<ImageButton>(R.id.close).setOnClickListener {
                dismiss()
            }

            val pager = v.findViewById<ViewPager>(R.id.imagesSlider)
            pager.adapter = PostFullAdapter(ctx, photos, null)
            // Set after the adapter is attached, because the pager needs one to move to a page.
            v.findViewById<ViewPager>(R.id.imagesSlider).currentItem = pos
        }

        return v
    }

    companion object {
        private const val TAG = "PostViewerDialog"

        fun newInstance(pos: Int, posts: ArrayList<Post>): PostViewerDialog {

            val dialog = PostViewerDialog()
            val args = Bundle()

            args.putSerializable(Constants.POSTS, posts)
            args.putInt(Constants.POSITION, pos)

            dialog.arguments = args

            return dialog
        }
    }

}
