/*
 * Runs the main screen after sign-in. It sets up the toolbar and navigation drawer, fills the
 * drawer header with the current Firebase user's photo, email and name, and puts HomeFragment in
 * the frame. Location setup is a chain: checkLocEnabled asks for fine-location permission,
 * onRequestPermissionsResult (code 399) calls checkLocEnabled again once it is granted, and if GPS
 * is off the settings client shows a system dialog whose result comes back to onActivityResult
 * under REQUEST_CHECK_SETTINGS. Drawer items open the map, contributors, store listing or share
 * sheet, and the logout menu item signs out and returns to LogIn.
 */
package com.talrarel.ganesh

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.talrarel.ganesh.fragment.HomeFragment
import com.talrarel.ganesh.preferences.AppPrefs
import com.talrarel.ganesh.utility.loadImage
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_home_screen.*

class HomeScreen : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    // fAuth is kept so that logout in onOptionsItemSelected can sign out. fUser is read once in
    // onCreate, so the header shows whoever was signed in when the screen was created.
    private var fAuth: FirebaseAuth? = null
    private var fUser: FirebaseUser? = null
    private val TAG = "HomeScreen"

    // Passed to startResolutionForResult and matched in onActivityResult. It is separate from the
    // 399 code used for the permission request.
    private val REQUEST_CHECK_SETTINGS = 199

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        setSupportActionBar(toolbar)

        // Links the drawer to the toolbar's menu icon so the icon opens and closes it.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)

        // Index 0 is the first header view of nav_view. With no signed-in user, every fUser field
        // below is null and the header views get null values.
        val header = nav_view.getHeaderView(0)

        fAuth = FirebaseAuth.getInstance()
        fUser = fAuth?.currentUser

        // The photo URL can be null when the account has none, and it is passed to loadImage as it
        // is.
        header.findViewById<ImageView>(R.id.personDp).loadImage(fUser?.photoUrl, true)

        header.findViewById<TextView>(R.id.personEmail).text = fUser?.email

        header.findViewById<TextView>(R.id.personName).text = fUser?.displayName

        header.findViewById<ImageView>(R.id.drawerBg).loadImage(R.drawable.ganesh_drawer)

        // Picasso shows the primary colour as a placeholder until the drawer background drawable
        // is loaded.
        Picasso.get()
            .load(R.drawable.ganesh_drawer)
            .placeholder(R.color.colorPrimary)
            .into(header.findViewById<ImageView>(R.id.drawerBg))

        // Aligns the menu icon with the drawer's current open or closed state after the toggle is
        // attached.
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // Runs on every creation, so the permission request or GPS prompt appears again each time
        // the screen opens while it is still needed.
        checkLocEnabled()

        initializeApplication()

        // Replacing rather than adding leaves the frame with exactly one HomeFragment, even when
        // onCreate runs again after recreation.
        val tx = supportFragmentManager.beginTransaction()
        tx.replace(R.id.frame, HomeFragment())
        tx.commit()
    }

    private fun initializeApplication() {
        val pref = AppPrefs(this)
        // Notification channels are created only when AppPrefs reports firstTime.
        if (pref.firstTime) {
            setUpNotifications()
        }
    }

    private fun requestLocPermission() {

        // Runtime permission requests exist only from API 23. On older versions the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!allPermissionsGranted()) {
                // Only one permission is requested, so grantResults[0] in
                // onRequestPermissionsResult is its result.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 399
                )
            }
        }

    }

    private fun allPermissionsGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Silences the lint warning about calling location APIs without an explicit permission check.
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults can be empty when the request is interrupted, for example if the dialog is
        // dismissed, so it is checked before indexing.
        if (requestCode == 399 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show()
                // Running checkLocEnabled again now takes its granted branch and goes on to the
                // GPS check.
                checkLocEnabled()

            } else {
                Toast.makeText(this, "Grant permission to show Ganesh Locations nearby", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkLocEnabled() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestLocPermission()
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider counts. Network-based location being on does not skip the
            // prompt.
            val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            if (!enabled) {
                // This request, 10000 ms interval, 5000 ms fastest and high accuracy, is used only
                // to ask whether the device settings can satisfy it. No location updates are
                // started here.
                val locationRequest = LocationRequest().apply {
                    interval = 10000
                    fastestInterval = 5000
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                }
                val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)

                val client = LocationServices.getSettingsClient(this)
                val task = client.checkLocationSettings(builder.build())

                task.addOnSuccessListener { }

                task.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        // A ResolvableApiException means the user can fix the settings through a
                        // system dialog. Any other failure is dropped without a message.
                        if (e is ResolvableApiException) {
                            try {
                                e.startResolutionForResult(
                                    this@HomeScreen,
                                    REQUEST_CHECK_SETTINGS
                                )
                            } catch (sendEx: IntentSender.SendIntentException) {
                                // Ignore the error.
                            }
                        }
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The intent data is logged only when the user accepted the settings change.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHECK_SETTINGS) {
            Log.d(TAG, "Data: ${data?.data}")
        }
    }



    // Back closes an open drawer first and leaves the activity only when the drawer is closed.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.home_screen, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // Signs out, clears the stored user id and opens LogIn. finish() removes this screen
            // so Back cannot return to it.
            R.id.action_logout -> {
                fAuth?.signOut()
                AppPrefs(this).userId = null
                startActivity(Intent(this, LogIn::class.java))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // The drawer closes after any item, including ids not listed here, and returning true marks
    // the tapped item as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Both this item and nav_map open MapActivity. Only the SHOW_ADD extra differs: true
            // here, false for the plain map.
            R.id.nav_add_location -> {
                val i = Intent(this, MapActivity::class.java)
                i.putExtra("SHOW_ADD", true)
                startActivity(i)
            }

            R.id.nav_contributors -> {
                startActivity(Intent(this, TopContributors::class.java))
            }

            R.id.nav_map -> {
                val i = Intent(this, MapActivity::class.java)
                i.putExtra("SHOW_ADD", false)
                startActivity(i)
            }

            R.id.nav_rate -> takeForRating()
            R.id.nav_share -> shareApp()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    // Opens the app's store page with an ACTION_VIEW intent. The hint toast is posted 1200 ms
    // later on this thread's looper, so it shows after the store page has opened.
    private fun takeForRating() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.talrarel.ganesh")
        }
        startActivity(intent)

        //Toast to show instructions to rate the app
        Handler().postDelayed({
            Toast.makeText(this, "Scroll down to rate  ⭐⭐⭐⭐⭐", Toast.LENGTH_LONG)
                .show()
        }, 1200)
    }

    // The share text depends on the API level: share_message on API 21 and above,
    // share_message_old below. createChooser makes the app picker appear every time.
    private fun shareApp() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message))
            } else {
                putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message_old))
            }

        }
        val shareIntent = Intent.createChooser(sendIntent, "Share")
        startActivity(shareIntent)
    }

    private fun setUpNotifications() {
        // Notification channels exist only from API 26. The safe cast gives null rather than
        // throwing, and the ?. calls are then skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as?
                    NotificationManager

            //for post objects
            mNotificationManager?.createNotificationChannel(NotificationChannel(
                "notify_001", "Post notifications", NotificationManager.IMPORTANCE_HIGH
            ))

            //for other notifications
            mNotificationManager?.createNotificationChannel(NotificationChannel(
                "notify_002", "Other notifications", NotificationManager
                    .IMPORTANCE_HIGH
            ))
        }
    }

}
