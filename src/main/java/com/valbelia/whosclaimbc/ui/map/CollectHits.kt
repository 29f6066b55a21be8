/*
 * Gathers the features found at one map point: repository hits for claims, historical claims and
 * leases, then panning reserves from the container's store. Each toggle's State is read once, when
 * the call runs.
 */
package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.State

import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.data.ClaimRepository
import com.valbelia.whosclaimbc.data.geo.FeatureLinks
import com.valbelia.whosclaimbc.data.model.FeatureHit

internal suspend fun collectHits(
    repo: ClaimRepository,
    lat: Double,
    lon: Double,
    visibleRef: Set<String>,
    container: AppContainer,
    showClaims: State<Boolean>,
    showHistorical: State<Boolean>,
    showLeases: State<Boolean>,
    showPanning: State<Boolean>,
): List<FeatureHit> {
    // The repository results come first in the list, and any panning hits are added after them.
    val hits = repo.identifyAt(
        lat,
        lon,
        showClaims.value,
        showHistorical.value,
        showLeases.value,
        visibleRef,
    ).toMutableList()

    // Only showPanning decides whether panning reserves are included, and visibleRef plays no part
    // in that choice.
    if (showPanning.value) {
        container.panningAreaStore.findPanningAreasAt(lat, lon).forEach { area ->
            // Blank attribute values are left out of the hit.
            val props = listOf(
                "Site #" to area.siteNumberId.toString(),
                "Type" to (area.reserveType.orEmpty()),
                "Area (ha)" to (area.areaInHectares?.let { "%.2f".format(it) }.orEmpty()),
            ).filter { it.second.isNotEmpty() }
            // Each panning area becomes one hit with a fixed green colour and a link built from
            // its site number. An area of 12.345 ha shows as "12.35".
            hits += FeatureHit(
                layerType = "Panning reserve",
                name = area.siteName,
                properties = props,
                colorHex = "#00C853",
                url = FeatureLinks.siteDetail(area.siteNumberId),
            )
        }
    }

    return hits
}
