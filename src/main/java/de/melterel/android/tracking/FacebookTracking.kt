/*
 * Wraps one AppEventsLogger, created from the application instance when the companion is first
 * used. It forwards events only while Tracking.facebookTracking is enabled, picking the overload
 * by whether params is null.
 */
package de.melterel.android.tracking

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import de.elvivio.app.BaseApplication

class FacebookTracking private constructor(context: Context) {
    private val logger: AppEventsLogger = AppEventsLogger.newLogger(context)

    fun logEvent(eventName: String, params: Bundle?) {
        if (Tracking.facebookTracking.isEnabled) {
            if (params != null) {
                logger.logEvent(eventName, params)
            } else {
                logger.logEvent(eventName)
            }
        }

    }

    companion object {
        @JvmStatic
        val instance = FacebookTracking(BaseApplication.getInstance())
    }
}
