/*
 * Shows a full-screen dialog for adding a location at coordinates passed through newInstance. It
 * fills the place field from a reverse geocode, lets the user attach photos from the gallery or
 * camera into a three-column grid, and compresses and uploads each photo to Firebase Storage,
 * collecting the download URLs. Saving is accepted only once every entry that holds a file has
 * finished uploading. Then a Location document is added to Firestore, then a place document keyed
 * by its name, and then the user's contribution count is incremented before the dialog closes. The
 * Picture list is shared by the adapter, the upload callbacks and getAllUploaded, while posClicked
 * and lastImagePath carry the chosen cell and camera file across the round trip to another app.
 */
package com.talrarel.ganesh.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.TextInputEditText
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.ImageAdapter
import com.talrarel.ganesh.decorator.ProductGridDecor
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.model.Picture
import com.talrarel.ganesh.model.Place
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Meant to be built through newInstance. With no arguments bundle, onCreateView toasts and
 * dismisses. A bundle without the keys gives 0.0 from getDouble, so it still opens.
 */
class AddLocationFragment: DialogFragment(), OnMapReadyCallback {

    private lateinit var photosView: RecyclerView
    private lateinit var etCity: TextView
    /**
     * Set to the host activity in onCreate. The geocoder, adapters and toasts all use it, so any
     * use before onCreate throws.
     */
    lateinit var ctx: Context
    private var gMap: GoogleMap? = null
    /**
     * Backs the photo grid. Its indexes are the adapter positions passed to showChooserDialog,
     * prepareForUpload and uploadImage.
     */
    val list = ArrayList<Picture>()
    lateinit var adapter: ImageAdapter
    var fireUser: FirebaseUser?= null
    private var latlng: LatLng? = null

    private lateinit var storage: FirebaseStorage
    private lateinit var storageRef: StorageReference
    /**
     * Cell chosen in showChooserDialog and read back in onActivityResult, because the returned
     * intents do not carry the position.
     */
    private var posClicked: Int = 0
    private var lastImagePath: String? = null
    /**
     * Set to false when an upload starts and recomputed on success. The save button calls
     * getAllUploaded itself rather than reading this field.
     */
    private var allUploaded: Boolean = false
    /**
     * Download URLs in the order the uploads finished, not in grid order. saveTodb takes the first
     * as the thumbnail.
     */
    private val imageUrls = ArrayList<String>()

    /**
     * Initial suggestions for the place field, shown until getPlaces replaces them with the stored
     * place names.
     */
    private val places = arrayListOf("Marcel", "Mapusa")
    private lateinit var placeSpinAdapter: ArrayAdapter<String>
    lateinit var db: FirebaseFirestore

    /**
     * Both codes are matched in onActivityResult. The permission request uses its own code, 399.
     */
    private val PICK_IMAGE_REQUEST = 101
    private val PHOTO_REQUEST_CODE =  102

    companion object {
        private const val TAG = "AddLocationFragment"
        /**
         * The coordinates travel as two doubles in the arguments bundle, so they survive
         * recreation and onCreateView reads them back.
         */
        fun newInstance(latLng: LatLng): AddLocationFragment{
            val f = AddLocationFragment()
            val bundle = Bundle()
            bundle.putDouble(Constants.LATITUDE, latLng.latitude)
            bundle.putDouble(Constants.LONGITUDE, latLng.longitude)
            f.arguments = bundle
            return f
        }
    }

    override fun onMapReady(map: GoogleMap?) {
    }

    /**
     * The dialog window exists only by this point, so it is stretched to full screen here.
     * dialog!! throws if the fragment is used without a dialog.
     */
    override fun onStart() {
        super.onStart()
        dialog!!.window
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    }

    /**
     * The Firebase handles and the place adapter are created here because onCreateView and its
     * listeners use them right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        ctx = activity!!
        // Kept across recreation while the camera app is open.
        lastImagePath = savedInstanceState?.getString("LAST_IMAGE_PATH")
        placeSpinAdapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, places)
        fireUser = FirebaseAuth.getInstance().currentUser
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        storageRef = storage.reference
    }

    /**
     * Writes its result into etCity on the UI thread, so it must only be called after etCity is
     * bound, as onCreateView does.
     */
    private fun getCity(lat: Double, lng: Double){
        val geoCoder = Geocoder(ctx, Locale.getDefault())
        // The lookup, for at most one address, runs off the UI thread. With no address or no
        // network the field stays empty for the user to fill.
        doAsync {
            val addresses = try { geoCoder.getFromLocation(lat, lng, 1) } catch (e: IOException) { null }
            // Even when an address is found, its locality can be null, which also leaves the field
            // empty.
            uiThread { etCity.text = addresses?.firstOrNull()?.locality }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_add_location, container, false)
        val bundle = arguments
        // A null bundle makes both values null and takes the dismiss branch below.
        val latitude = bundle?.getDouble(Constants.LATITUDE)
        val longitude = bundle?.getDouble(Constants.LONGITUDE)

        if(latitude != null && longitude != null) {
            v.findViewById<TextView>(R.id.title).text = "Add location"
            v.findViewById<ImageButton>(R.id.close).setOnClickListener { dismiss() }
            // etCity and the AutoCompleteTextView below are the same view. The geocoded city
            // becomes the place text, which the suggestions filter on and which save reads.
            etCity = v.findViewById(R.id.locTextView)
            getCity(latitude, longitude)
            latlng = LatLng(latitude, longitude)

            photosView = v.findViewById(R.id.photos)
            v.findViewById<AutoCompleteTextView>(R.id.locTextView).setAdapter(placeSpinAdapter)
            // Suggestions start after a single typed character.
            v.findViewById<AutoCompleteTextView>(R.id.locTextView).threshold = 1

            //------------------IMAGES
            list.add(Picture(false))
            // On Android M and above, a tap without both permissions only requests them again, and
            // the user has to tap the cell once more.
            val listener = ImageAdapter.OnItemClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!allPermissionsGranted()) {
                        requestMediaPermission()
                        return@OnItemClickListener
                    }
                }
                showChooserDialog(it)
            }
            adapter = ImageAdapter(ctx, list, listener)
            photosView.adapter = adapter
            // The grid has three columns, and the decoration is given the same column count.
            photosView.layoutManager = GridLayoutManager(ctx, 3)
            photosView.itemAnimator = DefaultItemAnimator()
            photosView.setHasFixedSize(true)
            photosView.addItemDecoration(ProductGridDecor(3, 8))

            //----------------ACTION

            v.findViewById<AppCompatButton>(R.id.save).setOnClickListener {
                // The empty add cell has no file, so a list holding only that cell is refused
                // here.
                if(list.none { it.file != null }) {
                    ctx.toast("Add at least one image")
                    return@setOnClickListener
                }

                // For example, with two files and one of them uploaded, the counts are 1 and 2,
                // and the user is asked to wait.
                if(getAllUploaded()) {
                    // Hiding the button stops a second tap from adding another Location document
                    // while the first write is pending. The failure listener in saveTodb shows it
                    // again.
                    v.findViewById<AppCompatButton>(R.id.save).gone()
                    val name = v.findViewById<TextInputEditText>(R.id.name).text.toString().trim()
                    val desc = v.findViewById<TextInputEditText>(R.id.desc).text.toString().trim()
                    // The cast assumes the spinner's entries are strings.
                    val days = v.findViewById<Spinner>(R.id.daysSpinner).selectedItem as String
                    // The place saved is whatever the field holds now, whether it came from the
                    // geocoder, a suggestion or typing.
                    saveTodb(name, desc, days, v.findViewById<AutoCompleteTextView>(R.id.locTextView).text.toString(), latitude, longitude)
                }else {
                    ctx.toast("Please wait, images are being uploaded..", true)
                }
            }

            // Permissions are asked for as soon as the view is built, so the first tap on a cell
            // can usually go straight to the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!allPermissionsGranted()) {
                    requestMediaPermission()
                }
            }

            // Starts loading the stored place names as suggestions.
            getPlaces()
        }else {
            // Returning null with dismiss leaves the dialog without content while it closes.
            ctx.toast("Could not save location, try again", true)
            dismiss()
            return null
        }
        return v
    }

    //------------------------------Gallery
    private fun showChooserDialog(position: Int) {
        // Stored for onActivityResult. The POSITION extra put on the pick intent is not read back
        // there.
        posClicked = position
        val builder = AlertDialog.Builder(ctx)
        builder.setItems(arrayOf<CharSequence>("Gallery", "Camera")) { _, pos ->
            if (pos == 0) {
                val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                photoPickerIntent.putExtra(Constants.POSITION, position)
                startActivityForResult(photoPickerIntent, PICK_IMAGE_REQUEST)
            } else {
                takePicture(position)
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Uses request code 399, which is the one onRequestPermissionsResult checks.
     */
    private fun requestMediaPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) run {
            if (!allPermissionsGranted()) {
                requestPermissions(arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 399
                )
            }
        }
    }

    /**
     * True only when CAMERA and WRITE_EXTERNAL_STORAGE are both granted. If either is missing, it
     * returns false.
     */
    private fun allPermissionsGranted(): Boolean {
        if (ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (ContextCompat.checkSelfPermission(
                            activity!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
        }
        return false
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            399 -> {
                if (grantResults.isNotEmpty() && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    ctx.toast("Grant permission to show attach images and capture photo")
                            return
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the camera file path so onActivityResult can still find it if the fragment is
        // recreated while the camera app is open.
        outState.putString("LAST_IMAGE_PATH", lastImagePath)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture leaves the cell as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE_REQUEST) {
                // A provider with no file path for the image (a cloud photo) gives null.
                val path = getPath(data?.data!!)

                if (path != null) prepareForUpload(File(path), posClicked) else ctx.toast("Error, invalid file")
            } else if (requestCode == PHOTO_REQUEST_CODE) {
                // The camera returns no path because it wrote into the EXTRA_OUTPUT file, so the
                // path saved by createImageFile is used instead.
                prepareForUpload(File(lastImagePath!!), posClicked)
            }
        }
    }

    /**
     * Nothing changes unless the user confirms. DISCARD only closes the prompt.
     */
    private fun prepareForUpload(file: File, pos: Int) {
        AlertDialog.Builder(ctx)
                .setTitle("Upload?")
                .setMessage("Selected image will be uploaded.")
                .setPositiveButton("UPLOAD") { dialogInterface, i ->
                    doAsync {
                        Log.d(TAG, "Compressing: ${file.path}")
                        // Compression at quality 50 runs off the UI thread, and the compressed
                        // copy, not the original, is what gets uploaded.
                        list[pos].file = Compressor(ctx).setQuality(50).compressToFile(file)
                        Log.d(TAG, "Compressed: ${list[pos].file?.absolutePath}")
                        uiThread {
                            adapter.notifyItemChanged(pos)
                            uploadImage(pos)
                            // Appending an empty cell after each compressed photo keeps an add
                            // cell at the end until the list reaches Constants.MAX_IMAGES_UPLOAD
                            // entries.
                            if (list[pos].file != null && list.size < Constants.MAX_IMAGES_UPLOAD) {
                                list.add(Picture())
                                adapter.notifyItemInserted(list.size - 1)
                            }
                        }
                    }
                }.setNegativeButton("DISCARD", null).show()
    }

    /**
     * Looks up the DATA column for the URI and returns the first row. loadInBackground is called
     * directly, so the query runs on the calling thread.
     */
    fun getPath(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(ctx, contentUri, proj, null, null, null)
        val cursor = loader.loadInBackground()
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val result = cursor.getString(column_index)
        cursor.close()
        return result
    }

//------------------------Camera
private fun takePicture(pos: Int) {
    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(ctx.packageManager) != null) {
        var photoURI: Uri? = null
        try {

            // Also records the new file's path in lastImagePath for onActivityResult.
            val photoFile = createImageFile()

            // The FileProvider content URI lets the camera app write into this app's files
            // directory. The authority string must match the provider the app declares.
            photoURI = FileProvider.getUriForFile(activity!!,
                    getString(R.string.file_provider_authority),
                    photoFile)
        } catch (ex: IOException) {
            Log.e("TakePicture", ex.message)
            return
        }

        // The camera writes the full image into this URI. If creating the file failed, the camera
        // is not started.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        startActivityForResult(takePictureIntent, PHOTO_REQUEST_CODE)
    }

}

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp is only precise to the second, but createTempFile adds its own unique part
        // to the name, so two photos taken in the same second still get separate files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        val mCurrentPhotoPath = image.absolutePath
        Log.d(TAG, "mCurrentPhotoPath: $mCurrentPhotoPath")
        lastImagePath = mCurrentPhotoPath
        return image
    }

    //----------------------------Upload
    fun uploadImage(pos: Int) {
        val file = list[pos].file

        if (file == null) {
            ctx.toast("Error, invalid file")
            return
        }
        allUploaded = false
        list[pos].uploadStatus = 0

        val uri = Uri.fromFile(file)
        adapter.notifyItemChanged(pos)
        // A random prefix keeps two files with the same name apart in storage.
        val placeRef = storageRef.child("locations/${UUID.randomUUID()}_${uri.lastPathSegment}")

        val uploadTask = placeRef.putFile(uri)

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
            if (!task.isSuccessful) {
                // Rethrowing fails the chained task, so the completion listener below takes its
                // failure branch.
                throw task.exception!!
            }
            // Continue with the task to get the download URL
            Log.d(TAG, "Image Url: "+placeRef.downloadUrl)
            placeRef.downloadUrl
        }).addOnCompleteListener(OnCompleteListener<Uri> { task ->
            if (task.isSuccessful) {
                val downloadUri = task.result
                Log.d(TAG,"Uri $downloadUri")
                // Added in completion order, so with two uploads the one that finishes first
                // becomes imageUrls[0].
                imageUrls.add(downloadUri.toString())
                list[pos].uploadStatus = 1
                adapter.notifyItemChanged(pos)
                allUploaded = getAllUploaded()
                ctx.toast("Image uploaded!")
            } else {
                // Handle failures
                Log.w(TAG, "Error uploading", task.exception)
                ctx.toast("Upload failed!")
            }
        })
    }


    private fun getAllUploaded(): Boolean {
        // The list keeps one empty placeholder at its end until it holds five photos, so only
        // entries with a file count. With 3 entries (2 photos plus the placeholder), 2 must have
        // uploadStatus 1; with 4 photos plus the placeholder, 4 must.
        return list.count { it.uploadStatus == 1 } == list.count { it.file != null }
    }

    //----------------------Location

    private fun saveTodb(name: String, desc: String, days: String, place: String, latitude: Double, longitude: Double) {
        ctx.toast("Saving location...")
        // Without a signed-in user, the id and name are stored as "unknown".
        val uid = fireUser?.uid ?: "unknown"
        val displayName = fireUser?.displayName ?: "unknown"
        val thumbUrl = imageUrls[0]
        // The time is stored in seconds since the epoch, not milliseconds.
        val addedAt = System.currentTimeMillis()/1000
        val location = Location(uid, displayName, thumbUrl, days, imageUrls, name, desc, place, latitude, longitude, 0, false, addedAt)
        db.collection(Constants.DB_COLL_LOCATION)
                .add(location)
                .addOnSuccessListener {
                    // Writes happen in a chain: the location first, then the place, then the
                    // user's count, and the dialog closes at the end of that chain.
                    addPlace(place, it.id)
                    Log.d(TAG, "DocumentSnapshot added with ID: "+it.id)
                }.addOnFailureListener {
                    // view may be null if the dialog was already destroyed, so the button is only
                    // shown again when it still exists.
                    view?.findViewById<AppCompatButton>(R.id.save)?.visible()
                    ctx.toast("Failed")
                    Log.w(TAG, "Error adding document", it)
                }
    }

    private fun addPlace(place: String, id: String) {
        // The place name is the document id, so saving an existing place overwrites it instead of
        // adding a duplicate. With no name there is no place to write.
        if (place.isEmpty()) return updateUserContributions(id)
        db.collection(Constants.DB_COLL_PLACES).document(place)
                .set(Place(place))
                .addOnCompleteListener {
                    // Runs on completion rather than on success, so the contribution count is
                    // still updated if the place write fails.
                    updateUserContributions(id)
                }
    }

    /**
     * Reads the user's document, adds 1 to placesAdded, and writes a whole new Contributor with
     * the current display name and photo URL. For example, 4 places becomes 5.
     */
    private fun updateUserContributions(id: String) {
        val reference = db.collection("users")
        reference.document(fireUser?.uid!!)
                        .get().addOnCompleteListener {
                            // toObject gives null when the user has no document. Then, as when the
                            // lookup fails, nothing is written and the dialog ends.
                            val c = if (it.isSuccessful) it.result.toObject(Contributor::class.java) else null
                            if(c != null) {
                                val count = c.placesAdded + 1
                                db.collection("users").document(fireUser?.uid!!)
                                        .set(Contributor(fireUser?.displayName ?: "",
                                                fireUser?.photoUrl?.toString() ?: "", count))
                                        .addOnCompleteListener {
                                            // Closes the dialog whether the user write succeeded
                                            // or failed. The two listeners after this one only
                                            // log.
                                            ctx.toast("Added new location!")
                                            dismiss()
                                        }.addOnSuccessListener {
                                            // written
                                            Log.d(TAG, "updateUserContributions: Updated")
                                        }.addOnFailureListener {
                                            // failed
                                            Log.w(TAG, "Push failed", it.cause)
                                        }
                            } else {
                                ctx.toast("Added new location!")
                                dismiss()
                            }
                }
    }

    /**
     * Loads every place document id, which addPlace makes the place name, as a suggestion for the
     * place field.
     */
    private fun getPlaces(){
        db.collection(Constants.DB_COLL_PLACES)
                .get()
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        // The two built-in places are replaced only when the query succeeds. On
                        // failure they stay as suggestions. The adapter's own clear and add also
                        // reach the copy it keeps once the field has filtered.
                        placeSpinAdapter.clear()
                        for (a in it.result) {
                            Log.d(TAG, "Row: " + a.id + " => " + a.data)
                            placeSpinAdapter.add(a.id)
                        }
                        placeSpinAdapter.notifyDataSetChanged()
                    } else {
                        Log.w(TAG, "Task unsuccessful ", it.exception)
                    }
                }
    }

}
