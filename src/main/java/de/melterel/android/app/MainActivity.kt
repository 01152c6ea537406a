/*
 * Hosts five tab fragments behind a bottom navigation bar, keeping each one alive and switching
 * between them by showing one and hiding the rest. On creation it wires the bar, may show a
 * tracking consent dialog, opens the start tab, treats any incoming link as a registration
 * completion, raises the rating score, checks the stored token, and finally fetches remote config
 * to decide whether to launch the blocking dialog. The session token is held through ApiCalls: a
 * registration link sets it, and a 401 from the user data call clears it and restarts the app.
 */
package de.melterel.android.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import de.elvivio.app.AppBaseActivity
import de.elvivio.events.EventEngine
import de.elvivio.http.HttpResult
import de.elvivio.uicomponents.privacy.PrivacyTrackingConsent
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.brochures.BrochuresFragment
import de.melterel.android.app.map.BranchesFragment
import de.melterel.android.app.profile.ProfileFragment
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.app.start.StartFragment
import de.melterel.android.tracking.FirebaseTracking
import de.melterel.android.tracking.Tracking

import java.net.HttpURLConnection

class MainActivity : AppBaseActivity() {

    /**
     * Maps each navigation item id to its fragment; the id's string form is also the fragment
     * manager tag, so the same key finds an already added fragment again.
     */
    private val screens = HashMap<Int, Fragment>()
    private var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null

    /**
     * Fragments are created once per activity instance, before onCreate; showFragment only adds
     * each one the first time its tab is chosen.
     */
    init {
        screens[R.id.action_profile] = ProfileFragment.createInstance()
        screens[R.id.action_brochure] = BrochuresFragment.createInstance()
        screens[R.id.action_news] = NewsFragment.createInstance()
        screens[R.id.action_map] = BranchesFragment.createInstance()
        screens[R.id.action_start] = StartFragment.createInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)

        val navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)

        initNavigation(navigation)

        // The consent dialog is shown only when firing the event yields more than one result, so a
        // count of 2 shows it while 1 or 0 does not.
        val eventCount = EventEngine.fire("SHOULD_SHOW_TRACKING_DIALOG").count()

        if (eventCount > 1) {
            PrivacyTrackingConsent(this, Tracking.descriptions, getString(R.string.imprint_url), getString(R.string.privacy_url)).showConsentDialog()
        }

        // Needed because initNavigation sets the selected item before attaching its listener, so
        // no showFragment call happens there.
        showFragment(R.id.action_start)
        handleIntent(intent)


        RatingManager.increaseScoreAndRequestRating(RatingEvent.APP_OPEN, this)

        //check if the token is still valid, otherwise log the user out
        checkExpiredToken()

        //setup remote config for showing the blocking dialog if needed
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // A zero minimum fetch interval makes every launch request fresh values instead of relying
        // on a cached copy.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
        mFirebaseRemoteConfig?.setConfigSettingsAsync(configSettings)
        // The flag is read even when the fetch fails, in which case previously activated values or
        // these defaults decide it.
        mFirebaseRemoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)

        //when the remote config was updated, check the new value and decide on the status of the dialog
        mFirebaseRemoteConfig?.fetchAndActivate()?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful()) {
                val updated = task.getResult()
            }
            //now check if we should show the popup
            val showPopup = mFirebaseRemoteConfig?.getBoolean("enablePopup") == true
            if(showPopup) {
                //show blocking popup
                showBlockingPopup()
            }
        }

    }

    /**
     * Show the blocking popup dialog to reject users from using the app
     */
    private fun showBlockingPopup() {
        // BlockingDialog ignores the back button, so once started the user stays on it.
        startActivity(Intent(this, BlockingDialog::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Any intent carrying a data URI is treated as a registration link; its full string goes to
     * the server, and a returned token becomes the session.
     */
    private fun handleIntent(intent: Intent) {
        val appLinkData = intent.data
        if (appLinkData != null) {
            Log.d("deep", appLinkData.toString())
            val apiCalls = ApiCalls()
            apiCalls.completeRegistration(appLinkData.toString()) { statusCode, response, error ->
                if (HttpResult.isStatusOK(statusCode!!) && response != null) {
                    ApiCalls.setToken(response.token)
                } else {
                    ErrorResponse.showErrorDialog(context, error)
                }
            }
        }
    }

    //check if the token is still valid
    private fun checkExpiredToken() {
        // Without a token there is no session to check, and its 401 would undo an activation link's login.
        if (!ApiCalls.isLoggedIn()) return
        // A 401 here means the server rejected the stored token.
        val apiCalls = ApiCalls()
        apiCalls.getUserData {
            statusCode,_, _ ->
            //logout if code is 401
            if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                logout()
            }
        }
    }

    private fun logout() {
        // Tracking runs first; the token is cleared and the app restarted only in its callback.
        Tracking.trackLogout { logoutAndRestartApp() }
    }

    private fun logoutAndRestartApp() {
        // Clearing the token before restarting makes the relaunched app start logged out.
        ApiCalls.setToken(null)

        finish()

        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // The restart intent clears the task and starts the launcher activity fresh as its root.
        startActivity(Intent.makeRestartActivityTask(intent!!.component))
    }

    /**
     * Records screen views only for profile and start, then walks every screen: switching from
     * start to map adds map under its id tag the first time and hides start, so each fragment
     * keeps its state.
     */
    private fun showFragment(itemId: Int) {
        when(itemId) {
            R.id.action_profile -> FirebaseTracking.getInstance().trackScreen(this, R.string.tracking_screen_profile)
            R.id.action_start -> FirebaseTracking.getInstance().trackScreen(this, R.string.tracking_screen_start)
        }

        screens.forEach { entry ->
            val tag = entry.key.toString()
            val foundFragment = supportFragmentManager.findFragmentByTag(tag)

            if (itemId == entry.key) {
                val transaction = if (foundFragment != null) {
                    supportFragmentManager.beginTransaction().show(foundFragment)
                } else {
                    supportFragmentManager.beginTransaction().add(R.id.content_frame, entry.value, tag)
                }

                transaction.commit()
            } else {
                if (foundFragment != null) {
                    supportFragmentManager.beginTransaction().hide(foundFragment).commit()
                }
            }
        }
    }

    private fun initNavigation(nav: BottomNavigationView) {
        nav.selectedItemId = R.id.action_start

        // Returning false for ids missing from screens leaves the bar's selection unchanged.
        nav.setOnNavigationItemSelectedListener { item ->
            if (screens.keys.contains(item.itemId)) {
                showFragment(item.itemId)
                true
            } else {
                false
            }
        }
        // Tapping the active tab again does nothing.
        nav.setOnNavigationItemReselectedListener{
            //do nothing, since it is already the active item
        }
    }
}
