/*
 * Hosts the app's four bottom-navigation tabs in one activity. It shows one fragment at a time by
 * hiding the others rather than replacing them. Startup waits for location and storage
 * permissions. Only when they are granted does create() load the stored session id, fetch one on a
 * background thread if none is stored, attach or recover the tab fragments and apply any tab
 * requested by the intent. switchF is the path for every tab change, whether it comes from the
 * navigation listener or from an intent at start or later, and it keeps `active` in step with the
 * visible fragment.
 */
package org.wellerel.qtp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission

import java.io.IOException

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.wellerel.qtp.fragments.MapFragment
import org.wellerel.qtp.fragments.MoreFragment
import org.wellerel.qtp.fragments.ProjectListFragment
import org.wellerel.qtp.fragments.StartViewModel
import org.wellerel.qtp.fragments.TrackFragment
import org.wellerel.qtp.tool.OnClearFromRecentService

class StartActivity : AppCompatActivity() {
    /**
     * Channel id for NotificationManager
     */
    private val CHANNEL_ID = "org.wellerel.qtp"

    // Define the four fragments to show
    private lateinit var fragment1: Fragment
    /**
     * Fragment N is registered under tag "N" and is the target of switchF(N), so tags, numbers and
     * navigation items must stay matched.
     */
    private lateinit var fragment2: Fragment
    private lateinit var fragment3: Fragment
    private lateinit var fragment4: Fragment

    // Define the active fragment
    private lateinit var active: Fragment

    // Define the ViewModel for start activity
    lateinit var startModel: StartViewModel

    // Set the function when the user taps on each button
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener =
        object : BottomNavigationView.OnNavigationItemSelectedListener {
            // Returns true for the four known items, because switchF returns true for ids 1 to 4,
            // and false otherwise, which tells the navigation view not to mark the item as
            // selected.
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.navigation_map -> {
                        // When switchF sets selectedItemId, the navigation view can call this
                        // listener again. That nested call finds `active` already equal to the
                        // target and changes nothing.
                        switchF(1)
                    }
                    R.id.navigation_record -> {
                        switchF(2)
                    }
                    R.id.navigation_track -> {
                        switchF(3)
                    }
                    R.id.navigation_more -> {
                        switchF(4)
                    }
                    else -> false
                }
            }
        }

    // Called when the activity is first created
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // Ask for permissions to use
        val permissionListener: PermissionListener = object : PermissionListener {
            // create() runs only from here. On denial only a toast is shown, so startModel, the
            // fragments and `active` stay uninitialised.
            override fun onPermissionGranted() {
                Toast.makeText(this@StartActivity, "Permission Granted", Toast.LENGTH_SHORT)
                    .show()
                create()
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
                Toast.makeText(
                    this@StartActivity,
                    "Permission Denied\n$deniedPermissions",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        val permissions = mutableListOf<String>()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Background location became a separate permission in API 29 (Q), so it is requested only
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        // TedPermission requests the listed permissions, shows the denied message if needed and
        // reports the outcome to the listener. The spread operator passes the list as varargs.
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage(
                """
                    ${getString(R.string.main_permission)}
                    ${getString(R.string.main_permission_message)}
                    ${getString(R.string.permission_please_turn_on)}
                    """.trimIndent()
            )
            .setPermissions(* permissions
                .toTypedArray())
            .check()
    }

    // Start the app after getting the permissions
    fun create() {
        // Define the view model
        startModel = ViewModelProvider(this).get(StartViewModel::class.java)
        // Get sessionId
        val sp = getSharedPreferences("account", Context.MODE_PRIVATE)
        // A missing "session" key yields the default "", which is what the emptiness check below
        // treats as having no session.
        startModel.sessionId = sp.getString("session", "").toString()
        if (startModel.sessionId.isEmpty()) {
            // The fetch runs on its own thread, so create() continues at once and sessionId stays
            // empty until the reply is stored.
            getRefreshSessionId(true)
        }
        // Define the fragments for each button; after a configuration change the restored ones
        // are found by their tags and kept.
        fragment1 = supportFragmentManager.findFragmentByTag("1") ?: MapFragment()
        fragment2 = supportFragmentManager.findFragmentByTag("2") ?: ProjectListFragment()
        fragment3 = supportFragmentManager.findFragmentByTag("3") ?: TrackFragment()
        fragment4 = supportFragmentManager.findFragmentByTag("4") ?: MoreFragment()
        // This must name the only fragment that initView leaves visible, because switchF hides
        // whatever is active: fragment1, or the restored fragment that was shown.
        active = listOf(fragment2, fragment3, fragment4).firstOrNull { !it.isHidden && it.isAdded } ?: fragment1
        initView()
        startService(Intent(this, OnClearFromRecentService::class.java))
        title = getString(R.string.app_name)
        // Show the fragment requested by the intent
        if (intent.hasExtra("fragment")) {
            // getIntExtra returns the default 1 when the value is not an int. Values outside 1 to
            // 4 fall into switchF's else branch and are ignored.
            switchF(intent.getIntExtra("fragment", 1))
        }
        // This runs on every create(). Registering a channel whose id already exists does not add
        // a second channel.
        createNotificationChannel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Handles the "fragment" extra the same way create() does, for an activity that is
            // already running.
            if (intent.hasExtra("fragment")) {
                switchF(intent.getIntExtra("fragment", 1))
            }
            if (intent.hasExtra("logged")) {
                // The cast relies on create() having added the fragment under tag "4". A "logged"
                // extra that is not a boolean is read as true.
                val moreFragment =
                    supportFragmentManager.findFragmentByTag("4") as MoreFragment
                moreFragment.changeAccountStatus(intent.getBooleanExtra("logged", true))
            }
        }
    }

    // MoreAdapter starts the More tab's screens from this activity; their results go on to that tab.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the fragment tagged "4" receives results. The safe call skips forwarding if that
        // fragment is not present.
        supportFragmentManager.findFragmentByTag("4")?.onActivityResult(requestCode, resultCode, data)
    }

    // Initialise the view
    private fun initView() {
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // The listener is set even on restore, because the view hierarchy is rebuilt and loses it.
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Restored fragments are in place already.
        if (fragment1.isAdded) return

        // Fragments are added in the order 4, 3, 2, 1, and every one except fragment1 is hidden.
        // This leaves fragment1 as the only visible fragment, matching the fallback value of
        // `active`.
        supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment,
            fragment4, "4").hide(fragment4).commit()
        supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment,
            fragment3, "3").hide(fragment3).commit()
        supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment,
            fragment2, "2").hide(fragment2).commit()
        supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment,
            fragment1, "1").commit()
        // The "fragment" extra is applied right after this, and switchF(3) looks its fragment up.
        supportFragmentManager.executePendingTransactions()
    }

    // Change to the appropriate fragment
    private fun switchF(ID: Int): Boolean {
        // Each branch hides `active`, shows the target, records it as active, sets the title and
        // syncs the navigation selection. Choosing the tab that is already active does nothing but
        // still returns true. Example: switchF(3) from tab 1 hides fragment1, shows fragment3,
        // sets the track title, selects navigation_track and runs the battery check.
        when (ID) {
            1 -> {
                if (active !== fragment1) {
                    supportFragmentManager.beginTransaction().hide(active)
                        .show(fragment1).commit()
                    active = fragment1
                    title = getString(R.string.app_name)
                    val navView: BottomNavigationView = findViewById(R.id.nav_view)
                    navView.selectedItemId = R.id.navigation_map
                }
                return true
            }
            2 -> {
                if (active !== fragment2) {
                    supportFragmentManager.beginTransaction().hide(active)
                        .show(fragment2).commit()
                    active = fragment2
                    title = getString(R.string.record)
                    val navView: BottomNavigationView = findViewById(R.id.nav_view)
                    navView.selectedItemId = R.id.navigation_record
                }
                return true
            }
            3 -> {
                if (active !== fragment3) {
                    supportFragmentManager.beginTransaction().hide(active)
                        .show(fragment3).commit()
                    active = fragment3
                    title = getString(R.string.track)
                    val navView: BottomNavigationView = findViewById(R.id.nav_view)
                    navView.selectedItemId = R.id.navigation_track
                    // Tag "3" resolves to the same instance as fragment3, because create() took
                    // fragment3 from that tag or added it under that tag. The battery check
                    // therefore runs only when switching into tab 3, not when it is already shown.
                    val trackFragment =
                        supportFragmentManager.findFragmentByTag("3") as TrackFragment
                    trackFragment.checkBatteryOptimize()
                }
                return true
            }
            4 -> {
                if (active !== fragment4) {
                    supportFragmentManager.beginTransaction().hide(active)
                        .show(fragment4).commit()
                    active = fragment4
                    title = getString(R.string.nav_more)
                    val navView: BottomNavigationView = findViewById(R.id.nav_view)
                    navView.selectedItemId = R.id.navigation_more
                }
                return true
            }
            else -> return false
        }
    }

    // Get a new or refreshed session from server
    private fun getRefreshSessionId(getNew: Boolean) {
        // The network call runs off the main thread, since Android rejects network access on the
        // main thread.
        thread {
            val client = OkHttpClient()
            // With getNew the server issues a fresh id. Otherwise the current id is sent as the
            // PHPSESSID cookie to be refreshed. The only call in this class passes true.
            val request = if (getNew) {
                Request.Builder()
                    .url(getString(R.string.server) + "/user/vercode/getsessionid")
                    .build()
            } else {
                Request.Builder()
                    .url(getString(R.string.server) + "/user/user/refreshSession")
                    .header("cookie", "PHPSESSID=" + startModel.sessionId)
                    .build()
            }
            try {
                val reply: String?
                val response: Response = client.newCall(request).execute()
                // A null body leaves both the stored and the in-memory session unchanged.
                reply = response.body?.string()
                Log.i("getSessionId", "result received: ${reply != null}")
                if (reply != null) {
                    // The reply must be JSON with a string field "data". If it is not, getString
                    // throws before the assignment, so sessionId keeps its old value and the catch
                    // below takes over.
                    val jsonObject = JSONObject(reply)
                    // Store sessionId
                    val sp = getSharedPreferences("account", Context.MODE_PRIVATE)
                    val spe = sp.edit()
                    startModel.sessionId = jsonObject.getString("data")
                    spe.putString("session", startModel.sessionId)
                    // commit() writes synchronously, which is acceptable here because this runs on
                    // the worker thread.
                    spe.commit()
                }
            } catch (io: IOException) {
                // Failures are only logged and never retried, so an empty sessionId stays empty
                // until the next create() tries again.
                io.printStackTrace()
            } catch (je: JSONException) {
                je.printStackTrace()
            }
        }
    }

    // Create Notification Channel
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            // Low importance lets notifications on this channel appear without making a sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
