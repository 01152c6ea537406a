/*
 * Stand-in for the Scanbot SDK's initializer (licensed SDK, not served). It takes no licence key:
 * no key would make the stand-in's licence check pass.
 */
package io.scanbot.sdk

import android.app.Application
import android.util.Log

class ScanbotSDKInitializer {

    fun initialize(application: Application) {
        Log.i("ScanbotSDK", "initialized without a licence: the scanner stays off")
    }
}
