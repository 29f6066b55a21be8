/*
 * Converts placer claims to and from rows of the Room table placer_claims, keyed by tenure number.
 * Each row keeps the claim's attribute fields as nullable columns, its shape as GeoJSON text, and
 * a non-null bounding box that point queries can filter on. Reading goes through toModel, and
 * writing goes through fromModel, which skips claims that have no key.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.valbelia.whosclaimbc.data.model.PlacerClaim

/** Room row mirroring [PlacerClaim]. */
@Entity(tableName = "placer_claims")
data class ClaimEntity(
    @PrimaryKey val tenureNumberId: Long,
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
    val bboxMaxLat: Double,
) {
    /**
     * Arguments are passed by position, so the order must follow the PlacerClaim constructor
     * exactly; swapping two same-typed parameters, such as the four bbox doubles, would compile
     * and quietly misplace values.
     */
    fun toModel() = PlacerClaim(
        tenureNumberId, claimName, tenureTypeCode, tenureTypeDescription,
        tenureSubTypeCode, tenureSubTypeDescription, titleTypeCode, titleTypeDescription,
        issueDate, goodToDate, areaInHectares, protectedInd, tagNumber, clientNumberId,
        ownerName, percentOwnership, numberOfOwners, terminationDate,
        terminationTypeDescription, geometryGeoJson, bboxMinLon, bboxMinLat,
        bboxMaxLon, bboxMaxLat,
    )

    companion object {
        /** Returns null when the claim has no tenure number to key the row on. */
        fun fromModel(claim: PlacerClaim) = claim.tenureNumberId?.let {
            // Here it is the non-null tenure number that becomes the primary key, so inserting two
            // claims with the same number leaves a single row.
            ClaimEntity(
                it, claim.claimName, claim.tenureTypeCode, claim.tenureTypeDescription,
                claim.tenureSubTypeCode, claim.tenureSubTypeDescription, claim.titleTypeCode,
                claim.titleTypeDescription, claim.issueDate, claim.goodToDate, claim.areaInHectares,
                claim.protectedInd, claim.tagNumber, claim.clientNumberId, claim.ownerName,
                claim.percentOwnership, claim.numberOfOwners, claim.terminationDate,
                claim.terminationTypeDescription, claim.geometryGeoJson, claim.bboxMinLon,
                claim.bboxMinLat, claim.bboxMaxLon, claim.bboxMaxLat,
            )
        }
    }
}
