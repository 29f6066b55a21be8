package com.valbelia.whosclaimbc.data.th

import android.content.Context
import com.valbelia.whosclaimbc.track.TrackStats
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Tim Hortons locations, fetched from the app's archive host over the shared client. The last
 * good list is kept in the app's files, so it is still returned when the host can't be reached.
 */
class TimHortonsStore(context: Context, private val httpClient: OkHttpClient) {

    private val cacheFile = File(context.applicationContext.filesDir, CACHE_FILE_NAME)

    /**
     * The fetched list, else the kept one, else empty. A fetched list is kept only when it parses
     * to at least one location.
     */
    suspend fun locations(): List<TimHortonsLocation> = withContext(Dispatchers.IO) {
        val fetched = runCatching { fetch() }.getOrNull()
        val parsed = fetched?.let { runCatching { parse(it) }.getOrNull() }
        if (!parsed.isNullOrEmpty()) {
            runCatching { cacheFile.writeText(fetched) }
            return@withContext parsed
        }
        runCatching { parse(cacheFile.readText()) }.getOrDefault(emptyList())
    }

    private fun fetch(): String? {
        val request = Request.Builder().url(LIST_URL).build()
        httpClient.newCall(request).execute().use { resp ->
            return if (resp.isSuccessful) resp.body?.string() else null
        }
    }

    companion object {
        const val LIST_URL = "https://archive.example/app/tim_hortons.json"
        private const val CACHE_FILE_NAME = "tim_hortons.json"

        /** Parses a JSON list of {name, lat, lon, city, address}; entries without a position are dropped. */
        fun parse(json: String): List<TimHortonsLocation> {
            val arr = JSONArray(json)
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                if (!o.has("lat") || !o.has("lon")) return@mapNotNull null
                TimHortonsLocation(
                    name = o.optString("name").ifBlank { "Tim Hortons" },
                    lat = o.getDouble("lat"),
                    lon = o.getDouble("lon"),
                    city = if (o.isNull("city")) null else o.optString("city"),
                    address = if (o.isNull("address")) null else o.optString("address"),
                )
            }
        }

        /** Great-circle distance in km between two WGS84 points. */
        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
            TrackStats.haversineMeters(lat1, lon1, lat2, lon2) / 1000.0
    }
}
