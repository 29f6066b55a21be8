/*
 * Each row is one imported KML file, holding its names, optional raw bytes, parsed features as
 * JSON, import time and visibility.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "kml_files")
data class KmlFileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Filename as it appeared on import. */
    val originalName: String,
    val originalBytes: ByteArray?,
    val featuresJson: String,
    val importedAt: Long,
    val visible: Boolean = true,
)
