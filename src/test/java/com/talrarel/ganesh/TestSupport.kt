package com.talrarel.ganesh

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.talrarel.ganesh.model.Location
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Host setup shared by the tests: Picasso's provider, the main looper and a picked image. */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricBase {
    val app get() = RuntimeEnvironment.getApplication()
    val db get() = FirebaseFirestore.getInstance()

    @Before
    fun startPicasso() {
        app.contentResolver.acquireContentProviderClient("com.talrarel.ganesh.com.squareup.picasso")!!.close()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Work in doAsync runs on another thread: idles the main looper until cond holds. */
    fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    fun signIn(): FirebaseUser {
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        return FirebaseAuth.getInstance().currentUser!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun location(name: String, place: String, addedAt: Long, lat: Double = 15.5, images: ArrayList<String> = arrayListOf("file:///a.jpg")) =
        Location("u1", "Ravi", images[0], "5 days", images, name, "desc of $name", place, lat, 73.8, 0, false, addedAt)

    fun seed(collection: String, id: String, obj: Any) {
        db.collection(collection).document(id).set(obj)
        idle()
    }

    /** This view and every view under it. */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** A JPEG on disk that the gallery stand-in below hands back as the picked image. */
    fun pickedImage(): File {
        val file = File(app.cacheDir, "picked.jpg")
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file.outputStream())
        Gallery.path = file.path
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        return file
    }

    /** Answers the gallery pick that the last startActivityForResult of [activity] asked for. */
    fun answerPick(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_PICK)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
    }

    /** Lays the view out on a 480 x 800 screen, so lists and pagers make their rows and pages. */
    fun View.layOut(): View {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        return this
    }

    fun Fragment.dialogView(): View = (this as android.support.v4.app.DialogFragment).dialog!!.window!!.decorView
}

/** The MediaStore as the app reads it: one row whose DATA column is the picked file (null for a cloud photo). */
class Gallery : ContentProvider() {
    companion object {
        var path: String? = ""
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
