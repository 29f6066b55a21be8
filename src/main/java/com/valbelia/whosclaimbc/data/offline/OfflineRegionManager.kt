/*
 * Wraps MapLibre's callback-based offline region calls as suspend functions, so callers can
 * create, watch, list and delete offline tile regions. A download starts either from a center
 * point plus half-spans (a RegionSpec, usually built by specFor from a RegionSize preset and
 * paired with the bundled raster style) or from explicit bounds with any style (a BoundedSpec).
 * Both paths store the name as JSON metadata, switch the region active and return its id. That id
 * is the key for status and deleteRegion, which first resolve it through getRegion. listRegions
 * reads each name back from the metadata and waits on each region's status in turn to report size
 * and errors.
 */
package com.valbelia.whosclaimbc.data.offline

import android.content.Context
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Wrapper around MapLibre's offline region API. Downloads tiles for a rectangular
 * bounding box around a center point using the ESRI World Imagery style.
 *
 * The MapLibre API is callback-based; this wraps the small set of operations we
 * need in a suspend-friendly API.
 */
class OfflineRegionManager(context: Context) {

    /**
     * Taking the application context keeps this manager from holding a shorter-lived context such
     * as an Activity.
     */
    private val manager: OfflineManager =
        OfflineManager.getInstance(context.applicationContext)

    /**
     * Half-spans are degrees added to and subtracted from the center, so each box is twice as
     * wide. LARGE, for example, covers 1.0° of latitude by 1.5° of longitude. The two zooms bound
     * the tile pyramid that gets fetched.
     */
    enum class RegionSize(
        val label: String,
        val halfSpanLat: Double,
        val halfSpanLon: Double,
        val minZoom: Int,
        val maxZoom: Int,
    ) {
        SMALL("Small (~10 km)", 0.05, 0.08, 10, 16),
        MEDIUM("Medium (~30 km)", 0.15, 0.22, 10, 16),
        LARGE("Large (~100 km)", 0.50, 0.75, 8, 16),
    }

    /**
     * Center and half-spans are in degrees. The integer zooms become Doubles when the region
     * definition is built.
     */
    data class RegionSpec(
        val name: String,
        val centerLat: Double,
        val centerLon: Double,
        val halfSpanLat: Double,
        val halfSpanLon: Double,
        val minZoom: Int,
        val maxZoom: Int,
    )

    /**
     * Built only by listRegions. sizeBytes and requiredTiles fall back to 0, and downloadError
     * carries the message, when the region's status could not be read.
     */
    data class RegionInfo(
        val id: Long,
        val name: String,
        val bounds: LatLngBounds,
        val minZoom: Double,
        val maxZoom: Double,
        val sizeBytes: Long,
        val requiredTiles: Long = 0,
        val downloadError: String? = null,
    )

    /**
     * A single snapshot returned by status. Callers have to poll again to see further progress.
     */
    data class DownloadProgress(
        val completedTiles: Long,
        val requiredTiles: Long,
        val completedBytes: Long,
        val complete: Boolean,
    )


    /**
     * Returns the new region's id as soon as the download is switched on, not when it finishes.
     * Creation errors surface as Result.failure through runCatching.
     */
    suspend fun downloadRegion(spec: RegionSpec): Result<Long> = runCatching {
        /**
         * The arguments run north, east, south, west. For SMALL at 49.0, -123.0 the box is 49.05
         * N, -122.92 E, 48.95 S, -123.08 W.
         */
        val bounds = LatLngBounds.from(
            spec.centerLat + spec.halfSpanLat,
            spec.centerLon + spec.halfSpanLon,
            spec.centerLat - spec.halfSpanLat,
            spec.centerLon - spec.halfSpanLon,
        )
        /**
         * Always uses the bundled raster style and a pixel ratio of 1.
         */
        val definition = OfflineTilePyramidRegionDefinition(
            EsriStyleJson,
            bounds,
            spec.minZoom.toDouble(),
            spec.maxZoom.toDouble(),
            1f,
        )
        /**
         * Stored as UTF-8 bytes of {"name": ...}, which listRegions parses back to recover the
         * display name.
         */
        val metadata = JSONObject().put("name", spec.name).toString().toByteArray()

        /**
         * Suspends until MapLibre calls back. The isCancelled checks avoid resuming a coroutine
         * that was cancelled while waiting.
         */
        val region: OfflineRegion = suspendCancellableCoroutine { cont ->
            manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    if (cont.isCancelled) return
                    cont.resume(region)
                }
                override fun onError(error: String) {
                    if (cont.isCancelled) return
                    cont.resumeWithException(IOException("Offline region creation failed: $error"))
                }
            })
        }
        /**
         * Marking the region active is what starts fetching tiles. Without this step the region
         * exists but stays empty.
         */
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
        region.id
    }

    /**
     * Returns a single download progress snapshot for a region, or null if the
     * region can't be found or its status can't be read.
     */
    suspend fun status(regionId: Long): DownloadProgress? {
        // A missing region and a lookup error both end here as null.
        val region = getRegion(regionId) ?: return null
        return suspendCancellableCoroutine { cont ->
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus?) {
                    // A null status from MapLibre becomes a null progress rather than an
                    // exception.
                    cont.resume(
                        status?.let {
                            DownloadProgress(
                                completedTiles = it.completedResourceCount,
                                requiredTiles = it.requiredResourceCount,
                                completedBytes = it.completedResourceSize,
                                complete = it.isComplete,
                            )
                        },
                    )
                }
                // Read errors also map to null, so callers cannot tell a failure apart from a
                // missing status.
                override fun onError(error: String?) {
                    if (cont.isCancelled) return
                    cont.resume(null)
                }
            })
        }
    }

    /** List all downloaded regions with their byte sizes. */
    suspend fun listRegions(): List<RegionInfo> = suspendCancellableCoroutine<Array<out OfflineRegion>> { cont ->
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            // A null array is treated as no regions.
            override fun onList(regions: Array<OfflineRegion>?) {
                cont.resume(regions.orEmpty())
            }
            override fun onError(error: String) {
                if (cont.isCancelled) return
                cont.resumeWithException(IOException("List offline regions failed: $error"))
            }
        })
    }.mapNotNull { region ->
        val definition = region.definition
        // Metadata that is not JSON, or that lacks a name, yields an empty string. The blank check
        // below then substitutes "Region <id>".
        val metadataName = try {
            JSONObject(String(region.metadata)).optString("name")
        } catch (_: Exception) {
            ""
        }
        // Regions whose definition reports no bounds are left out of the returned list.
        val regionBounds = definition.bounds ?: return@mapNotNull null
        // The status arrives through a callback, which regionStatus waits for.
        val regionStatus = regionStatus(region)
        // If the status could not be read, both size fields become 0 and the error text is kept
        // instead.
        RegionInfo(
            id = region.id,
            name = metadataName.ifBlank { "Region ${region.id}" },
            bounds = regionBounds,
            minZoom = definition.minZoom,
            maxZoom = definition.maxZoom,
            sizeBytes = regionStatus.status?.completedResourceSize ?: 0,
            requiredTiles = regionStatus.status?.requiredResourceCount ?: 0,
            downloadError = regionStatus.error,
        )
    }

    /**
     * An unknown id fails with an IOException before any delete is attempted.
     */
    suspend fun deleteRegion(regionId: Long): Result<Unit> = runCatching {
        val region = getRegion(regionId) ?: throw IOException("Region $regionId not found")
        suspendCancellableCoroutine<Unit> { cont ->
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    if (cont.isCancelled) return
                    cont.resume(Unit)
                }
                override fun onError(error: String) {
                    if (cont.isCancelled) return
                    cont.resumeWithException(IOException("Delete failed: $error"))
                }
            })
        }
    }

    /**
     * Not-found and error both resolve to null, so every caller treats them alike.
     */
    private suspend fun getRegion(regionId: Long): OfflineRegion? =
        suspendCancellableCoroutine { cont ->
            manager.getOfflineRegion(regionId, object : OfflineManager.GetOfflineRegionCallback {
                override fun onRegion(region: OfflineRegion) {
                    if (cont.isCancelled) return
                    cont.resume(region)
                }

                override fun onRegionNotFound() {
                    if (cont.isCancelled) return
                    cont.resume(null)
                }

                override fun onError(error: String) {
                    if (cont.isCancelled) return
                    cont.resume(null)
                }
            })
        }

    /**
     * Waits for the status callback, which MapLibre delivers after getStatus returns.
     */
    private suspend fun regionStatus(region: OfflineRegion): RegionStatus = suspendCancellableCoroutine { cont ->
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            // This helper never throws. Success and failure are both carried in RegionStatus.
            override fun onStatus(status: OfflineRegionStatus?) {
                cont.resume(RegionStatus(status, null))
            }
            override fun onError(error: String?) {
                cont.resume(RegionStatus(null, error))
            }
        })
    }

    /**
     * Exactly one field is set, depending on which callback fired.
     */
    private data class RegionStatus(val status: OfflineRegionStatus?, val error: String?)

    /** A region defined by explicit bounds and an arbitrary style JSON. */
    data class BoundedSpec(
        val name: String,
        val styleJson: String,
        val bounds: LatLngBounds,
        val minZoom: Double,
        val maxZoom: Double,
    )

    /**
     * Download a region covering an arbitrary bounded area with a specified style.
     */
    suspend fun downloadBoundedRegion(spec: BoundedSpec): Result<Long> = runCatching {
        /**
         * Same definition as downloadRegion, except the bounds, style and Double zooms come
         * straight from the caller.
         */
        val definition = OfflineTilePyramidRegionDefinition(
            spec.styleJson,
            spec.bounds,
            spec.minZoom,
            spec.maxZoom,
            1f,
        )
        /**
         * Same name metadata format as downloadRegion, so listRegions reads these regions the same
         * way.
         */
        val metadata = JSONObject().put("name", spec.name).toString().toByteArray()
        val region = suspendCancellableCoroutine<OfflineRegion> { cont ->
            manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    if (!cont.isCancelled) cont.resume(region)
                }
                override fun onError(error: String) {
                    if (!cont.isCancelled) cont.resumeWithException(IOException("Offline region creation failed: $error"))
                }
            })
        }
        /**
         * As in downloadRegion, the returned id only means the download has started.
         */
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
        region.id
    }

    companion object {
        /**
         * The name embeds the center to four decimals plus the preset label, for example "49.2800,
         * -123.1200 (Small (~10 km))".
         */
        fun specFor(size: RegionSize, lat: Double, lon: Double) = RegionSpec(
            name = "%.4f, %.4f (%s)".format(lat, lon, size.label),
            centerLat = lat,
            centerLon = lon,
            halfSpanLat = size.halfSpanLat,
            halfSpanLon = size.halfSpanLon,
            minZoom = size.minZoom,
            maxZoom = size.maxZoom,
        )

        // Minimal inline style JSON for ESRI World Imagery. MapLibre accepts a
        // style source with raster tiles.
        const val EsriStyleJson = """
        {
          "version": 8,
          "name": "Who's Claim Satellite",
          "sources": {
            "esri-satellite": {
              "type": "raster",
              "tiles": [
                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
              ],
              "tileSize": 256,
              "maxzoom": 19,
              "attribution": "Imagery (C) Esri, Maxar, Earthstar Geographics and the GIS User Community"
            },
            "esri-labels": {
              "type": "raster",
              "tiles": [
                "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/{z}/{y}/{x}"
              ],
              "tileSize": 256,
              "maxzoom": 19
            }
          },
          "layers": [
            { "id": "satellite", "type": "raster", "source": "esri-satellite" },
            {
              "id": "labels",
              "type": "raster",
              "source": "esri-labels",
              "paint": { "raster-opacity": 0.9 }
            }
          ]
        }
    """
    }
}
