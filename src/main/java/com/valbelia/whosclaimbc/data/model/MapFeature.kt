package com.valbelia.whosclaimbc.data.model

/**
 * Geometry and properties stay raw JSON text; only the bounding box is numeric.
 */
data class MapFeature(
    val layerKey: String,
    val featureId: Long,
    val name: String?,
    val propertiesJson: String,    // properties object as JSON
    val geometryGeoJson: String,   // geometry object as JSON
    val isPoint: Boolean,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
)
