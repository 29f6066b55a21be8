/*
 * Stores mineral leases as Room rows keyed by tenure number, each holding name, owner, dates,
 * area, tag and client fields, GeoJSON geometry and a bounding box. The four box columns share one
 * composite index. toModel copies every column into a MineralLease. fromModel copies the other
 * way, so the two together round-trip every field that a stored row can hold.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.valbelia.whosclaimbc.data.model.MineralLease

@Entity(
    tableName = "mineral_leases",
    indices = [Index(value = ["bboxMinLon", "bboxMinLat", "bboxMaxLon", "bboxMaxLat"])],
)
data class LeaseEntity(
    @PrimaryKey val tenureNumberId: Long,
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
     * This conversion cannot fail. Every nullable column maps to a nullable model field, and the
     * id is always present because it is the primary key.
     */
    fun toModel(): MineralLease =
        MineralLease(
            tenureNumberId = tenureNumberId,
            claimName = claimName,
            ownerName = ownerName,
            issueDate = issueDate,
            goodToDate = goodToDate,
            areaInHectares = areaInHectares,
            protectedInd = protectedInd,
            tagNumber = tagNumber,
            clientNumberId = clientNumberId,
            geometryGeoJson = geometryGeoJson,
            bboxMinLon = bboxMinLon,
            bboxMinLat = bboxMinLat,
            bboxMaxLon = bboxMaxLon,
            bboxMaxLat = bboxMaxLat,
        )

    companion object {
        // The model's tenure number is nullable, but here it is the primary key. A lease without
        // one yields null instead of a row. Callers building a list for upsertAll must drop these
        // nulls, so such leases never reach the table.
        fun fromModel(lease: MineralLease): LeaseEntity? {
            val id = lease.tenureNumberId ?: return null
            return LeaseEntity(
                tenureNumberId = id,
                claimName = lease.claimName,
                ownerName = lease.ownerName,
                issueDate = lease.issueDate,
                goodToDate = lease.goodToDate,
                areaInHectares = lease.areaInHectares,
                protectedInd = lease.protectedInd,
                tagNumber = lease.tagNumber,
                clientNumberId = lease.clientNumberId,
                geometryGeoJson = lease.geometryGeoJson,
                bboxMinLon = lease.bboxMinLon,
                bboxMinLat = lease.bboxMinLat,
                bboxMaxLon = lease.bboxMaxLon,
                bboxMaxLat = lease.bboxMaxLat,
            )
        }
    }
}
