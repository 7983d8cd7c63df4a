/*
 * Shows a full-screen preview of a local image file and, when the post button is tapped, uploads
 * it to Firebase Storage and records it as a Post in Firestore. newInstance stores the file path
 * and post key as fragment arguments. onCreate fixes the style and context, and onCreateView reads
 * the arguments, loads the preview and wires the button. postPhoto chains the upload, the download
 * URL lookup and the Firestore write, and each outcome ends with a toast and a dismiss.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.talrarel.ganesh.R
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.dialog_post_image.view.*
import java.io.File
import java.util.UUID

class PostImageDialog : DialogFragment() {

    lateinit var ctx: Context
    private val photos : ArrayList<String> = ArrayList()

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window exists by then; the window then fills the
        // screen in both directions.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // Kept for toasts shown from async callbacks; activity!! throws if the fragment is not
        // attached at this point.
        ctx = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_post_image, container, false)

        // With no arguments bundle both values are null, so the "No image passed" branch runs.
        val photoPath = arguments?.getString(Constants.PHOTO_PATH)
        val postKey = arguments?.getString(Constants.DB_KEY)

        // Both arguments must be non-empty. Otherwise a toast is shown and the dialog dismisses
        // once shown: a dismiss while the view is made would leave the dialog no window to set up.
        if (photoPath != null && photoPath.isNotEmpty()) {
            if (postKey != null && postKey.isNotEmpty()) {

                Log.d("PostImage", "postKey: $postKey")
                Log.d("PostImage", "photoPath: $photoPath")

                Picasso.get().load(File(photoPath)).placeholder(R.color.grey).fit()
                        .centerCrop().into(v.findViewById<ImageView>(R.id.image))

                v.findViewById<FloatingActionButton>(R.id.post).setOnClickListener {
                    // Hiding the button, caption and close control while progress shows stops a
                    // second tap or a close during the upload.
                    v.findViewById<FloatingActionButton>(R.id.post).hide()
                    v.caption.gone()
                    v.progress.visible()
                    v.close.gone()
                    // An empty caption arrives as "", not null.
                    postPhoto(photoPath, postKey, v.caption.text.toString().trim())
                }

            } else {
                ctx.toast("Incorrect data")
                v.post { dismiss() }
            }
        } else {
            ctx.toast("No image passed")
            v.post { dismiss() }
        }

        return v
    }

    private fun postPhoto(path: String, key: String, cap: String?) {
        val user = FirebaseAuth.getInstance().currentUser
        // For path /x/pic.jpg the storage object becomes posts/<key>/<uuid>_pic.jpg, since
        // lastPathSegment is the file name.
        val uri = Uri.fromFile(File(path))

        // A random prefix keeps two files with the same name apart in storage.
        val placeRef = FirebaseStorage.getInstance().getReference("posts").child("$key/${UUID.randomUUID()}_${uri.lastPathSegment}")

        // Rethrowing makes the chained task fail, so the complete listener shows "Upload failed!"
        // instead of asking for the URL of a file that never uploaded.
        placeRef.putFile(uri).continueWithTask { task ->
            if (!task.isSuccessful) {
                throw task.exception!!
            }
            // Continue with the task to get the download URL
            placeRef.downloadUrl
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {

                val downloadUri: Uri = task.result

                val reference = FirebaseFirestore.getInstance()
                        .collection(key).document()

                // The id joins the uid with epoch seconds: uid "abc" at 5000123 ms gives
                // "abc5000". The last field is the same seconds value.
                reference.set(Post(user?.uid + System.currentTimeMillis() / 1000,
                        downloadUri.toString(), cap ?: "", user?.displayName ?: "Anonymous", System.currentTimeMillis() / 1000))
                        .addOnSuccessListener {
                            ctx.toast("Successfully posted!")
                            // The dialog closes on success and on failure alike, and the toast
                            // tells which happened.
                            dismiss()
                        }.addOnFailureListener {
                            ctx.toast("Could not post, please try again")
                            dismiss()
                        }

            } else {
                ctx.toast("Upload failed!")
                dismiss()
            }
        }
    }

    companion object {
        private const val TAG = "FullImageDialog"

        /**
         * Arguments set here survive fragment recreation, which constructor parameters would not.
         */
        fun newInstance(path: String, key: String): PostImageDialog {

            val dialog = PostImageDialog()
            val args = Bundle()

            args.putString(Constants.PHOTO_PATH, path)
            args.putString(Constants.DB_KEY, key)

            dialog.arguments = args

            return dialog
        }
    }

}
