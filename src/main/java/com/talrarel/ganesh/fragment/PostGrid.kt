/*
 * Shows the posts of one post type as a grid, loaded newest first from the Firestore collection
 * named by that type, and lets the user add a post from the gallery or the camera. Each resume
 * refetches the collection into one shared posts list, which the adapter and the click listener
 * both read by position. Adding a post goes from the chooser dialog, to a gallery pick or camera
 * capture, to onActivityResult, then to compression off the main thread, and ends in a preview
 * dialog given the compressed file path and the collection key. A camera result is found through
 * lastImagePath, which createImageFile sets before launch and which is saved across recreation.
 */
package com.talrarel.ganesh.fragment

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.PostGridAdapter
import com.talrarel.ganesh.decorator.ProductGridDecor
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.model.PostType
import com.talrarel.ganesh.utility.Constants
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible
import id.zelory.compressor.Compressor
import kotlinx.android.synthetic.main.fragment_plces_grid.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PostGrid : Fragment() {
    internal lateinit var ctx: Context
    private lateinit var db: FirebaseFirestore
    /**
     * Set by createImageFile before the camera starts and read when PHOTO_REQUEST_CODE returns,
     * since the capture result carries no path of its own.
     */
    private var lastImagePath: String? = null

    private var locationsListener: ListenerRegistration? = null
    val TAG = "PostGrid"

    private lateinit var manager: GridLayoutManager

    private lateinit var adapter: PostGridAdapter
    /**
     * The adapter holds this same instance, so getPosts must change it in place and then call
     * notifyDataSetChanged rather than replace it.
     */
    private val posts: ArrayList<Post> = ArrayList()
    private var lastVisible: DocumentSnapshot? = null

    /**
     * Serves as the view cache size and as the item count at which scroll positions start being
     * logged.
     */
    private val STEP: Int = 20

    private var type: PostType? = null

    private val PICK_IMAGE_REQUEST = 101
    private val PHOTO_REQUEST_CODE = 102

    companion object {
        /**
         * The type travels as a Serializable argument so it is restored when the system recreates
         * the fragment.
         */
        fun getInstance(type: PostType): PostGrid {
            val grid = PostGrid()
            val bundle = Bundle()
            bundle.putSerializable(Constants.POST_TYPE, type)
            grid.arguments = bundle
            return grid
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment is not attached; onCreate runs only after attachment, and later
        // calls use ctx instead.
        ctx = activity!!
        // Kept across recreation while the camera app is open.
        lastImagePath = savedInstanceState?.getString("LAST_IMAGE_PATH")
        // A missing or wrong-typed argument yields null, so the title stays unchanged and the
        // Firestore keys fall back to their defaults.
        type = arguments?.getSerializable(Constants.POST_TYPE) as? PostType
        type?.let {
            activity?.let {
                activity?.title = type?.title ?: getString(R.string.app_name)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_plces_grid, container, false)
        db = FirebaseFirestore.getInstance()

        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
        db.firestoreSettings = settings

        manager = GridLayoutManager(ctx, Constants.GRID_SIZE)
        // listener is a property initialized at construction, so it is already set here even
        // though it is declared further down.
        adapter = PostGridAdapter(ctx, posts, listener)

        v.grid.adapter = adapter
        v.grid.itemAnimator = DefaultItemAnimator()
        v.grid.layoutManager = manager
        v.grid.setHasFixedSize(true)
        v.grid.setItemViewCacheSize(STEP)
        v.grid.isDrawingCacheEnabled = true
        v.grid.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // The span count matches the GridLayoutManager above.
        v.grid.addItemDecoration(ProductGridDecor(Constants.GRID_SIZE, 4))
        v.grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Once at least one page of items is loaded, log the last fully visible position
                if (adapter.itemCount >= STEP) {
                    val pos = manager.findLastCompletelyVisibleItemPosition()
                    Log.d(TAG, "Arr: $pos")
                }
            }
        })

        v.add.setOnClickListener {
            showChooserDialog()
        }

        return v
    }

    internal fun proceedToUpload(path: String){
        // With no type, the upload targets "Misc", while getPosts reads "xyz" in the same case.
        val dbKey = type?.dbKey ?: "Misc"
        PostImageDialog.newInstance(path, dbKey).show(fragmentManager, "preview")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including coming back from the gallery or camera
        // activity, so the grid is refreshed each time.
        getPosts()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("LAST_IMAGE_PATH", lastImagePath)
    }

    override fun onPause() {
        super.onPause()
        locationsListener = null
    }

    private fun getPosts() {
        // Reads the whole collection with no limit, ordered by addedAt so the newest posts come
        // first.
        val dbKey = type?.dbKey ?: "xyz"
        db.collection(dbKey)
            .orderBy("addedAt", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    // Cleared only on success, so repeated resumes do not duplicate items and a
                    // failed fetch keeps the previous list.
                    posts.clear()
                    for (document in it.result) {
                        // Firestore builds each Post by reflection, which needs a no-argument
                        // constructor and matching field names.
                        posts.add(document.toObject(Post::class.java))
                    }
                } else
                    ctx.toast("Error occurred while fetching ${type?.dbKey}")

                // Runs on failure too, so the empty message shows when nothing has ever loaded. The
                // view is gone if the user has left before the fetch finished.
                if(posts.size == 0){
                    view?.message?.text = "No ${type?.dbKey}"
                    view?.message?.visible()
                }else view?.message?.gone()
                adapter.notifyDataSetChanged()
            }
    }

    private val listener = object : PostGridAdapter.OnItemClickListener{
        override fun onClick(pos: Int) {
            // The viewer gets a one-item list holding the tapped post, so its start index is
            // always 0.
            PostViewerDialog.newInstance(0, arrayListOf(posts[pos])).show(fragmentManager, "full_image")
        }
    }

    private fun showChooserDialog() {
        val builder = AlertDialog.Builder(ctx)
        builder.setItems(
            arrayOf("Gallery", "Camera"),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, pos: Int) {
                    // pos is the index into the items array, so 0 is Gallery and 1 is Camera.
                    if (pos == 0) {
                        startActivityForResult(
                            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST
                        )
                    } else {
                        takePicture()
                    }
                }
            })
        val alert = builder.create()
        alert.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, and nothing is uploaded.
        if (resultCode == RESULT_OK)
            if (requestCode == PICK_IMAGE_REQUEST) {
                // A RESULT_OK pick without data throws here; the path is read from the MediaStore
                // DATA column, which is null for a provider with no file path (a cloud photo).
                val uri = data?.data!!
                val path = getPath(uri)
                if (path != null) prepareForUpload(File(path)) else ctx.toast("Error, invalid file")
            }else if (requestCode == PHOTO_REQUEST_CODE){
                // lastImagePath comes from createImageFile, or from onCreate if the activity was
                // recreated while the camera was open.
                prepareForUpload(File(lastImagePath))
            }
    }

    private fun prepareForUpload(file: File) {
        // Compression does file I/O, so it runs on a background thread, and uiThread posts the
        // dialog back to the main thread.
        doAsync {
            Log.d(TAG, "Compressing: ${file.path}")
            val compressedFile = Compressor(ctx)
                .setQuality(50).compressToFile(file)
            uiThread {
                proceedToUpload(compressedFile.absolutePath)
            }
        }
    }

    /**
     * Resolves a content URI to a file path by asking the content provider for the single DATA
     * column of the first row.
     */
    fun getPath(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(ctx, contentUri, proj, null, null, null)
        // loadInBackground is called directly here, so the query runs on the calling thread, which
        // is the main thread when called from onActivityResult.
        val cursor = loader.loadInBackground()
        val colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val result = cursor.getString(colIndex)
        cursor.close()
        return result
    }

    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no app able to handle the capture intent, the tap does nothing.
        if (takePictureIntent.resolveActivity(ctx.packageManager) != null) {
            var photoURI: Uri? = null
            try {
                val photoFile = createImageFile()
                // A FileProvider content URI lets the camera app write into this app's private
                // directory; the authority string must match the provider declared in the
                // manifest.
                photoURI = FileProvider.getUriForFile(this.activity!!, getString(R.string.file_provider_authority), photoFile)
            } catch (ex: IOException) {
                Log.e("TakePicture", ex.message)
                // If the file cannot be created, the camera is not started and the error is only
                // logged.
                return
            }
            // The camera is launched only with a target file.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, PHOTO_REQUEST_CODE)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Second-level timestamp plus a random suffix added by createTempFile, e.g.
        // JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two captures within the same second still get
        // distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // App-specific external pictures directory, which needs no storage permission; if it is
        // null, createTempFile uses the default temp directory.
        val storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        val mCurrentPhotoPath = image.absolutePath
        Log.d(TAG, "mCurrentPhotoPath: $mCurrentPhotoPath")
        lastImagePath = mCurrentPhotoPath
        return image
    }
}
