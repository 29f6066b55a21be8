/*
 * Identifies the features at a tapped point. It gathers the hits off the main thread, then stores
 * the point and hits in Compose state and places the marker.
 */
package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.data.ClaimRepository
import com.valbelia.whosclaimbc.data.model.FeatureHit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.maplibre.android.maps.MapLibreMap

internal suspend fun identifyAtPoint(
    lat: Double,
    lon: Double,
    map: MapLibreMap,
    repo: ClaimRepository,
    visibleRef: Set<String>,
    container: AppContainer,
    showClaims: State<Boolean>,
    showHistorical: State<Boolean>,
    showLeases: State<Boolean>,
    showPanning: State<Boolean>,
    identifyPoint: MutableState<Pair<Double, Double>?>,
    identifyHits: MutableState<List<FeatureHit>?>,
) {
    // collectHits runs on the IO dispatcher, and execution comes back to the caller's context once
    // it finishes.
    val hits = withContext(Dispatchers.IO) {
        collectHits(repo, lat, lon, visibleRef, container, showClaims, showHistorical, showLeases, showPanning)
    }
    // The point and hits are stored only after the lookup has completed.
    identifyPoint.value = lat to lon
    identifyHits.value = hits
    MapOverlays.setIdentifyMarker(map, lat to lon)
}
