/*
 * Tests sign-in and logout. A click on login signs a user into FirebaseAuth, stores the uid in
 * AppPrefs, creates users/{uid} with placesAdded at 0, starts HomeScreen and finishes LogIn. A
 * LogIn started while a user is signed in goes straight to HomeScreen. Logout clears both the auth
 * user and the stored id, then returns to LogIn.
 */
package com.talrarel.ganesh

import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.preferences.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : RobolectricBase() {

    @Test
    fun signInStoresTheUserAndOpensHome() {
        val login = Robolectric.buildActivity(LogIn::class.java).setup().get()
        login.findViewById<Button>(R.id.login).performClick()
        idle()
        // The !! fails the test if the click signed no one in.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(uid, AppPrefs(app).userId)
        var user: Contributor? = null
        db.collection("users").document(uid).get().addOnSuccessListener { user = it.toObject(Contributor::class.java) }
        idle()
        // A new user's document starts with zero places added.
        assertEquals(0, user!!.placesAdded)
        assertEquals(HomeScreen::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)

        // Signed in already: straight to HomeScreen.
        val again = Robolectric.buildActivity(LogIn::class.java).setup().get()
        // Auth state lasts across activities within the test, so this redirect happens during
        // setup, with no click.
        assertEquals(HomeScreen::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun logoutSignsOutAndReturnsToLogIn() {
        signIn()
        // This id differs from the signed-in uid, and logout must clear it anyway.
        AppPrefs(app).userId = "someone"
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.action_logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(AppPrefs(app).userId)
        assertEquals(LogIn::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }
}
