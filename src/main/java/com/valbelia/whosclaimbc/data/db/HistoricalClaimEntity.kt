/*
 * Stores historical placer claims as Room rows keyed by tenure number, each holding GeoJSON
 * geometry and a bounding box, with a composite index on the four box columns. toModel and
 * fromModel convert between a row and HistoricalClaim.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.valbelia.whosclaimbc.data.model.HistoricalClaim

@Entity(
    tableName = "historical_placer_claims",
    indices = [Index(value = ["bboxMinLon", "bboxMinLat", "bboxMaxLon", "bboxMaxLat"])],
)
data class HistoricalClaimEntity(
    @PrimaryKey val tenureNumberId: Long,
    val featureAreaSqm: Double?,
    val geometryGeoJson: String,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
) {
    /**
     * The model's second argument is always passed as null because the table has no column for it.
     * Whatever that field held is therefore lost after a fromModel then toModel round trip.
     */
    fun toModel(): HistoricalClaim =
        HistoricalClaim(
            tenureNumberId,
            null,
            featureAreaSqm,
            geometryGeoJson,
            bboxMinLon,
            bboxMinLat,
            bboxMaxLon,
            bboxMaxLat,
        )

    companion object {
        fun fromModel(claim: HistoricalClaim): HistoricalClaimEntity =
            HistoricalClaimEntity(
                tenureNumberId = claim.tenureNumberId,
                featureAreaSqm = claim.featureAreaSqm,
                geometryGeoJson = claim.geometryGeoJson,
                bboxMinLon = claim.bboxMinLon,
                bboxMinLat = claim.bboxMinLat,
                bboxMaxLon = claim.bboxMaxLon,
                bboxMaxLat = claim.bboxMaxLat,
            )
    }
}
