/*
 * Room access to the mineral_leases table. It offers a full read, a count, a bulk insert that
 * replaces rows with the same tenure number, a clear, and a bounding-box point query.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LeaseDao {

    @Query("SELECT * FROM mineral_leases")
    fun all(): List<LeaseEntity>

    @Query("SELECT COUNT(*) FROM mineral_leases")
    fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(leases: List<LeaseEntity>)

    @Query("DELETE FROM mineral_leases")
    fun clear()

    /**
     * Only the stored bounding box is tested, never the geometry, and the edges are inclusive. A
     * box from lon -123 to -122 therefore matches lon -122 even when the polygon does not cover
     * the point.
     */
    @Query(
        "SELECT * FROM mineral_leases WHERE bboxMinLon <= :lon AND bboxMaxLon >= :lon " +
            "AND bboxMinLat <= :lat AND bboxMaxLat >= :lat",
    )
    fun findByPoint(lon: Double, lat: Double): List<LeaseEntity>
}
