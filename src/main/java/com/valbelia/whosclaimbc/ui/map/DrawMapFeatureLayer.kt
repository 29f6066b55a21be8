package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.data.ClaimRepository
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayer
import com.valbelia.whosclaimbc.data.model.MapFeature

import org.maplibre.android.maps.MapLibreMap

/**
 * Thin wrapper: MapOverlays.buildFeaturesJson alone decides the JSON shape.
 */
private suspend fun featuresJson(layer: MapFeatureLayer, features: List<MapFeature>): String? =
    MapOverlays.buildFeaturesJson(layer, features)

/** Draws [layer] from its cached features, or clears its overlay when it is not [shown]. */
internal suspend fun drawMapFeatureLayer(map: MapLibreMap, repo: ClaimRepository, layer: MapFeatureLayer, shown: Boolean) {
    MapOverlays.setMapFeatures(map, layer, if (shown) featuresJson(layer, repo.mapFeatures(layer.key)) else null)
}
