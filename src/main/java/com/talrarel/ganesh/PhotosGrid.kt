/*
 * Shows a location's photos in two three-column grids and lets the user add more from the gallery
 * or the camera. The first grid holds the URLs passed in the intent, and the second holds extra
 * photos stored in Firestore under morePhotos/{locId}/photos. A new image goes through these
 * steps: the chooser dialog, a gallery pick or camera capture, onActivityResult, compression on a
 * background thread, upload to Firebase Storage, a lookup of its download URL, and finally a new
 * Firestore document, after which it joins the second grid. listAll is the shared list that the
 * first grid's full-image dialog pages through.
 */
package com.talrarel.ganesh

import android.app.Activity
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.util.Log

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.talrarel.ganesh.adapter.GridAdapter
import com.talrarel.ganesh.adapter.GridAdapter2
import com.talrarel.ganesh.decorator.ProductGridDecor
import com.talrarel.ganesh.fragment.FullImageDialog
import com.talrarel.ganesh.fragment.FullImageDialog2
import com.talrarel.ganesh.model.Photo
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import id.zelory.compressor.Compressor

import kotlinx.android.synthetic.main.activity_photos_grid.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PhotosGrid : AppCompatActivity() {

    val TAG = "PhotosGrid"

    private lateinit var adapter: GridAdapter
    private lateinit var adapter2: GridAdapter2
    private lateinit var storageRef: StorageReference
    private lateinit var db: FirebaseFirestore
    /**
     * URLs from the intent's PHOTOS extra, shown in the first grid.
     */
    private val photos = arrayListOf<String>()
    private val photoOthers = arrayListOf<Photo>()
    /**
     * Holds the intent URLs first, followed by each extra photo's URL as getExtraPhotos and
     * saveTodb append it. A position in the first grid therefore points at the same photo here.
     * For example, with 4 intent photos and 2 extra ones, tapping index 2 opens the third intent
     * photo, and the viewer can page on through all 6.
     */
    private val listAll = arrayListOf<String>()
    private var user: FirebaseUser? = null
    /**
     * Used as the Firestore document id; if the intent lacks LOCATION_ID, every such photo is read
     * from and written to the one "unknown" document.
     */
    private var locId: String = "unknown"
    /**
     * The two request codes tell gallery and camera results apart in onActivityResult.
     */
    private val PICK_IMAGE_REQUEST = 101
    private val PHOTO_REQUEST_CODE = 102

    /**
     * Set by createImageFile before the camera starts, then read when the PHOTO_REQUEST_CODE
     * result arrives.
     */
    private var lastImagePath: String? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("LAST_IMAGE_PATH", lastImagePath)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos_grid)
        // Kept across recreation while the camera app is open.
        lastImagePath = savedInstanceState?.getString("LAST_IMAGE_PATH")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        db = FirebaseFirestore.getInstance()

        // With persistence on, Firestore keeps a local cache, so the get() in getExtraPhotos can
        // still answer from cache when offline.
        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
        db.firestoreSettings = settings

        storageRef = FirebaseStorage.getInstance().reference
        user = FirebaseAuth.getInstance().currentUser

        locId = intent.getStringExtra(Constants.LOCATION_ID) ?: "unknown"

        // The caller must supply PHOTOS; if it is missing, addAll throws.
        photos.addAll(intent.getStringArrayListExtra(Constants.PHOTOS))
        listAll.addAll(photos)

        adapter = GridAdapter(this, photos, object : GridAdapter.OnItemClickListener {
            override fun onClick(pos: Int) {
                // pos comes from the first grid, and listAll starts with the same entries as
                // photos, so the dialog opens on the tapped image.
                FullImageDialog.newInstance(pos, listAll).show(supportFragmentManager, "full_image")
            }
        })

        adapter2 = GridAdapter2(this, photoOthers, object : GridAdapter2.OnItemClickListener {
            override fun onClick(pos: Int) {
                FullImageDialog2.newInstance(pos, photoOthers).show(supportFragmentManager, "full_image")
            }
        })

        list.adapter = adapter
        list.itemAnimator = DefaultItemAnimator()
        list.layoutManager = GridLayoutManager(this, 3)
        list.addItemDecoration(ProductGridDecor(3, 8))
        list.isNestedScrollingEnabled = false
        list.setHasFixedSize(true)

        // The second grid shows Photo objects rather than plain URLs, and its dialog gets the
        // whole photoOthers list.
        listOthers.adapter = adapter2
        listOthers.itemAnimator = DefaultItemAnimator()
        listOthers.layoutManager = GridLayoutManager(this, 3)
        listOthers.addItemDecoration(ProductGridDecor(3, 8))
        listOthers.setHasFixedSize(true)
        listOthers.isNestedScrollingEnabled = false

        addMore.setOnClickListener {
            //first allow user to choose
            showChooserDialog()
        }

        // Called after adapter2 is set up, because the query callback notifies it.
        getExtraPhotos()
    }

    private fun showChooserDialog(){
        val builder = AlertDialog.Builder(this)
        // Index 0 opens the gallery and any other index uses the camera.
        builder.setItems(arrayOf("Gallery", "Camera"), DialogInterface.OnClickListener { _, pos ->
            if (pos == 0) {
                //goto gallery
                val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(pickPhoto, PICK_IMAGE_REQUEST)
            } else {
                //use camera
                takePicture()
            }
        })
        val alert = builder.create()
        alert.show()
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE. The FileProvider URI given as
     * EXTRA_OUTPUT lets the camera app write the full image into the new file, and the authority
     * string has to match the provider declared in the manifest.
     */
    private fun takePicture(){
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                var photoURI: Uri? = null
                try {
                    // Create the File where the photo should go
                    val photoFile = createImageFile()
                    photoURI = FileProvider.getUriForFile(
                            this,
                            getString(R.string.file_provider_authority),
                            photoFile
                    )
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.e("TakePicture", ex.message)
                    // Leaves takePicture without starting the camera.
                    return
                }
                // Reached only when the file was made, so photoURI is set.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, PHOTO_REQUEST_CODE)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        // App-specific external pictures directory, which the FileProvider must be configured to
        // share.
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        ).apply {
            // Remember the path to upload the camera result
            lastImagePath = absolutePath
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            //get data from intent
            if (requestCode == PICK_IMAGE_REQUEST) {
                val uri = data?.data

                // A provider with no file path for the image (a cloud photo) gives null.
                val path = getPath(uri!!)

                if (path != null) prepareForUpload(File(path)) else toast("Error, invalid file")
            } else if (requestCode == PHOTO_REQUEST_CODE) {
                // lastImagePath here comes either from createImageFile or from the saved state if
                // the activity was recreated meanwhile.
                prepareForUpload(File(lastImagePath!!))
            }
        }
    }

    /**
     * Compression runs off the main thread; uploadImage is then called back on the UI thread
     * because it shows toasts.
     */
    private fun prepareForUpload(file: File) {
        doAsync {
            Log.d(TAG, "Compressing: ${file.path}")

            // A file that cannot be compressed gives null, which uploadImage reports.
            val cFile = try {
                Compressor(this@PhotosGrid)
                        .setQuality(50)
                        .compressToFile(file)
            } catch (e: IOException) {
                null
            }

            uiThread {
                uploadImage(cFile)
            }
        }
    }


    /**
     * Resolves a content URI to a file path by querying its MediaStore DATA column and reading the
     * first row. loadInBackground runs the query synchronously on the calling thread, which here
     * is the main thread from onActivityResult. getColumnIndexOrThrow throws if the provider has
     * no DATA column.
     */
    fun getPath(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(this, contentUri, proj, null, null, null)
        val cursor = loader.loadInBackground()
        val colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val result = cursor.getString(colIndex)
        cursor.close()
        return result
    }


    /**
     * Maps each document under this location to a Photo and appends its url to listAll. The label
     * is shown and the adapter notified only when at least one photo came back; otherwise both
     * stay as the layout set them. A failed query is only logged.
     */
    private fun getExtraPhotos() {
        Log.d(TAG, "LocationId: $locId")
        db.collection("morePhotos").document(locId).collection("photos").get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        photoOthers.clear()
                        for (a in task.result) {
                            Log.d(TAG, "Row: " + a.id + " => " + a.data)
                            val p = a.toObject(Photo::class.java)
                            photoOthers.add(p)
                            listAll.add(p.url)
                        }

                        if (photoOthers.size != 0) {
                            morePhotosLabel.visible()
                            adapter2.notifyDataSetChanged()
                        }

                    } else {
                        Log.w(TAG, "Task unsuccessful ", task.exception)
                    }
                }
    }

    internal fun uploadImage(file: File?) {
        if (file == null) {
            toast("Error, invalid file")
        } else {
            val uri = Uri.fromFile(file)
            // A random prefix keeps two files with the same name apart in storage.
            val placeRef = storageRef.child("morePhotos/" + UUID.randomUUID() + "_" + uri.lastPathSegment)
            // Rethrowing the upload's exception makes the chained task fail too, so the single
            // completion listener below handles both upload and URL errors.
            placeRef.putFile(uri).continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                if (!task.isSuccessful) {
                    throw task.exception!!
                }
                return@Continuation placeRef.downloadUrl
            }).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val downloadUri = task.result
                    Log.d(TAG, "Uri " + downloadUri)
                    // An unsigned-in user is recorded with uid and display name "Unknown".
                    val uid = user?.uid ?: "Unknown"
                    val displayName = user?.displayName ?: "Unknown"
                    saveTodb(Photo(downloadUri.toString(), uid, displayName, 1))
                } else {
                    Log.w(TAG, "Error uploading", task.exception)
                    toast("Upload failed!")
                }
            }
        }
    }

    /**
     * Adds the photo as a new document with a generated id. On success the photo is appended to
     * the local lists instead of the query being run again. Either outcome hides progress and
     * shows addMore again.
     */
    private fun saveTodb(photo: Photo) {
        db.collection("morePhotos").document(locId).collection("photos").add(photo)
                .addOnSuccessListener { documentReference ->
                    photoOthers.add(photo)
                    listAll.add(photo.url)
                    // A size of 1 means this is the first extra photo, so the label, which
                    // getExtraPhotos shows only for a non-empty list, is made visible now.
                    if (photoOthers.size == 1) {
                        morePhotosLabel.visible()
                    }
                    adapter2.notifyDataSetChanged()
                    progress.gone()
                    addMore.visible()
                    toast("Image uploaded successfully")
                    Log.d(TAG, "DocumentSnapshot added with ID: " + documentReference.id)
                }
                .addOnFailureListener { e ->
                    toast("Could not upload please try again", true)
                    progress.gone()
                    addMore.visible()
                    Log.w(TAG, "Error adding document", e)
                }
    }
}
