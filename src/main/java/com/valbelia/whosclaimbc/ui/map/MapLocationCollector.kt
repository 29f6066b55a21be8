package com.valbelia.whosclaimbc.ui.map

import android.location.Location

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import org.maplibre.android.maps.MapLibreMap

/** Updates the live GPS dot and latest fix as location updates arrive. */
internal class MapLocationCollector(
    private val map: MapLibreMap,
    private val latestFix: MutableState<Location?>,
) : FlowCollector<Location> {
    /**
     * Keep the fix before moving the dot. setUserLocation takes longitude first.
     */
    override suspend fun emit(value: Location) {
        latestFix.value = value
        MapOverlays.setUserLocation(map, value.longitude, value.latitude)
    }
}
