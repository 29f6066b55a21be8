package com.valbelia.whosclaimbc.data.arcgis

import com.valbelia.whosclaimbc.data.model.MineralLease
import com.valbelia.whosclaimbc.data.model.PlacerClaim
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the BC government public Web Feature Service endpoint used to
 * fetch mineral tenure data. Queries are filtered server-side with
 * `CQL_FILTER` and paged with WFS 2.0's `startIndex`/`count`.
 *
 * Dates arrive as ISO-8601 strings (e.g. `"1992-07-17T00:00:00Z"`) and are
 * normalized to epoch millis before the response is handed to
 * [GeoJsonParser].
 */
class WfsTenureService(
    private val client: OkHttpClient,
    private val wfsUrl: String = ArcGisConfig.WFS_TENURE_SERVICE
) {
    /** Parsed once from [wfsUrl] and reused for every request. */
    private val queryUrl = wfsUrl.toHttpUrl()

    /**
     * Fetch all current placer claims (TENURE_TYPE_CODE=P, SUB_TYPE_CODE=C)
     * with date fields converted to epoch millis.
     */
    suspend fun fetchCurrentPlacerClaims(
        onPage: ((pageNumber: Int, recordsFetched: Int) -> Unit)? = null
    ): Result<List<PlacerClaim>> {
        return fetchClaims(ArcGisConfig.PLACER_CLAIM_WHERE, onPage)
    }

    /**
     * Current mineral leases (TENURE_TYPE_CODE=M, TENURE_SUB_TYPE_CODE=L).
     */
    suspend fun fetchCurrentMineralLeases(
        onPage: ((pageNumber: Int, recordsFetched: Int) -> Unit)? = null
    ): Result<List<MineralLease>> = runCatching {
        val json = getFeature(ArcGisConfig.MINERAL_LEASE_WHERE, paged = true, onPage = onPage)
        GeoJsonParser.parseLeaseFeatureCollection(normalizeDates(json))
    }

    private suspend fun fetchClaims(
        where: String,
        onPage: ((pageNumber: Int, recordsFetched: Int) -> Unit)? = null
    ): Result<List<PlacerClaim>> = runCatching {
        val json = getFeature(where, paged = true, onPage = onPage)
        GeoJsonParser.parseFeatureCollection(normalizeDates(json))
    }

    /**
     * Build a GetFeature request. When [paged] is true the request uses
     * `startIndex` and an explicit `count` so each call
     * returns the next page. Each page's response goes straight into a raw
     * string buffer; the pages are merged once at the end.
     *
     * Without paging this still goes through the retry/backoff helper.
     */
    private suspend fun getFeature(
        where: String,
        paged: Boolean,
        onPage: ((pageNumber: Int, recordsFetched: Int) -> Unit)? = null
    ): String {
        // Insertion order is kept, so the query string lists parameters in this order. Paging
        // parameters are appended after them.
        val baseParams = linkedMapOf(
            "service" to "WFS",
            "version" to "2.0.0",
            "request" to "GetFeature",
            "typeName" to ArcGisConfig.WFS_TENURE_TYPE_NAME,
            "outputFormat" to "application/json",
            "srsName" to "EPSG:4326",
            "CQL_FILTER" to where
        )

        if (!paged) {
            return getWithRetry { raw(baseParams) }
        }

        // Offset paging: the filter is sent with every page request.
        val combined = StringBuilder()
        var offset = 0

        while (true) {
            val params = baseParams + linkedMapOf(
                "startIndex" to offset.toString(),
                "count" to PAGE_SIZE.toString()
            )
            val pageJson = getWithRetry { raw(params) }
            combined.append(pageJson)

            // If numberReturned is missing, the count is treated as 0, which ends paging after
            // this page.
            val pageCount = JSONObject(pageJson).optInt("numberReturned", 0)
            // Page numbers start at 1. With offset 4000 and 1500 returned, this reports page 3 and
            // 5500 records fetched.
            onPage?.invoke((offset / PAGE_SIZE) + 1, offset + pageCount)

            // A full page always triggers another request. If the total is an exact multiple of
            // 2000, for example 4000 records, the third request returns 0 features and ends the
            // loop.
            if (pageCount < PAGE_SIZE) {
                // Last page
                break
            }
            offset += PAGE_SIZE
        }

        // Pages are concatenated JSON documents; merge their features into
        // one collection.
        return combinePages(combined.toString())
    }

    /** GetFeature request -> raw response body string (no JSON parsing). */
    private suspend fun raw(params: Map<String, String>): String =
        suspendCancellableCoroutine { cont ->
            val urlBuilder = queryUrl.newBuilder()
            // addQueryParameter percent-encodes values, so the quotes and spaces in the CQL filter
            // go through intact.
            params.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
            val request = Request.Builder().url(urlBuilder.build()).get().build()
            val call = client.newCall(request)
            // Cancelling the coroutine aborts the in-flight HTTP call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Once the continuation is cancelled, the coroutine has already finished, so
                    // no result or error is delivered.
                    if (!cont.isCancelled) cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response body on every path, including the early returns.
                    response.use {
                        if (!response.isSuccessful) {
                            if (!cont.isCancelled)
                                cont.resumeWithException(
                                    IOException("WFS ${response.code}: ${response.message}")
                                )
                            return
                        }
                        if (cont.isCancelled) return
                        // The body is read on OkHttp's callback thread before resuming; a failed
                        // read, such as a read timeout, resumes with its error.
                        val body = try {
                            response.body!!.string()
                        } catch (e: IOException) {
                            cont.resumeWithException(e)
                            return
                        }
                        cont.resume(body)
                    }
                }
            })
        }

    /**
     * Joins concatenated `FeatureCollection` documents into one, pulling
     * each page's `features` array apart with a one-pass string scan
     * rather than pulling the whole accumulated document into a single
     * giant JSON tree just to splice arrays out of it. Finds each
     * top-level `{...}` span and parses only that, one document at a
     * time.
     */
    internal fun combinePages(pages: String): String {
        val features = JSONArray()
        var i = 0
        while (i < pages.length) {
            val start = pages.indexOf('{', i)
            if (start < 0) break
            // countBalanced returns -1 for an unterminated value. That makes end = start - 1, so
            // the check below stops the scan and keeps only the complete documents.
            val end = start + countBalanced(pages, start)
            if (end < start) break
            val docText = pages.substring(start, end)
            try {
                val doc = JSONObject(docText)
                doc.optJSONArray("features")?.let { page ->
                    for (j in 0 until page.length()) features.put(page.get(j))
                }
            } catch (_: Exception) {
                // not a valid page
            }
            // The scan resumes right after the closing brace, so no brace inside one document is
            // ever treated as a new document start.
            i = end
        }
        // Only type and features are kept. Per-page fields such as numberReturned are dropped from
        // the merged result.
        return JSONObject().apply {
            put("type", "FeatureCollection")
            put("features", features)
        }.toString()
    }

    /** Returns the span length (inclusive of the closing brace/bracket) of
     *  a balanced JSON value starting at [start], counting nesting of
     *  `{`/`[` while ignoring brace characters inside strings. */
    private fun countBalanced(s: String, start: Int): Int {
        var depth = 0
        var inString = false
        var escape = false
        for (i in start until s.length) {
            val c = s[i]
            when {
                // The character after a backslash inside a string is skipped, so an escaped quote
                // like \" does not end the string.
                escape -> escape = false
                inString -> when (c) {
                    '\\' -> escape = true
                    '"' -> inString = false
                }
                c == '"' -> inString = true
                c == '{' || c == '[' -> depth++
                c == '}' || c == ']' -> {
                    depth--
                    if (depth == 0) return i - start + 1
                }
            }
        }
        return -1
    }

    /**
     * Walks each feature's `properties` in place and replaces ISO-8601
     * date strings in [DATE_FIELDS] with epoch millis. Missing, `null` and
     * non-string values are skipped; strings that can't be parsed are left
     * unchanged.
     */
    internal fun normalizeDates(geoJson: String): String {
        val collection = JSONObject(geoJson)
        // If there is no features array, the input is returned as-is without re-serializing.
        val features = collection.optJSONArray("features") ?: return geoJson
        for (i in 0 until features.length()) {
            val props = features.getJSONObject(i).optJSONObject("properties") ?: continue
            for (field in DATE_FIELDS) {
                // org.json isNull is true for both a missing key and an explicit JSON null.
                if (props.isNull(field) || !props.has(field)) continue
                val raw = props.get(field)
                if (raw is String) {
                    val millis = parseIso(raw)
                    // The ISO string is replaced by a Long in the same field.
                    if (millis != null) props.put(field, millis)
                }
            }
        }
        return collection.toString()
    }

    /**
     * Runs [block], retrying on any failure up to 3 attempts total with a
     * 2s-then-4s backoff in between. Cancellation is never retried - it
     * means the caller's scope is already shutting down.
     */
    private suspend fun <T> getWithRetry(block: suspend () -> T): T {
        var lastError: Throwable? = null
        for (attempt in 1..3) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                // Waits 2 s after the first failure and 4 s after the second. There is no wait
                // after the third attempt, because the loop ends and the last error is thrown.
                if (attempt < 3) delay(2000L * attempt)
            }
        }
        throw lastError ?: RuntimeException("getWithRetry: no attempt ran")
    }

    companion object {
        // Records requested per page
        private const val PAGE_SIZE = 2000

        // String-typed date fields normalized to epoch millis so
        // GeoJsonParser never sees an ISO string where it expects millis.
        private val DATE_FIELDS = listOf("ISSUE_DATE", "GOOD_TO_DATE", "TERMINATION_DATE")

        // Normalizes the date fields of a single feature's properties in place.
        fun normalizeFeatureDates(props: JSONObject) {
            // This mutates the caller's object, and unparseable strings stay in place.
            for (field in DATE_FIELDS) {
                if (props.isNull(field) || !props.has(field)) continue
                val raw = props.get(field)
                if (raw is String) {
                    val millis = parseIso(raw)
                    if (millis != null) props.put(field, millis)
                }
            }
        }

        /**
         * Parses a single ISO-8601 string (`"1992-07-17T00:00:00Z"`) to epoch
         * millis in UTC, trying a literal `Z` suffix first and numeric-offset
         * variants after it. Returns null if no pattern matches.
         */
        fun parseIso(value: String): Long? {
            val s = value.trim()
            if (s.isEmpty()) return null

            // A 'T' marks a date-time. Otherwise only date-only patterns are tried.
            val patterns = if (s.contains('T')) {
                listOf(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",  // literal Z
                    "yyyy-MM-dd'T'HH:mm:ssX",    // numeric offset
                    "yyyy-MM-dd'T'HH:mmX"        // no seconds, numeric offset
                )
            } else {
                listOf(
                    "yyyy-MM-dd'Z'",
                    "yyyy-MM-dd"
                )
            }

            for (p in patterns) {
                try {
                    // A new formatter is built per attempt because SimpleDateFormat is not
                    // thread-safe. Locale.US keeps digit parsing independent of the device locale.
                    val sdf = SimpleDateFormat(p, Locale.US)
                    // Literal-Z and date-only values are read as UTC, so "1992-07-17" becomes midnight
                    // UTC on that day. Patterns with X take the offset from the string instead.
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over.
                    sdf.isLenient = false
                    val d = sdf.parse(s)
                    if (d != null) return d.time
                } catch (_: Exception) {
                    // try next
                }
            }
            return null
        }
    }
}
