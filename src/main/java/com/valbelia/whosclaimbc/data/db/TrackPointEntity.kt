/*
 * Stored GPS fix tied to a track row. Deleting that track removes its points through the cascade,
 * and the trackId index serves per-track point queries.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One GPS fix along a track.
 */
@Entity(
    tableName = "track_point",
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["id"],
            childColumns = ["trackId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("trackId")],
)
/**
 * Altitude, speed and accuracy are nullable, so a point can be saved without them.
 */
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trackId: Long,
    val timestamp: Long,
    val lat: Double,
    val lon: Double,
    val altitude: Double?,
    val speedMps: Double?,
    val accuracy: Float?,
)
