/*
 * Gives access to the historical_placer_claims table: bulk upsert, loading every row, counting,
 * clearing, and looking up rows by a point.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoricalClaimDao {
    /** Inserts the rows, replacing any that conflict. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(claims: List<HistoricalClaimEntity>)

    @Query("SELECT * FROM historical_placer_claims")
    fun all(): List<HistoricalClaimEntity>

    @Query("SELECT COUNT(*) FROM historical_placer_claims")
    fun count(): Int

    @Query("DELETE FROM historical_placer_claims")
    fun clear()

    /**
     * Matches rows whose bounding box holds the point, with edges included, so a result only means
     * the box covers the point, not the claim's actual geometry.
     */
    @Query("SELECT * FROM historical_placer_claims WHERE :lon >= bboxMinLon AND :lon <= bboxMaxLon AND :lat >= bboxMinLat AND :lat <= bboxMaxLat")
    fun findByPoint(lon: Double, lat: Double): List<HistoricalClaimEntity>
}
