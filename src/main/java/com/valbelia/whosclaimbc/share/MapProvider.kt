package com.valbelia.whosclaimbc.share

import android.net.Uri
import java.util.Locale

/**
 * Map app that "share location" opens. AppPreferences stores the choice by the constant's
 * name and Settings lists the [label]s in declaration order.
 */
enum class MapProvider(val label: String) {
    GOOGLE_MAPS("Google Maps"),
    OPENSTREETMAP("OpenStreetMap"),
    /** A geo: URI, answered by whichever map app the device has. */
    OTHER_APP("Other map app");

    /** The URI an ACTION_VIEW intent opens for the point [lat], [lon] labelled [name]. */
    fun uri(lat: Double, lon: Double, name: String): String {
        // Locale.US keeps a dot as the decimal separator in the URL.
        val ll = String.format(Locale.US, "%.6f,%.6f", lat, lon)
        return when (this) {
            GOOGLE_MAPS -> "https://www.google.com/maps/search/?api=1&query=$ll"
            OPENSTREETMAP -> String.format(
                Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=16/%.6f/%.6f",
                lat, lon, lat, lon,
            )
            OTHER_APP -> "geo:$ll?q=$ll(${Uri.encode(name)})"
        }
    }
}
