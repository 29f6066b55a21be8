/*
 * Holds one placer claim's tenure, owner and date fields, its shape as GeoJSON with a bounding
 * box, and derives a display label and active status.
 */
package com.valbelia.whosclaimbc.data.model

data class PlacerClaim(
    val tenureNumberId: Long?,
    val claimName: String?,
    val tenureTypeCode: String?,
    val tenureTypeDescription: String?,
    val tenureSubTypeCode: String?,
    val tenureSubTypeDescription: String?,
    val titleTypeCode: String?,
    val titleTypeDescription: String?,
    val issueDate: Long?,
    val goodToDate: Long?,
    val areaInHectares: Double?,
    val protectedInd: String?,
    val tagNumber: String?,
    val clientNumberId: Long?,
    val ownerName: String?,
    val percentOwnership: Double?,
    val numberOfOwners: Double?,
    val terminationDate: Long?,
    val terminationTypeDescription: String?,
    val geometryGeoJson: String,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double
) {
    /**
     * Skips a blank claim name, then falls back to the tenure number, then the tag number, then a
     * fixed label.
     */
    val displayId: String
        get() = claimName?.takeIf { it.isNotBlank() }
            ?: tenureNumberId?.toString()
            ?: tagNumber
            ?: "Unknown claim"

    /**
     * Any termination date means inactive. Otherwise goodToDate is inclusive: goodToDate 1000 at
     * now 1000 is active. No dates means active.
     */
    fun isActive(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (terminationDate != null) return false
        if (goodToDate != null) return goodToDate >= nowMillis
        return true
    }
}
