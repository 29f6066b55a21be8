/*
 * Room row form of a map feature, copied field by field to and from the MapFeature model so that
 * the database layer and the rest of the app exchange the same ten values.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.Index
import com.valbelia.whosclaimbc.data.model.MapFeature

/**
 * Features are keyed per layer, so the same featureId may occur in different layers. The
 * layerKey-plus-bbox index serves bounding-box lookups within one
 * layer.
 */
@Entity(
    tableName = "map_features",
    primaryKeys = ["layerKey", "featureId"],
    indices = [Index(value = ["layerKey", "bboxMinLon", "bboxMinLat", "bboxMaxLon", "bboxMaxLat"])],
)
data class MapFeatureEntity(
    val layerKey: String,
    val featureId: Long,
    val name: String?,
    val propertiesJson: String,
    val geometryGeoJson: String,
    val isPoint: Boolean,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
) {
    /**
     * Arguments are positional, so their order must match the MapFeature constructor. A swapped
     * pair of same-typed bounds, such as bboxMinLon and bboxMinLat, would still compile.
     */
    fun toModel() = MapFeature(
        layerKey, featureId, name, propertiesJson, geometryGeoJson,
        isPoint, bboxMinLon, bboxMinLat, bboxMaxLon, bboxMaxLat,
    )

    companion object {
        // Inverse of toModel, with the same positional order.
        fun fromModel(feature: MapFeature) = MapFeatureEntity(
            feature.layerKey, feature.featureId, feature.name, feature.propertiesJson, feature.geometryGeoJson,
            feature.isPoint, feature.bboxMinLon, feature.bboxMinLat, feature.bboxMaxLon, feature.bboxMaxLat,
        )
    }
}
