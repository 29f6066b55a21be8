/*
 * Room row holding a named point's latitude, longitude and createdAt value.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at its default 0 lets Room generate the key on insert.
 */
@Entity(tableName = "waypoint")
data class WaypointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val lat: Double,
    val lon: Double,
    val createdAt: Long
)
