/*
 * Turns a feature's raw properties JSON into display strings: non-empty key/value pairs, a UTC
 * date, a compact number and the first URL-like value. Each helper catches its own parse or format
 * failure and returns an empty string, an empty list or null instead of throwing.
 */
package com.valbelia.whosclaimbc.data.geo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// Formatting helpers for raw GeoJSON feature properties.
object FeatureProperties {
    fun pairs(propertiesJson: String): List<Pair<String, String>> {
        val obj = try { JSONObject(propertiesJson) } catch (e: Exception) { return emptyList() }
        // Keeps the JSON object's key order; values are read as strings, so numbers and nested
        // objects show in their JSON text form.
        return obj.keys().asSequence().mapNotNull { key ->
            val raw = obj.optString(key).trim()
            // A JSON null reads back from optString as the text "null", so it is skipped along
            // with blank values.
            if (raw.isEmpty() || raw == "null") null else key to raw
        }.toList()
    }

    fun date(epochMillis: Long?): String {
        if (epochMillis == null) return ""
        return try {
            // The zone is fixed to UTC so the same millis give the same calendar day on every
            // device.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(epochMillis))
        } catch (e: Exception) { "" }
    }

    fun num(v: Double?): String {
        if (v == null) return ""
        // Whole values print without decimals and others with two, e.g. 3.0 gives "3" and 2.5
        // gives "2.50".
        return if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)
    }

    // First non-empty value among keys ending in "URL".
    fun url(propertiesJson: String): String? {
        val obj = try { JSONObject(propertiesJson) } catch (e: Exception) { return null }
        for (key in obj.keys()) {
            if (key.endsWith("URL")) {
                val v = obj.optString(key).trim()
                if (v.isNotEmpty() && v != "null") return v
            }
        }
        return null
    }
}
