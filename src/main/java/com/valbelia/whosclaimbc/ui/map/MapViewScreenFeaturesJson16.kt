package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayer
import com.valbelia.whosclaimbc.data.model.MapFeature

/**
 * Thin wrapper: the JSON comes entirely from MapOverlays.buildFeaturesJson.
 */
private suspend fun featuresJson(layer: MapFeatureLayer, features: List<MapFeature>): String? =
    MapOverlays.buildFeaturesJson(layer, features)
