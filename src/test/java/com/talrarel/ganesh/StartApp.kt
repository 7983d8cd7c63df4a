/*
 * Runs the app from the login screen to the home screen with its drawer open, printing each
 * screen's visible text instead of asserting anything.
 */
package com.talrarel.ganesh

import android.app.Activity
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app in Robolectric, its host here: `mvn -B test -Dtest=StartApp` (see README). */
class StartApp : RobolectricBase() {

    @Test
    fun start() {
        val login = Robolectric.buildActivity(LogIn::class.java).setup().get()
        show(login)
        login.findViewById<View>(R.id.login).performClick()
        idle()
        // Builds HomeScreen from the intent that LogIn started, so it receives the same extras.
        val home = Robolectric.buildActivity(HomeScreen::class.java, shadowOf(login).nextStartedActivity).setup().get()
        idle()
        // Passing false opens the drawer without animation, so its views are already showing.
        home.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        idle()
        show(home)
    }

    private fun show(activity: Activity) {
        println("On top: ${activity.javaClass.simpleName}")
        // isShown skips views that are hidden or sit under a hidden parent.
        activity.window.decorView.all().filterIsInstance<TextView>()
                .filter { it.isShown && it.text.isNotBlank() }.forEach { println("  ${it.text}") }
    }
}
