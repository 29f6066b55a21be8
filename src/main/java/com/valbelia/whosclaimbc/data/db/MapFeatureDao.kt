/*
 * Room access to map_features, whose rows are grouped by a layerKey string. It reads, counts and
 * clears one layer at a time, bulk-inserts with replacement on key conflict, and searches across
 * all layers. One search finds boxes containing a point; the other finds point features near a
 * location.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MapFeatureDao {

    @Query("SELECT * FROM map_features WHERE layerKey = :layerKey")
    fun byLayer(layerKey: String): List<MapFeatureEntity>

    @Query("SELECT COUNT(*) FROM map_features WHERE layerKey = :layerKey")
    fun countByLayer(layerKey: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(features: List<MapFeatureEntity>)

    @Query("DELETE FROM map_features WHERE layerKey = :layerKey")
    fun clearLayer(layerKey: String)

    @Query(
        "SELECT * FROM map_features WHERE " +
            "bboxMinLon <= :lon AND bboxMaxLon >= :lon " +
            "AND bboxMinLat <= :lat AND bboxMaxLat >= :lat",
    )
    /**
     * The layer is not filtered here, so one call returns box hits from every layer.
     */
    fun findByPoint(lon: Double, lat: Double): List<MapFeatureEntity>

    /** Point features within ~radius degrees of (lon, lat). */
    @Query(
        "SELECT * FROM map_features WHERE isPoint = 1 " +
            "AND bboxMinLon BETWEEN :lon - :radius AND :lon + :radius " +
            "AND bboxMinLat BETWEEN :lat - :radius AND :lat + :radius",
    )
    /**
     * Only the box's min corner is compared, and only rows flagged isPoint are considered. The
     * search area is an inclusive square with side 2 × radius in degrees. For example, lon -122
     * with radius 0.01 accepts bboxMinLon from -122.01 to -121.99.
     */
    fun findPointsNear(lon: Double, lat: Double, radius: Double): List<MapFeatureEntity>
}
