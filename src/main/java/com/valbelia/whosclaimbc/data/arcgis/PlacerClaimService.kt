package com.valbelia.whosclaimbc.data.arcgis

import com.valbelia.whosclaimbc.data.model.HistoricalClaim
import com.valbelia.whosclaimbc.data.model.MapFeature
import com.valbelia.whosclaimbc.data.model.MineralLease
import com.valbelia.whosclaimbc.data.model.PlacerClaim

import java.io.IOException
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

import org.json.JSONObject

class PlacerClaimService(
    private val client: OkHttpClient,
    private val layerUrl: String = ArcGisConfig.CURRENT_TENURE_LAYER,
    private val historyLayerUrl: String = ArcGisConfig.HISTORY_TENURE_LAYER,
) {
    /**
     * Parsed once at construction, so a malformed layer URL throws when the service is created,
     * not when a query runs.
     */
    private val queryUrl = "$layerUrl/query".toHttpUrl()
    private val historyQueryUrl = "$historyLayerUrl/query".toHttpUrl()

    /**
     * Returns the placer claims that intersect the given WGS84 lat/lon.
     */
    suspend fun getPlacerClaimsAtCoordinate(
        lat: Double,
        lon: Double,
    ): Result<List<PlacerClaim>> = runCatching {
        val params = buildQueryParams().apply {
            // ArcGIS point geometry is x,y, so longitude comes before latitude.
            put("geometry", "$lon,$lat")
            put("geometryType", "esriGeometryPoint")
            // 4326 is WGS84, so both the input point and the returned geometry use lat/lon
            // degrees.
            put("inSR", "4326")
            put("spatialRel", "esriSpatialRelIntersects")
            put("outSR", "4326")
        }
        val body = get(params)
        GeoJsonParser.parseFeatureCollection(body)
    }

    /** Fetches every placer claim polygon from the current claim layer. */
    suspend fun fetchAllPlacerClaims(): Result<List<PlacerClaim>> = runCatching {
        // No spatial filter is applied, so every record matching the default claim where clause is
        // returned, one page at a time, as in fetchMapFeatures.
        val pageSize = 1000 // the claim layer's maxRecordCount
        val all = mutableListOf<PlacerClaim>()
        var offset = 0
        while (true) {
            val params = buildQueryParams().apply {
                put("returnGeometry", "true")
                put("outSR", "4326")
                put("resultRecordCount", pageSize.toString())
                put("resultOffset", offset.toString())
            }
            val body = get(params)
            val page = GeoJsonParser.parseFeatureCollection(body)
            all += page
            if (page.size < pageSize) break
            offset += pageSize
        }
        all
    }

    /** Fetches every mineral lease (TENURE_SUB_TYPE_CODE='L'). */
    suspend fun fetchMineralLeases(): Result<List<MineralLease>> = runCatching {
        val params = buildQueryParams().apply {
            put("where", ArcGisConfig.MINERAL_LEASE_WHERE)
            put("outFields", ArcGisConfig.LEASE_FIELDS.joinToString(","))
        }
        val body = get(params)
        GeoJsonParser.parseLeaseFeatureCollection(body)
    }

    /**
     * Fetches every feature in one of the map-feature MapServer sublayers, one page
     * of [MapFeatureLayer.pageSize] records at a time, until a short page is returned.
     */
    suspend fun fetchMapFeatures(layer: MapFeatureLayer): Result<List<MapFeature>> = runCatching {
        val all = mutableListOf<MapFeature>()
        var offset = 0
        while (true) {
            // Each page is retried on its own, so a transient failure only repeats
            // the request for that page.
            val body = getWithRetry {
                val url = layerQueryUrl(layer)
                val params = linkedMapOf(
                    "where" to layer.where,
                    "outFields" to layer.fields.joinToString(","),
                    "returnGeometry" to "true",
                    "outSR" to "4326",
                    "resultRecordCount" to layer.pageSize.toString(),
                    "resultOffset" to offset.toString(),
                    "f" to "geojson",
                )
                get(url, params)
            }
            val page = GeoJsonParser.parseMapFeatures(body, layer)
            all += page
            // A page shorter than pageSize ends paging. If the total is an exact multiple, one
            // extra request returns an empty page: with pageSize 1000 and 2000 records, three
            // requests are made.
            if (page.size < layer.pageSize) break
            offset += layer.pageSize
        }
        all
    }

    /**
     * Like [fetchMapFeatures], but only returns features intersecting the given
     * map-window bounding box (WGS84 lng/lat). Pages through the results the same way.
     */
    suspend fun fetchMapFeaturesByExtent(
        layer: MapFeatureLayer,
        west: Double,
        south: Double,
        east: Double,
        north: Double,
    ): Result<List<MapFeature>> {
        // This is not wrapped in runCatching, so only parse failures become Result.failure. A
        // request that fails all three attempts is thrown to the caller.
        val all = mutableListOf<MapFeature>()
        var offset = 0
        // Each page is retried on its own, as in fetchMapFeatures.
        while (true) {
            val body = getWithRetry {
                val url = layerQueryUrl(layer)
                val params = linkedMapOf(
                    "where" to layer.where,
                    "outFields" to layer.fields.joinToString(","),
                    "returnGeometry" to "true",
                    "outSR" to "4326",
                    "geometry" to "$west,$south,$east,$north",
                    "geometryType" to "esriGeometryEnvelope",
                    "inSR" to "4326",
                    "spatialRel" to "esriSpatialRelIntersects",
                    "resultRecordCount" to layer.pageSize.toString(),
                    "resultOffset" to offset.toString(),
                    "f" to "geojson",
                )
                get(url, params)
            }
            val page = try {
                GeoJsonParser.parseMapFeatures(body, layer)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A page that cannot be parsed fails the whole query instead of
                // returning partial results.
                return Result.failure(e)
            }
            all += page
            if (page.size < layer.pageSize) break
            offset += layer.pageSize
        }
        return Result.success(all)
    }

    /**
     * Runs [block] up to 3 times, waiting 2s and then 4s after a failed attempt,
     * and rethrows the last error if every attempt fails.
     */
    private suspend fun getWithRetry(block: suspend () -> String): String {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            try {
                return block()
            } catch (e: Exception) {
                lastError = e
                // Waits 2000 ms after the first failure and 4000 ms after the second; the third
                // failure falls through with no delay.
                if (attempt < 2) delay((attempt + 1) * 2000L)
            }
        }
        // The fallback is reached only if no attempt ran, because each of the three attempts sets
        // lastError when it fails.
        throw lastError ?: RuntimeException("getWithRetry: no attempt ran")
    }

    /**
     * Fetches every placer claim polygon from the historical claim layer.
     */
    suspend fun fetchHistoricalPlacerClaims(): Result<List<HistoricalClaim>> = runCatching {
        val params = linkedMapOf(
            "where" to ArcGisConfig.HISTORY_PLACER_WHERE,
            "outFields" to ArcGisConfig.HISTORY_FIELDS.joinToString(","),
            "returnGeometry" to "true",
            "outSR" to "4326",
            "f" to "geojson",
        )
        val body = get(historyQueryUrl, params)
        GeoJsonParser.parseHistoricalFeatureCollection(body)
    }

    /** Returns layer metadata (fields, capabilities) as raw JSONObject. */
    suspend fun fetchLayerMetadata(): Result<JSONObject> = runCatching {
        // Metadata comes from the layer root rather than its /query endpoint.
        val url = layerUrl.toHttpUrl().newBuilder().addQueryParameter("f", "json").build()
        val body = getRaw(url)
        JSONObject(body)
    }

    /**
     * The linked map keeps the query parameters in insertion order. Callers' put calls replace
     * keys such as returnGeometry rather than adding duplicates.
     */
    private fun buildQueryParams(): MutableMap<String, String> = linkedMapOf(
        "where" to ArcGisConfig.PLACER_CLAIM_WHERE,
        "outFields" to ArcGisConfig.CLAIM_FIELDS.joinToString(","),
        "returnGeometry" to "true",
        "f" to "geojson",
    )

    private fun layerQueryUrl(layer: MapFeatureLayer): okhttp3.HttpUrl =
        (layer.baseUrl + "/%d/query".format(layer.layerId)).toHttpUrl()

    private suspend fun get(params: Map<String, String>): String = get(queryUrl, params)

    private suspend fun get(base: okhttp3.HttpUrl, params: Map<String, String>): String {
        val url = base.newBuilder().apply {
            for ((k, v) in params) addQueryParameter(k, v)
        }.build()
        return getRaw(url)
    }

    private suspend fun getRaw(url: okhttp3.HttpUrl): String = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url(url).get().build()
        val call = client.newCall(request)
        // Cancelling the coroutine aborts the in-flight HTTP call.
        cont.invokeOnCancellation { call.cancel() }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call reports onFailure, but the continuation has already ended with
                // cancellation, so that error is dropped.
                if (cont.isCancelled) return
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path.
                response.use {
                    if (!it.isSuccessful) {
                        cont.resumeWithException(
                            IOException("ArcGIS query failed: HTTP ${it.code} ${it.message}")
                        )
                        return
                    }
                    // A missing or blank body is treated as an error, as is a body that fails to
                    // read, such as on a read timeout.
                    val body = try {
                        it.body?.string()
                    } catch (e: IOException) {
                        cont.resumeWithException(e)
                        return
                    }
                    if (body.isNullOrBlank()) {
                        cont.resumeWithException(IOException("ArcGIS query returned empty body"))
                        return
                    }
                    cont.resume(body)
                }
            }
        })
    }
}
