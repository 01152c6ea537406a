package de.melterel.android.util

import android.content.Context
import de.melterel.android.model.Branch
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Formats an amount in cents as euros, e.g. 1250 as "12,50 €".
 */
fun Int.centToEuroString(context: Context): String =
    NumberFormat.getCurrencyInstance(Locale.GERMANY).format(this / 100.0)

@JvmName("centsToEuroString")
fun centToEuroString(cents: Int, context: Context) = cents.centToEuroString(context)

/**
 * Adds the element if it is missing, otherwise removes it.
 */
fun <T> MutableCollection<T>.addElseRemove(element: T) = if (contains(element)) remove(element) else add(element)

fun <K, V> MutableMap<K, MutableList<V>>.putOrAddToValueList(key: K, value: V) {
    getOrPut(key) { mutableListOf() }.add(value)
}

/**
 * The distance in km, shown in metres below 1 km, e.g. "350 m" or "1,2 km".
 */
fun Branch.getFormattedDistance(): String =
    if (distance < 1) "${(distance * 1000).roundToInt()} m" else String.format(Locale.GERMANY, "%.1f km", distance)

private val IBAN_LENGTHS = ("AD24AE23AL28AT20AZ28BA20BE16BG22BH22BR29BY28CH21CR22CY28CZ24DE22DK18DO28EE20EG29ES24FI18" +
        "FO18FR27GB22GE22GI23GL18GR27GT28HR21HU28IE22IL23IQ23IS26IT27JO30KW30KZ20LB28LC32LI21LT20LU20LV21MC27MD24" +
        "ME22MK19MR27MT31MU30NL18NO15PK24PL28PS29PT25QA29RO24RS22SA24SC31SE24SI19SK24SM27ST25SV28TL23TN24TR26UA29" +
        "VA22VG24XK20").chunked(4).associate { it.substring(0, 2) to it.substring(2).toInt() }

/**
 * Spaces are ignored. The country must be known, the length must be that country's, and the check
 * digits must pass mod 97 (the number formed with the first four characters moved to the end and
 * each letter as 10-35 leaves 1).
 */
fun isValidIBAN(input: String): Boolean {
    val iban = input.replace(" ", "").uppercase(Locale.ROOT)
    if (!iban.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]+")) || IBAN_LENGTHS[iban.substring(0, 2)] != iban.length) return false
    return (iban.substring(4) + iban.substring(0, 4)).fold(0) { rest, c ->
        val value = Character.getNumericValue(c)
        (rest * (if (value > 9) 100 else 10) + value) % 97
    } == 1
}

/**
 * Spaces are ignored: 4 letters bank, 2 letters country, 2 letters or digits location, optionally 3
 * letters or digits branch.
 */
fun isValidBIC(input: String) =
    input.replace(" ", "").uppercase(Locale.ROOT).matches(Regex("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?"))

/**
 * Groups of four, e.g. "DE00 1234 5678".
 */
fun String.toIBANFormat() = replace(" ", "").uppercase(Locale.ROOT).chunked(4).joinToString(" ")

fun String.toBICFormat() = replace(" ", "").uppercase(Locale.ROOT)
