/*
 * Holds one lease: optional tenure details, GeoJSON geometry text and a required
 * longitude/latitude bounding box.
 */
package com.valbelia.whosclaimbc.data.model

/**
 * A mineral lease.
 */
data class MineralLease(
    val tenureNumberId: Long?,
    val claimName: String?,
    val ownerName: String?,
    val issueDate: Long?,
    val goodToDate: Long?,
    val areaInHectares: Double?,
    val protectedInd: String?,
    val tagNumber: String?,
    val clientNumberId: Long?,
    val geometryGeoJson: String,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
) {
    /**
     * Falls back in order; a blank claim name is skipped, so a claim name of "  " with tenure 42
     * yields "42".
     */
    val displayId: String
        get() = claimName?.takeIf { it.isNotBlank() }
            ?: tenureNumberId?.toString()
            ?: tagNumber
            ?: "Unknown lease"
}
