/*
 * Room access to saved waypoints. It lists them newest first by createdAt, either once or as a
 * Flow that emits again on each table change, and inserts, renames or deletes them by id.
 * Inserting a row whose id already exists replaces that row.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WaypointDao {
    @Query("SELECT * FROM waypoint ORDER BY createdAt DESC")
    fun allFlow(): Flow<List<WaypointEntity>>

    @Query("SELECT * FROM waypoint ORDER BY createdAt DESC")
    fun all(): List<WaypointEntity>

    @Query("SELECT * FROM waypoint WHERE id = :id")
    fun byId(id: Long): WaypointEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(waypoint: WaypointEntity): Long

    @Query("UPDATE waypoint SET name = :name WHERE id = :id")
    fun updateName(id: Long, name: String)

    @Query("DELETE FROM waypoint WHERE id = :id")
    fun delete(id: Long)
}
