package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayer
import com.valbelia.whosclaimbc.data.model.MapFeature

/**
 * Thin wrapper: MapOverlays.buildFeaturesJson alone decides the JSON shape.
 */
private suspend fun featuresJson(layer: MapFeatureLayer, features: List<MapFeature>): String =
    MapOverlays.buildFeaturesJson(layer, features)
