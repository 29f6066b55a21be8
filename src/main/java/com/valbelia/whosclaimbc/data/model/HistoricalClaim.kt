/*
 * Models a past tenure claim with its GeoJSON shape and bounding box, and reduces a list of claims
 * to the latest revision of each tenure.
 */
package com.valbelia.whosclaimbc.data.model

data class HistoricalClaim(
    val tenureNumberId: Long,
    val revisionNumber: Int?,
    val featureAreaSqm: Double?,
    val geometryGeoJson: String,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
) {
    /**
     * Converts square metres to hectares, so 25,000 sqm gives 2.5, and a null area stays null.
     */
    val areaInHectares: Double? get() = featureAreaSqm?.let { it / 10_000.0 }

    /** Keep only the highest revision_number per tenure_number_id. */
    companion object {
        fun dedupeLatest(records: List<HistoricalClaim>): List<HistoricalClaim> {
            val map = HashMap<Long, HistoricalClaim>()
            for (r in records) {
                val existing = map[r.tenureNumberId]
                // A null revision counts as 0, and on a tie the record seen first is kept.
                if (existing == null || (r.revisionNumber ?: 0) > (existing.revisionNumber ?: 0)) {
                    map[r.tenureNumberId] = r
                }
            }
            return map.values.toList()
        }
    }
}
