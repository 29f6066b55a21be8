/*
 * Reads and writes the placer_claims table: count, clear, bulk insert-or-replace and lookup by
 * point. The methods are blocking, so callers run them off the main thread.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ClaimDao {
    @Query("SELECT COUNT(*) FROM placer_claims")
    fun count(): Int

    @Query("DELETE FROM placer_claims")
    fun clear()

    /**
     * A row with an existing primary key replaces the stored one, so reloading a batch does not
     * fail on duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(claims: List<ClaimEntity>)

    /** Coarse bounding-box filter for the point query. */
    @Query("SELECT * FROM placer_claims WHERE bboxMinLon <= :lon AND bboxMaxLon >= :lon AND bboxMinLat <= :lat AND bboxMaxLat >= :lat")
    fun findByPoint(lon: Double, lat: Double): List<ClaimEntity>

    @Query("SELECT * FROM placer_claims")
    fun all(): List<ClaimEntity>
}
