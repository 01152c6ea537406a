package de.elvivio.app

import android.os.Bundle
import android.os.Parcelable
import de.elvivio.json.JsonUtils
import java.io.Serializable

/**
 * Puts a value by its compile-time type: Parcelable, else Serializable (Strings, boxed numbers and
 * arrays among them), else JSON text. A null value is stored too.
 */
inline fun <reified T : Any> Bundle.putValue(key: String, value: T?) {
    when {
        Parcelable::class.java.isAssignableFrom(T::class.java) -> putParcelable(key, value as Parcelable?)
        Serializable::class.java.isAssignableFrom(T::class.java) -> putSerializable(key, value as Serializable?)
        else -> putString(key, value?.let { JsonUtils.createFrom(it) })
    }
}

/** Reads a value the way putValue stored it; null when the key is missing. */
@Suppress("DEPRECATION")
inline fun <reified T : Any> Bundle.getValue(key: String): T? = when {
    !containsKey(key) -> null
    Parcelable::class.java.isAssignableFrom(T::class.java) -> getParcelable<Parcelable>(key) as T?
    Serializable::class.java.isAssignableFrom(T::class.java) -> getSerializable(key) as T?
    else -> JsonUtils.readFromContent(getString(key), T::class.java)
}
