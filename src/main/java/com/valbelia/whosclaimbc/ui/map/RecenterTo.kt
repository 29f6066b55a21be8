package com.valbelia.whosclaimbc.ui.map

import android.location.Location

import org.maplibre.android.maps.MapLibreMap

/** Zoom level the map is brought to around a GPS fix. */
private const val FIX_ZOOM = 15.0

/**
 * Centres the camera on [fix] at street-level zoom. A map that is not ready yet (null) stays
 * as it is.
 */
fun recenterTo(map: MapLibreMap?, fix: Location) {
    map ?: return
    MapOverlays.centerOn(map, fix.longitude, fix.latitude, FIX_ZOOM)
}
