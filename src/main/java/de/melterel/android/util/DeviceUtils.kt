package de.melterel.android.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

class DeviceUtils {
    /**
     * The device's ANDROID_ID; where the system has none, a random id kept in the app's
     * preferences. Null only without a context.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context?): String? {
        if (context == null) return null
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let { return it }
        val preferences = context.getSharedPreferences("DeviceUtils", Context.MODE_PRIVATE)
        return preferences.getString(DEVICE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID_KEY, it).apply() }
    }

    private companion object {
        const val DEVICE_ID_KEY = "DeviceId"
    }
}
