/*
 * Room queries for recorded tracks and their GPS points. A track row is inserted first, and its
 * start position and summary totals are written later by separate updates. Points are added in
 * batches under the track's id. The Flow variants emit again whenever the queried table changes,
 * while the plain variants return one snapshot on the calling thread.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    @Query("SELECT * FROM track ORDER BY startedAt DESC")
    fun allFlow(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM track ORDER BY startedAt DESC")
    fun all(): List<TrackEntity>

    @Query("SELECT * FROM track WHERE id = :id")
    fun byId(id: Long): TrackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrack(track: TrackEntity): Long

    @Query("UPDATE track SET name = :name WHERE id = :id")
    fun updateName(id: Long, name: String)

    /**
     * Rewrites every summary and end column but leaves name, startedAt and the start position
     * untouched. An id with no row changes nothing.
     */
    @Query(
        "UPDATE track SET endedAt = :endedAt, distanceMeters = :distanceMeters, durationMillis = :durationMillis, " +
        "avgSpeedMps = :avgSpeedMps, maxSpeedMps = :maxSpeedMps, pointCount = :pointCount, " +
        "endLat = :endLat, endLon = :endLon, isRecording = :isRecording WHERE id = :id"
    )
    fun updateTrack(
        id: Long,
        endedAt: Long?,
        distanceMeters: Double,
        durationMillis: Long,
        avgSpeedMps: Double,
        maxSpeedMps: Double,
        pointCount: Int,
        endLat: Double?,
        endLon: Double?,
        isRecording: Boolean,
    )

    @Query("UPDATE track SET startLat = :lat, startLon = :lon WHERE id = :id")
    fun setStart(id: Long, lat: Double, lon: Double)

    /**
     * The foreign key's cascade removes the track's points along with it.
     */
    @Query("DELETE FROM track WHERE id = :id")
    fun deleteTrack(id: Long)

    @Insert
    fun insertPoints(points: List<TrackPointEntity>)

    /**
     * Ascending timestamps give the points in recorded order.
     */
    @Query("SELECT * FROM track_point WHERE trackId = :trackId ORDER BY timestamp")
    fun pointsForTrackFlow(trackId: Long): Flow<List<TrackPointEntity>>

    @Query("SELECT * FROM track_point WHERE trackId = :trackId ORDER BY timestamp")
    fun pointsForTrack(trackId: Long): List<TrackPointEntity>
}
