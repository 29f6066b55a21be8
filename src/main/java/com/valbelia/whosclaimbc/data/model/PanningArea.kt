/*
 * Holds one panning site with optional area and reserve type, GeoJSON geometry and a bounding box.
 */
package com.valbelia.whosclaimbc.data.model

/**
 * A panning area.
 */
data class PanningArea(
    val siteNumberId: Long,
    val siteName: String,
    val reserveType: String?,
    val featureAreaSqm: Double?,
    val geometryGeoJson: String,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
) {
    /**
     * Converts square metres to hectares, so 25000 sqm gives 2.5; null stays null.
     */
    val areaInHectares: Double?
        get() = featureAreaSqm?.let { it / 10_000.0 }
}
