package com.valbelia.whosclaimbc.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** BC regional district polygon with bbox for fast point-in-polygon filtering. */
@Entity(tableName = "regional_districts")
data class RegionalDistrict(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val abbr: String,
    val name: String,
    val geometryGeoJson: String,
    val bboxMinLon: Double,
    val bboxMinLat: Double,
    val bboxMaxLon: Double,
    val bboxMaxLat: Double,
    /** 1-based position in the districts list; 0 until a list assigns it. */
    val rank: Int = 0,
) {
    /** Lowercase, dash-separated form of the name used to identify the offline archive. */
    val archiveSlug: String
        get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /** Whether we ship an offline archive for this RD. */
    val hasOfflineArchive: Boolean
        get() = archiveSlug in OFFLINE_ARCHIVE_SLUGS

    /**
     * Slugs must match archiveSlug exactly, so the name "Comox Valley" maps to "comox-valley".
     */
    companion object {
        /**
         * The lookup is exact, so a district whose slug is not listed reports no offline archive.
         */
        val OFFLINE_ARCHIVE_SLUGS: Set<String> = setOf(
            "east-kootenay", "kootenay-boundary", "comox-valley",
            "central-okanagan", "metro-vancouver", "nanaimo",
            "cowichan-valley", "sunshine-coast", "capital",
            "north-okanagan", "okanagan-similkameen", "qathet",
            "alberni-clayoquot", "fraser-valley", "squamish-lillooet",
            "central-kootenay", "columbia-shuswap", "strathcona",
            "mount-waddington", "central-coast", "thompson-nicola",
            "north-coast", "bulkley-nechako", "cariboo",
            "northern-rockies",
        )
    }
}
