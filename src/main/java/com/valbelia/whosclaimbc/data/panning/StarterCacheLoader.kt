/*
 * Seeds three Room tables (claims, leases and lapsed claims) from one JSON asset bundled with the
 * app, filling each table only while it is empty. seedIfEmpty reads the whole asset into a single
 * JSONObject through readDoc. For each table it checks the DAO count, passes the matching array to
 * a companion parser and upserts the result, adding up the rows written. The parsers are pure
 * functions of a JSONArray: they drop entries that are not objects or that lack a non-negative
 * tenureNumberId, and they fill nullable fields through the private JSONObject helpers at the end
 * of the file.
 */
package com.valbelia.whosclaimbc.data.panning

import android.content.Context
import com.valbelia.whosclaimbc.data.db.ClaimDao
import com.valbelia.whosclaimbc.data.db.ClaimEntity
import com.valbelia.whosclaimbc.data.db.HistoricalClaimDao
import com.valbelia.whosclaimbc.data.db.HistoricalClaimEntity
import com.valbelia.whosclaimbc.data.db.LeaseDao
import com.valbelia.whosclaimbc.data.db.LeaseEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the bundled starter cache ([ASSET_NAME]) into the Room tables.
 *
 * The starter cache may carry any kind of content (`claims`, `leases`, and/or
 * `lapsed`), and each kind is only written into its table when that table is
 * currently empty, checked independently of the others, so locally-fetched
 * data is never clobbered.
 *
 * Every section and field within the payload is optional; missing
 * keys/sections simply no-op rather than failing the load.
 *
 * The work runs on [Dispatchers.IO].
 */
class StarterCacheLoader(context: Context) {

    /**
     * Keeping the application context, not the caller's, means a long-lived loader does not hold
     * on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Parses [ASSET_NAME] and upserts each section only into a table that is
     * currently empty. Returns the total number of rows actually written
     * (0 if every table was already populated, the asset is missing, or it
     * fails to parse).
     */
    suspend fun seedIfEmpty(
        claimDao: ClaimDao,
        historicalDao: HistoricalClaimDao,
        leaseDao: LeaseDao
    ): Int = withContext(Dispatchers.IO) {
        // A missing or unparsable asset returns 0 here, before any DAO is queried, so no table is
        // touched.
        val doc = readDoc() ?: return@withContext 0
        var written = 0

        // Each table's emptiness is tested on its own, so an existing claims table does not stop
        // leases from being seeded. An absent or empty "claims" array, or one whose entries all
        // get skipped, writes nothing.
        if (claimDao.count() == 0) {
            val parsed = doc.optJSONArray("claims")?.let(::parseClaims).orEmpty()
            if (parsed.isNotEmpty()) {
                claimDao.upsertAll(parsed)
                written += parsed.size
            }
        }
        if (leaseDao.count() == 0) {
            val parsed = doc.optJSONArray("leases")?.let(::parseLeases).orEmpty()
            if (parsed.isNotEmpty()) {
                leaseDao.upsertAll(parsed)
                written += parsed.size
            }
        }
        if (historicalDao.count() == 0) {
            val parsed = doc.optJSONArray("lapsed")?.let(::parseLapsed).orEmpty()
            if (parsed.isNotEmpty()) {
                historicalDao.upsertAll(parsed)
                written += parsed.size
            }
        }
        // The total counts parsed rows handed to upsert. For example, 120 claims, a leases table
        // that already has rows, and 30 lapsed entries give 150.
        written
    }

    private fun readDoc(): JSONObject? = try {
        // The whole asset is read into memory as one string, and use closes the reader even if the
        // JSONObject constructor throws.
        appContext.assets.open(ASSET_NAME).bufferedReader().use { JSONObject(it.readText()) }
    } catch (_: Exception) {
        null
    }

    companion object {
        const val ASSET_NAME = "starter_cache.json"

        fun parseClaims(arr: JSONArray): List<ClaimEntity> {
            val out = ArrayList<ClaimEntity>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The -1 default turns a missing or non-numeric id into a skip. An explicitly
                // negative id is dropped too, while a numeric string such as "42" is coerced to
                // 42.
                val tenureNumberId = o.optLong("tenureNumberId", -1L)
                if (tenureNumberId < 0) continue
                out.add(
                    ClaimEntity(
                        tenureNumberId = tenureNumberId,
                        claimName = o.optStringOrNull("claimName"),
                        tenureTypeCode = o.optStringOrNull("tenureTypeCode"),
                        tenureTypeDescription = o.optStringOrNull("tenureTypeDescription"),
                        tenureSubTypeCode = o.optStringOrNull("tenureSubTypeCode"),
                        tenureSubTypeDescription = o.optStringOrNull("tenureSubTypeDescription"),
                        titleTypeCode = o.optStringOrNull("titleTypeCode"),
                        titleTypeDescription = o.optStringOrNull("titleTypeDescription"),
                        issueDate = o.optLongOrNull("issueDate"),
                        goodToDate = o.optLongOrNull("goodToDate"),
                        areaInHectares = o.optDoubleOrNull("areaInHectares"),
                        protectedInd = o.optStringOrNull("protectedInd"),
                        tagNumber = o.optStringOrNull("tagNumber"),
                        clientNumberId = o.optLongOrNull("clientNumberId"),
                        ownerName = o.optStringOrNull("ownerName"),
                        percentOwnership = o.optDoubleOrNull("percentOwnership"),
                        numberOfOwners = o.optDoubleOrNull("numberOfOwners"),
                        terminationDate = o.optLongOrNull("terminationDate"),
                        terminationTypeDescription = o.optStringOrNull("terminationTypeDescription"),
                        geometryGeoJson = o.optString("geometryGeoJson", ""),
                        bboxMinLon = o.optDouble("bboxMinLon"),
                        bboxMinLat = o.optDouble("bboxMinLat"),
                        bboxMaxLon = o.optDouble("bboxMaxLon"),
                        bboxMaxLat = o.optDouble("bboxMaxLat")
                    )
                )
            }
            // The list was pre-sized to the array length but can be shorter after skipped entries.
            return out
        }

        /**
         * Follows the same skip and default rules as parseClaims, over the smaller set of fields a
         * LeaseEntity has.
         */
        fun parseLeases(arr: JSONArray): List<LeaseEntity> {
            val out = ArrayList<LeaseEntity>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val tenureNumberId = o.optLong("tenureNumberId", -1L)
                if (tenureNumberId < 0) continue
                out.add(
                    LeaseEntity(
                        tenureNumberId = tenureNumberId,
                        claimName = o.optStringOrNull("claimName"),
                        ownerName = o.optStringOrNull("ownerName"),
                        issueDate = o.optLongOrNull("issueDate"),
                        goodToDate = o.optLongOrNull("goodToDate"),
                        areaInHectares = o.optDoubleOrNull("areaInHectares"),
                        protectedInd = o.optStringOrNull("protectedInd"),
                        tagNumber = o.optStringOrNull("tagNumber"),
                        clientNumberId = o.optLongOrNull("clientNumberId"),
                        geometryGeoJson = o.optString("geometryGeoJson", ""),
                        bboxMinLon = o.optDouble("bboxMinLon"),
                        bboxMinLat = o.optDouble("bboxMinLat"),
                        bboxMaxLon = o.optDouble("bboxMaxLon"),
                        bboxMaxLat = o.optDouble("bboxMaxLat")
                    )
                )
            }
            return out
        }

        /**
         * Lapsed entries keep only the id, featureAreaSqm, the geometry and the bounding box, with
         * the same skip rules as the other parsers.
         */
        fun parseLapsed(arr: JSONArray): List<HistoricalClaimEntity> {
            val out = ArrayList<HistoricalClaimEntity>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val tenureNumberId = o.optLong("tenureNumberId", -1L)
                if (tenureNumberId < 0) continue
                out.add(
                    HistoricalClaimEntity(
                        tenureNumberId = tenureNumberId,
                        featureAreaSqm = o.optDoubleOrNull("featureAreaSqm"),
                        geometryGeoJson = o.optString("geometryGeoJson", ""),
                        bboxMinLon = o.optDouble("bboxMinLon"),
                        bboxMinLat = o.optDouble("bboxMinLat"),
                        bboxMaxLon = o.optDouble("bboxMaxLon"),
                        bboxMaxLat = o.optDouble("bboxMaxLat")
                    )
                )
            }
            return out
        }
    }
}

/**
 * Returns null for a missing key, an explicit JSON `null`, a blank value, or
 * the literal text `"null"`.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }

/**
 * isNull is true for both an absent key and a JSON null. Any other value goes through optLong,
 * which returns 0 rather than null for something it cannot convert, so "abc" becomes 0.
 */
private fun JSONObject.optLongOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key)

/**
 * As with longs, a present but non-numeric value comes back as NaN from optDouble, not null.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key)) null else optDouble(key)
