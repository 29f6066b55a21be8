/*
 * Stored row for one recorded track and its running totals. An id of 0 lets Room assign the key on
 * insert, and the end time and end position may be null.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "track")
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val startedAt: Long,
    val endedAt: Long?,
    val distanceMeters: Double,
    val durationMillis: Long,
    val avgSpeedMps: Double,
    val maxSpeedMps: Double,
    val pointCount: Int,
    val startLat: Double,
    val startLon: Double,
    val endLat: Double?,
    val endLon: Double?,
    val isRecording: Boolean,
)
