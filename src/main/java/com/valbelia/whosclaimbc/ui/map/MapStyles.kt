package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.data.offline.OfflineRegionManager

/**
 * Map styles the app loads: the base map of every map screen and the per-district styles
 * served from the archive host.
 */
object MapStyles {

    /**
     * Satellite imagery with its "satellite" and "labels" raster layers, which
     * [MapOverlays.setSecondLayer] and [MapOverlays.setLabelsVisible] look for. It is the same
     * style the offline regions are downloaded with, so downloaded tiles serve the base map.
     */
    const val BASE_STYLE_JSON: String = OfflineRegionManager.EsriStyleJson

    /** URL of the district's map style on the archive host, next to its manifest. */
    fun webhostDistrictStyle(slug: String): String =
        "https://archive.example/app/districts/$slug/style.json"
}
