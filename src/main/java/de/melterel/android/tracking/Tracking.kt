/*
 * Coordinates analytics behind three PrivacyService consent switches, one per tracking backend.
 * enableEffectiveTracking configures Firebase Analytics and the Facebook SDK from login state
 * combined with consent. Backend events go through trackAcardoEvent, which sends them via ApiCalls
 * only while acardo consent is on. The public track functions differ only in event name, response
 * type and callback.
 */
package de.melterel.android.tracking

import android.content.Context
import android.location.LocationManager
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import de.elvivio.app.BaseApplication
import de.elvivio.http.APIResultHandler
import de.elvivio.uicomponents.privacy.PrivacyService
import de.elvivio.uicomponents.privacy.PrivacyServiceDescription
import de.elvivio.util.SubsequentActionFilter
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.brochures.TrackingEvent
import de.melterel.android.app.brochures.TrackingEventName
import de.melterel.android.model.LatLngLocation
import java.net.HttpURLConnection
import kotlin.jvm.JvmStatic

object Tracking {
    private const val KEY_GA_TRACKING = "GoogleAnalytics"
    private const val KEY_FACEBOOK_TRACKING = "FacebookTracking"
    private const val KEY_ACARDO_TRACKING = "AcardoTracking"

    /**
     * Acardo consent changes are submitted through this filter instead of being sent directly. It
     * is built with the EXECUTE_LATEST strategy.
     */
    private val actionFilter = SubsequentActionFilter(SubsequentActionFilter.Strategy.EXECUTE_LATEST)
    @JvmStatic
    val googleAnalyticsTracking = PrivacyService(KEY_GA_TRACKING)
    @JvmStatic
    val facebookTracking = PrivacyService(KEY_FACEBOOK_TRACKING)
    @JvmStatic
    val acardoTracking = PrivacyService(KEY_ACARDO_TRACKING).apply {
        setListener(object : PrivacyService.PrivacyServiceListener {
            override fun onEnabledChanged(newValue: Boolean) {
                // Each toggle reports the new value to the backend, and the call's result is
                // ignored.
                actionFilter.submit {
                    ApiCalls().enableTracking(newValue) { _: Int, _: Void?, _: Throwable? -> }
                }
            }
        })
    }

    /**
     * Pairs each consent switch with the label shown for it, in this order.
     */
    @JvmStatic
    val descriptions: Array<PrivacyServiceDescription> = arrayOf(
        PrivacyServiceDescription(googleAnalyticsTracking, "Google Analytics"),
        PrivacyServiceDescription(facebookTracking, "Facebook Tracking"),
        PrivacyServiceDescription(acardoTracking, "acardo")
    )

    @JvmStatic
    fun initTracking() {
        // Login state gates both SDKs: when logged out, both are turned off whatever the consent
        // says.
        val loggedIn = ApiCalls.isLoggedIn()
        enableEffectiveTracking(loggedIn)
    }

    private fun enableEffectiveTracking(enable: Boolean) {
        // Example: logged in with Google Analytics consent off gives analyticsEnabled false, so
        // Firebase collection is disabled.
        val analyticsEnabled = enable && googleAnalyticsTracking.isEnabled
        FirebaseAnalytics.getInstance(de.elvivio.app.BaseApplication.getInstance())
            .setAnalyticsCollectionEnabled(analyticsEnabled)
        val facebookEnabled = enable && facebookTracking.isEnabled
        FacebookSdk.setIsDebugEnabled(false)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // These setters run on every call, so withdrawing consent or logging out switches
        // auto-logging, auto-init and advertiser ID collection back off.
        FacebookSdk.setAutoLogAppEventsEnabled(facebookEnabled)
        FacebookSdk.setAutoInitEnabled(facebookEnabled)
        FacebookSdk.setAdvertiserIDCollectionEnabled(facebookEnabled)
        // Full initialization happens only while Facebook tracking is effectively on.
        if (facebookEnabled) {
            FacebookSdk.fullyInitialize()
        }
    }

    /**
     * T is reified so its class can be passed as the expected response type. Without acardo
     * consent nothing is sent. The handler is then called at once with 401 and null response and
     * error, so callers waiting on it, such as trackLogout, still continue.
     */
    private inline fun <reified T : Any> trackAcardoEvent(
        trackingEvent: TrackingEvent, resultHandler: APIResultHandler<T> =
            APIResultHandler { _, _, _ ->
            }
    ) {
        if (acardoTracking.isEnabled) {
            ApiCalls().sendTrackingEvent(trackingEvent, T::class.java, resultHandler)
        } else {
            resultHandler.done(HttpURLConnection.HTTP_UNAUTHORIZED, null, null)
        }
    }

    @JvmStatic
    fun trackAppStart() {
        trackAcardoEvent<Unit>(TrackingEvent(eventName = TrackingEventName.APP_START), APIResultHandler { _, _, _ -> })
    }

    @JvmStatic
    fun trackAppOpen() {
        trackAcardoEvent<Unit>(TrackingEvent(eventName = TrackingEventName.APP_OPEN), APIResultHandler { _, _, _ -> })
    }

    @JvmStatic
    fun trackPushOpened() {
        trackAcardoEvent<Unit>(TrackingEvent(eventName = TrackingEventName.PUSH_OPENED), APIResultHandler { _, _, _ -> })
    }

    @JvmStatic
    fun trackPushReceived() {
        trackAcardoEvent<Unit>(TrackingEvent(eventName = TrackingEventName.PUSH_RECEIVED), APIResultHandler { _, _, _ -> })
    }

    @JvmStatic
    fun trackLogout(onResponse: () -> Unit) {
        trackAcardoEvent<Unit>(TrackingEvent(eventName = TrackingEventName.LOGOUT), APIResultHandler { _, _, _ ->
            onResponse()
        })
    }

    @JvmStatic
    fun trackCouponEvent(eventName: TrackingEventName, retailerId: Int, posId: String, couponUUID: String) {
        trackAcardoEvent<Unit>(
            TrackingEvent(
                eventName = eventName,
                epsProps = TrackingEvent.TrackingProps(
                    retailerId = retailerId,
                    posId = posId,
                    couponUuid = couponUUID,

                )
            ), APIResultHandler { _, _, _ ->
            }
        )
    }

    @JvmStatic
    fun trackBrochureEvent(
        event: TrackingEvent, onResponse: (TrackingEvent.BrochureTrackingResponse?) -> Unit
    ) {
        // When acardo consent is off, onResponse receives null.
        trackAcardoEvent<TrackingEvent.BrochureTrackingResponse>(
            event,
            APIResultHandler { _, response, _ ->
                onResponse(response)
            }
        )
    }

    @JvmStatic
    fun getLastKnownTrackingLocation(context: Context = BaseApplication.getInstance()): LatLngLocation? {
        // Reads only the GPS provider's cached fix. No location service, no fix yet, a missing
        // location permission (SecurityException) or an unknown provider
        // (IllegalArgumentException) each yield null.
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { LatLngLocation(it) }
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
