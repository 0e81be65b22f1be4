/*
 * Lenient JSONObject readers used by every model's fromJson: each accepts a number or text and
 * falls back to 0, "" or false instead of throwing on missing, null or malformed fields.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

/**
 * Fractional numbers are truncated, so 4.9 gives 4, but text must parse exactly, so "4.5" gives 0.
 */
internal fun JSONObject.intValue(name: String): Int {
    val value = opt(name)
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }
}

internal fun JSONObject.longValue(name: String): Long {
    val value = opt(name)
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
}

/**
 * isNull is true for both a missing key and JSON null; other non-string values come back as text,
 * so 5 gives "5".
 */
internal fun JSONObject.stringValue(name: String): String =
    if (isNull(name)) "" else optString(name, "")

/**
 * Numbers are truncated before the zero test, so 0.5 reads as false.
 */
internal fun JSONObject.boolValue(name: String): Boolean {
    val value = opt(name)
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "1" || value.equals("true", ignoreCase = true)
        else -> false
    }
}
