/*
 * Robolectric tests of posting a photo to the "scenes" grid. The first test follows the gallery
 * path from the add button through the preview dialog tagged "preview" to the stored Firestore
 * document. The second checks that a camera shot still reaches the preview after the grid fragment
 * is rebuilt from saved state. The third checks that the preview dialog rejects an empty image
 * path or collection key. All three use the helpers and the Gallery provider from RobolectricBase.
 */
package com.talrarel.ganesh

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.talrarel.ganesh.fragment.PostGrid
import com.talrarel.ganesh.fragment.PostImageDialog
import com.talrarel.ganesh.model.Post
import com.talrarel.ganesh.model.PostType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PostTest : RobolectricBase() {

    @Test
    fun pickedPhotoIsPostedWithItsCaption() {
        signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        home.supportFragmentManager.beginTransaction().replace(R.id.frame, PostGrid.getInstance(PostType("scenes", "Scenes"))).commit()
        idle()
        val picked = pickedImage()
        home.findViewById<View>(R.id.add).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The result is a MediaStore images URI, and the Gallery provider that pickedImage
        // registered under "media" answers its DATA query with the picked file's path.
        answerPick(home)
        // The preview appears off the main thread, so a single idle() is not enough and waitUntil
        // polls for it.
        waitUntil { home.supportFragmentManager.findFragmentByTag("preview") != null }

        val preview = home.supportFragmentManager.findFragmentByTag("preview") as PostImageDialog
        val path = preview.arguments!!.getString("PHOTO_PATH")!!
        // The dialog gets a new file in the cache directory, not the picked file itself.
        assertTrue(path != picked.path && path.startsWith(app.cacheDir.path))
        // The caption is padded on both sides, and the title check below expects "Village", so the
        // post must trim it.
        preview.dialogView().findViewById<EditText>(R.id.caption).setText(" Village ")
        preview.dialogView().findViewById<View>(R.id.post).performClick()
        idle()
        assertEquals("Successfully posted!", toast())

        var posts = listOf<Post>()
        // Reads back the collection named by the first argument of PostType.
        db.collection("scenes").get().addOnSuccessListener { posts = it.map { d -> d.toObject(Post::class.java) } }
        idle()
        assertEquals("Village", posts.single().title)
        assertTrue(posts.single().image.startsWith("file:"))

        // A cloud photo has no file path: nothing to post.
        Gallery.path = null
        // The Gallery provider is still registered, so only its now-null DATA value differs from
        // the first pick.
        home.findViewById<View>(R.id.add).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        answerPick(home)
        assertEquals("Error, invalid file", toast())
    }

    @Test
    fun cameraPhotoIsPreviewedAfterTheGridIsRecreated() {
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // Gives the package manager an activity for ACTION_IMAGE_CAPTURE, so the capture intent
        // resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val grid = PostGrid.getInstance(PostType("scenes", "Scenes"))
        home.supportFragmentManager.beginTransaction().replace(R.id.frame, grid).commitNow()
        home.findViewById<View>(R.id.add).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Picking item 1 leaves the shot's target file in the Pictures folder, and single() fails
        // unless there is exactly one.
        val shot = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Writes a real JPEG there, as the camera app would.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot.outputStream())

        // Recreated from its saved state while the camera app was open.
        val again = PostGrid.getInstance(PostType("scenes", "Scenes"))
        // The new instance carries only the old grid's saved state.
        again.setInitialSavedState(home.supportFragmentManager.saveFragmentInstanceState(grid))
        home.supportFragmentManager.beginTransaction().replace(R.id.frame, again).commitNow()
        // The data intent is null, so the preview can only find the photo through that saved
        // state.
        again.onActivityResult(102, Activity.RESULT_OK, null)
        waitUntil { home.supportFragmentManager.findFragmentByTag("preview") != null }
    }

    @Test
    fun previewWithoutImageOrKeyToastsAndCloses() {
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        // An empty image path gives "No image passed".
        PostImageDialog.newInstance("", "scenes").show(home.supportFragmentManager, "preview")
        idle()
        assertEquals("No image passed", toast())
        // A path with an empty key gives "Incorrect data".
        PostImageDialog.newInstance("/some.jpg", "").show(home.supportFragmentManager, "preview")
        idle()
        assertEquals("Incorrect data", toast())
        // Both dialogs closed themselves, so no fragment with the tag remains.
        assertEquals(null, home.supportFragmentManager.findFragmentByTag("preview"))
    }
}
