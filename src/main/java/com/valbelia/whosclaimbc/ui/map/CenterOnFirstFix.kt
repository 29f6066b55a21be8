/*
 * Gets one GPS fix, records it as the latest fix, then recenters the map there.
 */
package com.valbelia.whosclaimbc.ui.map

import android.location.Location

import androidx.compose.runtime.MutableState

import com.valbelia.whosclaimbc.location.GpsController

import org.maplibre.android.maps.MapLibreMap

suspend fun centerOnFirstFix(
    controller: GpsController,
    map: MapLibreMap?,
    latestFix: MutableState<Location?>,
) {
    // A null fix returns early, leaving both untouched.
    val fix = controller.getSingleFix(15L) ?: return
    latestFix.value = fix
    recenterTo(map, fix)
}
