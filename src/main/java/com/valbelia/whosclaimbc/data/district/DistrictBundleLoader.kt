package com.valbelia.whosclaimbc.data.district

import android.content.Context
import android.content.SharedPreferences
import com.valbelia.whosclaimbc.data.arcgis.GeoJsonParser
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayer
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayers
import com.valbelia.whosclaimbc.data.arcgis.WfsTenureService
import com.valbelia.whosclaimbc.data.db.AppDatabase
import com.valbelia.whosclaimbc.data.db.ClaimEntity
import com.valbelia.whosclaimbc.data.db.HistoricalClaimEntity
import com.valbelia.whosclaimbc.data.db.LeaseEntity
import com.valbelia.whosclaimbc.data.db.MapFeatureEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.util.zip.GZIPInputStream

/**
 * Streaming downloader + GeoJSON loader for the archive's per-district
 * bundles.
 *
 * # What it does
 *
 * 1. Downloads `[DISTRICT_BASE_URL]/{ABBR}.geojson.gz` to a temp file.
 * 2. gunzips into another temp file.
 * 3. Parses GeoJSON feature by feature via [GeoJsonParser.forEachFeatureIn].
 * 4. Routes features into the right Room table by their `__layer` tag
 *    (claims → ClaimEntity, leases → LeaseEntity, lapsed → HistoricalClaimEntity;
 *    known map layers → MapFeatureEntity keyed by __layer).
 * 5. Deletes the temp directory when done.
 *
 * # File layout
 *
 * Temp (during load only):
 *   `cacheDir/district-{ABBR}/`
 *     ├── layers.geojson      (downloaded, decompressed in place)
 *     └── grid.geojson        (optional placer grid)
 *
 * Kept on disk after success:
 *   `externalFilesDir/districts/{ABBR}/`
 *     ├── {ABBR}.geojson
 *     ├── {ABBR}_grid.geojson
 *     └── manifest.txt
 *
 * Temp is removed when [loadDistrict] returns (success or failure).
 */
class DistrictBundleLoader(
    private val context: Context,
    private val db: AppDatabase,
    private val httpClient: OkHttpClient,
    private val districtStore: DistrictStore,
) {

    /** Progress update for the UI's progress bar. */
    data class Progress(
        val phase: Phase,
        val fraction: Float?,           // null when indeterminate
        val detail: String = "",
    ) {
        /**
         * DOWNLOAD, DECOMPRESS and PARSE can each be reported twice, once for the main bundle and
         * again for the placer grid, before DONE.
         */
        enum class Phase { DOWNLOAD, DECOMPRESS, PARSE, LOAD, DONE }
    }

    /** What [loadDistrict] returns. */
    data class LoadResult(
        val district: String,
        val claims: Int = 0,
        val leases: Int = 0,
        val lapsed: Int = 0,
        val mapFeatures: Map<String, Int> = emptyMap(),  // per overlay layer
        val gridCells: Int = 0,
        val totalBytes: Long = 0,
        /** Tenure rows skipped because the watermark says we already
         *  have data at least this fresh. */
        val skippedUnchanged: Int = 0,
        /** External directory the geojson copies landed in. Null if
         *  external storage wasn't available or the copy failed. */
        val externalDir: File? = null,
    ) {
        /**
         * For example, 10 claims, 5 leases, 2 lapsed, 100 grid cells and overlay counts {a=3, b=4}
         * give 124.
         */
        val totalFeatures: Int
            get() = claims + leases + lapsed + gridCells + mapFeatures.values.sum()
    }

    /**
     * Download + parse + load a single district. Re-calling with the
     * same district ABBR re-downloads and re-loads.
     *
     * @param compressed true → fetch `.geojson.gz` (smaller download,
     *                          requires gunzip). false → fetch `.geojson`
     *                          directly (larger download, no decompress).
     *                          Default: compressed.
     * @param onProgress optional callback fired on the IO thread.
     *
     * @return summary stats. Throws on I/O failure of the main bundle.
     */
    suspend fun loadDistrict(
        abbr: String,
        compressed: Boolean = true,
        onProgress: ((Progress) -> Unit)? = null,
    ): LoadResult = withContext(Dispatchers.IO) {
        // The flag applies to both the bundle and the grid URL. With compressed = false both are
        // fetched as plain .geojson and no gunzip runs.
        val ext = if (compressed) ".gz" else ""
        val bundleUrl = "${DISTRICT_BASE_URL}/${abbr}.geojson$ext"
        val gridUrl = "${DISTRICT_BASE_URL}/${abbr}_grid.geojson$ext"

        // Per-district temp directory.
        val tmpDir = File(context.cacheDir, "district-$abbr").apply { mkdirs() }
        // Fixed names inside a per-district directory; a repeat call for the same abbr overwrites
        // them.
        val plainFile = File(tmpDir, "layers.geojson")
        val gridFile = File(tmpDir, "grid.geojson")

        try {
            // 1. Download.
            onProgress?.invoke(
                Progress(Progress.Phase.DOWNLOAD, 0f, abbr)
            )
            // Throws on network or HTTP failure. Nothing has been written to Room yet at this
            // point.
            download(bundleUrl, plainFile, onProgress)
            // 2. Decompress in place when the bundle is gzipped.
            onProgress?.invoke(Progress(Progress.Phase.DECOMPRESS, 0f, abbr))
            if (plainFile.name.endsWith(".gz") || compressed) {
                val streamFile = File(tmpDir, "layers.raw.geojson")
                // The decompressed output is renamed over the downloaded .gz, so later steps read
                // plain GeoJSON under the plainFile name.
                gunzipFile(plainFile, streamFile, onProgress)
                // Promote to plainFile for the parse step.
                streamFile.renameTo(plainFile)
            }
            // 3. Parse + load in batches straight into Room.
            onProgress?.invoke(Progress(Progress.Phase.PARSE, 0.3f, "claims/leases/lapsed"))
            // The watermark is read before loading and written only after the tenure pass returns.
            // If that pass throws, the stored value is not advanced and the next call retries the
            // same rows.
            val watermark = readWatermark(abbr)
            val isIncremental = watermark > 0L
            val tenure = loadTenureFeaturesInBatches(plainFile, watermark, isIncremental)
            // Persist the new watermark = max feature date observed, capped at now, since good-to
            // dates lie ahead. Next refresh skips rows not newer than this.
            writeWatermark(abbr, minOf(tenure.maxDate, System.currentTimeMillis()))
            onProgress?.invoke(Progress(Progress.Phase.PARSE, 0.6f, "map layers"))
            // Second full read of the same file for overlay rows. The temp file must still exist
            // at this point.
            val mapFeatures = loadAllMapFeaturesInBatches(plainFile)

            // 4. Optional grid. A failed download or decompress just
            //    leaves the grid out.
            var gridCount = 0
            // Any exception from the grid download or gunzip is swallowed here. gridCount then
            // stays 0 and the main load still succeeds.
            val gridLoaded = runCatching {
                onProgress?.invoke(Progress(Progress.Phase.DOWNLOAD, 0f, "placer grid"))
                download(gridUrl, gridFile, onProgress)
                if (compressed) {
                    val streamFile = File(tmpDir, "grid.raw.geojson")
                    gunzipFile(gridFile, streamFile, onProgress)
                    streamFile.renameTo(gridFile)
                }
                true
            }.getOrDefault(false)
            if (gridLoaded) {
                onProgress?.invoke(Progress(Progress.Phase.PARSE, 0.85f, "placer grid"))
                // If no layer is registered under "placer-grid", the grid file is downloaded but
                // nothing is loaded and gridCount stays 0.
                val layerSpec = MapFeatureLayers.byKey("placer-grid")
                if (layerSpec != null) {
                    gridCount = loadMapFeaturesInBatches(gridFile, layerSpec)
                }
            } else {
                // A partial or still-compressed grid is neither copied out nor listed.
                gridFile.delete()
            }

            onProgress?.invoke(Progress(Progress.Phase.DONE, 1f, abbr))

            // Copy the bundles to external storage with a manifest that
            // records when they were written. A failure here is ignored.
            val externalDir = runCatching {
                // Must run before the finally block deletes tmpDir, since it copies straight out
                // of the temp files. Any exception leaves externalDir null and does not fail the
                // load.
                persistBundlesToExternal(abbr, plainFile, gridFile)
            }.getOrNull()

            // plainFile.length() is read here, before the finally block removes the file. With
            // compressed bundles it is the decompressed size, not the download size.
            LoadResult(
                district = abbr,
                claims = tenure.claims,
                leases = tenure.leases,
                lapsed = tenure.lapsed,
                skippedUnchanged = tenure.skipped,
                mapFeatures = mapFeatures,
                gridCells = gridCount,
                externalDir = externalDir,
                // Bundle size is the decompressed geojson on disk.
                totalBytes = plainFile.length(),
            )
        } finally {
            // Always discard temp files.
            runCatching { tmpDir.deleteRecursively() }
        }
    }

    // ── External-storage persistence ─────────────────────────────────

    /**
     * Copy the parsed bundles out of cache into a user-visible
     * `Android/data/<package>/files/districts/{ABBR}/` directory.
     *
     * Files are stored as the **decompressed** geojson (not .gz). A
     * `manifest.txt` next to them records the file list + write timestamp.
     *
     * Returns null if external storage isn't available right now or no
     * file was copied.
     */
    private fun persistBundlesToExternal(
        abbr: String,
        layersFile: File,
        gridFile: File,
    ): File? {
        // getExternalFilesDir returns null when external storage is unavailable, which ends the
        // copy with no files written.
        val base = context.getExternalFilesDir(null) ?: return null
        val out = File(base, "districts/$abbr").apply { mkdirs() }
        var written = 0
        if (layersFile.exists()) {
            // overwrite = true so a re-download replaces the copies from an earlier run.
            layersFile.copyTo(File(out, "$abbr.geojson"), overwrite = true)
            written++
        }
        if (gridFile.exists()) {
            gridFile.copyTo(File(out, "${abbr}_grid.geojson"), overwrite = true)
            written++
        }
        // With no files copied, no manifest is written and the caller gets null.
        if (written == 0) return null
        // Minute precision in the default time zone. parseManifestDate parses with the same
        // pattern, so the two must change together.
        val manifestTs = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            .format(java.util.Date())
        val manifestFiles = buildString {
            if (layersFile.exists()) {
                append("$abbr.geojson\n")
            }
            if (gridFile.exists()) {
                append("${abbr}_grid.geojson\n")
            }
        }
        File(out, "manifest.txt").writeText(
            "Who's Claim (BC) — district bundle\n" +
                "district: $abbr\n" +
                "files:\n$manifestFiles" +
                "written: $manifestTs\n"
        )
        return out
    }

    // ── Internals ────────────────────────────────────────────────────

    /** Stream a URL into [dest]. Reports byte-level download progress. */
    private fun download(
        url: String,
        dest: File,
        onProgress: ((Progress) -> Unit)?,
    ) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "whos-claim-bc")
            .build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Non-2xx responses abort here. For the main bundle this propagates out of
                // loadDistrict after the temp directory is removed.
                throw java.io.IOException("HTTP ${resp.code} for $url")
            }
            val body = resp.body!!
            val contentLength = body.contentLength()
            val input = body.byteStream()
            dest.outputStream().use { output ->
                val buf = ByteArray(8192)
                var read: Int
                var total = 0L
                while (input.read(buf).also { read = it } > 0) {
                    output.write(buf, 0, read)
                    total += read
                    // OkHttp reports -1 when the length is unknown. No fractional updates are sent
                    // then, but the bytes are still written.
                    if (contentLength > 0 && onProgress != null) {
                        onProgress(
                            Progress(
                                Progress.Phase.DOWNLOAD,
                                (total.toFloat() / contentLength).coerceIn(0f, 1f),
                                detail = url.substringAfterLast('/'),
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * gunzip [src] → [dst]. Updates `DECOMPRESS` progress.
     */
    private fun gunzipFile(
        src: File,
        dst: File,
        onProgress: ((Progress) -> Unit)?,
    ) {
        val totalSize = gzipOriginalSize(src)
        src.inputStream().use { rawInput ->
            GZIPInputStream(rawInput).use { gz ->
                dst.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var read: Int
                    var total = 0L
                    while (gz.read(buf).also { read = it } > 0) {
                        output.write(buf, 0, read)
                        total += read
                        // A size of 0 or -1 from gzipOriginalSize sends no per-chunk updates,
                        // avoiding a divide by zero. The fraction is clamped because a wrapped
                        // ISIZE can be smaller than the bytes actually produced.
                        if (totalSize > 0 && onProgress != null) {
                            onProgress(
                                Progress(
                                    Progress.Phase.DECOMPRESS,
                                    (total.toFloat() / totalSize).coerceIn(0f, 1f),
                                    detail = src.name,
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Read the GZIP footer's uncompressed size (last 4 bytes, ISIZE field).
     * Returns -1 if the file is too short or ends before 8 footer bytes
     * could be read.
     *
     * The ISIZE field is a little-endian 32-bit integer storing
     *   `(uncompressed_size) mod 2^32`
     * — files >4 GiB wrap around.
     */
    private fun gzipOriginalSize(file: File): Long {
        // A file under 8 bytes cannot hold the CRC32 + ISIZE footer. The -1 result switches off
        // fractional DECOMPRESS progress in gunzipFile.
        if (file.length() < 8) return -1
        file.inputStream().use { input ->
            // Skip to the last 8 bytes (CRC32 + ISIZE).
            val buf = ByteArray(8)
            val skipStart = file.length() - 8
            if (skipStart > 0) input.skip(skipStart)
            var read = 0
            while (read < 8) {
                val n = input.read(buf, read, 8 - read)
                if (n < 0) break
                read += n
            }
            if (read < 8) return -1
            // Little-endian ISIZE at offset 4..8.
            return (buf[4].toLong() and 0xff) or
                ((buf[5].toLong() and 0xff) shl 8) or
                ((buf[6].toLong() and 0xff) shl 16) or
                ((buf[7].toLong() and 0xff) shl 24)
        }
    }

    /**
     * Result of one in-place tenure-layer scan: how many rows of each
     * type were loaded, how many were skipped because their date is
     * not newer than the per-district watermark, and the maximum date
     * observed (used to update the watermark after the load).
     */
    private data class TenureCounts(
        val claims: Int,
        val leases: Int,
        val lapsed: Int,
        val skipped: Int = 0,
        val maxDate: Long = 0L,
    )

    /**
     * Single-pass scan of the bundle file. Tenure rows (lease + claim
     * + lapsed) are loaded in INSERT-REPLACE batches — when
     * [watermarkActive], any row whose date is not after
     * [sinceDateExclusive] is skipped.
     * Map-overlay rows are skipped in this pass and handled by
     * [loadAllMapFeaturesInBatches].
     */
    private fun loadTenureFeaturesInBatches(
        file: File,
        sinceDateExclusive: Long,
        watermarkActive: Boolean,
    ): TenureCounts {
        var claimCount = 0
        var leaseCount = 0
        var lapsedCount = 0
        var skippedCount = 0
        /**
         * Starting from the stored watermark means the value written back can never fall below it.
         * With a watermark of 1000 and every row skipped, 1000 is returned unchanged.
         */
        var maxDate = sinceDateExclusive

        /**
         * One buffer per tenure type, each written to its own DAO once it reaches BATCH_SIZE rows.
         */
        val claimBatch = ArrayList<ClaimEntity>(BATCH_SIZE)
        val leaseBatch = ArrayList<LeaseEntity>(BATCH_SIZE)
        val lapsedBatch = ArrayList<HistoricalClaimEntity>(BATCH_SIZE)

        GeoJsonParser.forEachFeatureIn(file) { feature ->
            val props = feature.optJSONObject("properties") ?: return@forEachFeatureIn
            // Runs before featureMaxDate, which only counts date values held as numbers.
            WfsTenureService.normalizeFeatureDates(props)
            // Compute this feature's effective date as the max of any
            // date field present. Used for both the watermark check
            // and the "max seen" tracking.
            val featureDate = featureMaxDate(props)
            // Only active when a watermark above zero was stored. Rows with none of the date
            // fields score 0, so once a watermark exists they are always counted as skipped.
            if (watermarkActive && featureDate <= sinceDateExclusive) {
                skippedCount++
                return@forEachFeatureIn
            }
            // Only rows that pass the watermark check can raise the max, so skipped rows never
            // move the watermark.
            if (featureDate > maxDate) maxDate = featureDate

            when (props.optString("__layer", "")) {
                "claims-placer" -> {
                    val m = GeoJsonParser.parseFeature(feature) ?: return@forEachFeatureIn
                    val e = ClaimEntity.fromModel(m) ?: return@forEachFeatureIn
                    claimBatch.add(e)
                    // Counts grow only after a batch is written, so the returned totals match rows
                    // sent to Room. Rows dropped by parseFeature or fromModel are never counted.
                    if (claimBatch.size >= BATCH_SIZE) {
                        db.claimDao().upsertAll(claimBatch)
                        claimCount += claimBatch.size
                        claimBatch.clear()
                    }
                }
                "leases-mineral" -> {
                    val m = GeoJsonParser.parseLeaseFeature(feature) ?: return@forEachFeatureIn
                    val e = LeaseEntity.fromModel(m) ?: return@forEachFeatureIn
                    leaseBatch.add(e)
                    if (leaseBatch.size >= BATCH_SIZE) {
                        db.leaseDao().upsertAll(leaseBatch)
                        leaseCount += leaseBatch.size
                        leaseBatch.clear()
                    }
                }
                "lapsed-claims" -> {
                    val m = GeoJsonParser.parseHistoricalFeature(feature) ?: return@forEachFeatureIn
                    val e = HistoricalClaimEntity.fromModel(m)
                    lapsedBatch.add(e)
                    if (lapsedBatch.size >= BATCH_SIZE) {
                        db.historicalClaimDao().upsertAll(lapsedBatch)
                        lapsedCount += lapsedBatch.size
                        lapsedBatch.clear()
                    }
                }
                // Map-overlay tags are ignored here; second pass picks
                // them up.
                else -> {}
            }
        }
        /**
         * Flush the partial last batch of each type; with fewer than BATCH_SIZE rows, this is the
         * only write.
         */
        if (claimBatch.isNotEmpty()) {
            db.claimDao().upsertAll(claimBatch)
            claimCount += claimBatch.size
        }
        if (leaseBatch.isNotEmpty()) {
            db.leaseDao().upsertAll(leaseBatch)
            leaseCount += leaseBatch.size
        }
        if (lapsedBatch.isNotEmpty()) {
            db.historicalClaimDao().upsertAll(lapsedBatch)
            lapsedCount += lapsedBatch.size
        }
        return TenureCounts(claimCount, leaseCount, lapsedCount, skippedCount, maxDate)
    }

    /**
     * Max of the [TENURE_DATE_FIELDS] values on a tenure feature's
     * properties — issue, good-to, termination. Rows with none of them
     * present as numbers return 0.
     */
    private fun featureMaxDate(props: JSONObject): Long {
        var latest = 0L
        for (key in TENURE_DATE_FIELDS) {
            // Missing keys, JSON null values and non-numeric values all contribute nothing. A row
            // with none of the fields scores 0.
            if (props.isNull(key) || !props.has(key)) continue
            val v = props.get(key)
            if (v is Number) {
                val ms = v.toLong()
                if (ms > latest) latest = ms
            }
        }
        return latest
    }

    /**
     * One pass:
     *
     *  - Walk the file features.
     *  - Group by `__layer` tag.
     *  - Rows whose tag isn't a known map layer are skipped.
     *  - Map-overlay rows are buffered into per-layer lists and
     *    flushed to Room every [BATCH_SIZE] rows.
     *
     * Returns per-layer counts for the load summary.
     */
    private fun loadAllMapFeaturesInBatches(file: File): Map<String, Int> {
        // Features whose __layer is not a key in MapFeatureLayers.ALL fall through to the lookup
        // miss below, which also excludes the tenure tags.
        val layersByTag = MapFeatureLayers.ALL.associateBy { it.key }
        val buffers = HashMap<String, ArrayList<MapFeatureEntity>>()
        val counts = HashMap<String, Int>()

        GeoJsonParser.forEachFeatureIn(file) { feature ->
            val props = feature.optJSONObject("properties") ?: return@forEachFeatureIn
            val tag = props.optString("__layer", "")
            val layer = layersByTag[tag] ?: return@forEachFeatureIn
            val m = GeoJsonParser.parseMapFeature(feature, layer) ?: return@forEachFeatureIn
            val e = MapFeatureEntity.fromModel(m)
            val buf = buffers.getOrPut(layer.key) { ArrayList(BATCH_SIZE) }
            buf.add(e)
            if (buf.size >= BATCH_SIZE) {
                flushMapFeatures(buffers, counts, layer.key)
            }
        }
        // Flushes the remainder of every layer that buffered at least one row. Layers with no rows
        // never get a counts entry.
        for (key in buffers.keys.toList()) {
            flushMapFeatures(buffers, counts, key)
        }
        return counts
    }

    /** Flush the buffer for [layerKey] into Room + accumulate its count. */
    private fun flushMapFeatures(
        buffers: HashMap<String, ArrayList<MapFeatureEntity>>,
        counts: HashMap<String, Int>,
        layerKey: String,
    ) {
        val buf = buffers[layerKey] ?: return
        // An empty buffer leaves counts untouched, so no zero entries appear in the summary.
        if (buf.isEmpty()) return
        db.mapFeatureDao().upsertAll(buf)
        counts[layerKey] = (counts[layerKey] ?: 0) + buf.size
        buf.clear()
    }

    /**
     * Single-layer in-place load. Used for the placer-grid file.
     */
    private fun loadMapFeaturesInBatches(
        file: File,
        layer: MapFeatureLayer,
    ): Int {
        var count = 0
        val batch = ArrayList<MapFeatureEntity>(BATCH_SIZE)
        GeoJsonParser.forEachFeatureIn(file) { feature ->
            val props = feature.optJSONObject("properties") ?: return@forEachFeatureIn
            val tag = props.optString("__layer", "")
            // Grid rows are kept only when their __layer equals the layer key; rows with any other
            // tag in the grid file are ignored.
            if (tag != layer.key) return@forEachFeatureIn
            val m = GeoJsonParser.parseMapFeature(feature, layer) ?: return@forEachFeatureIn
            batch.add(MapFeatureEntity.fromModel(m))
            if (batch.size >= BATCH_SIZE) {
                db.mapFeatureDao().upsertAll(batch)
                count += batch.size
                batch.clear()
            }
        }
        if (batch.isNotEmpty()) {
            db.mapFeatureDao().upsertAll(batch)
            count += batch.size
        }
        return count
    }

    // ── Watermark store ──────────────────────────────────────────────

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("district-watermarks", Context.MODE_PRIVATE)

    private fun readWatermark(abbr: String): Long = prefs.getLong(watermarkKey(abbr), 0L)

    private fun writeWatermark(abbr: String, maxDate: Long) {
        // Don't wipe a higher watermark from a previous successful run.
        val existing = readWatermark(abbr)
        // Only ever raises the stored value. A run whose max is lower or equal leaves the previous
        // watermark in place.
        if (maxDate > existing) prefs.edit().putLong(watermarkKey(abbr), maxDate).apply()
    }

    /**
     * One SharedPreferences key per district, so watermarks of different districts never interact.
     */
    private fun watermarkKey(abbr: String): String = "watermark_$abbr"

    /**
     * Enumerate the districts whose bundle has been downloaded. Walks
     * `externalFilesDir/districts/{ABBR}/manifest.txt` to recover the
     * download timestamp; sizes are summed over all files in the
     * district directory. Sorted newest first.
     *
     * Names come from [DistrictStore.allDistricts] for a clean label;
     * falls back to the abbr if missing.
     */
    suspend fun listDownloadedDistricts(): List<DownloadedDataset> = withContext(Dispatchers.IO) {
        val base = context.getExternalFilesDir(null) ?: return@withContext emptyList()
        val districtsDir = File(base, "districts")
        if (!districtsDir.isDirectory) return@withContext emptyList()
        // If the district list cannot be loaded, every entry falls back to its abbr as the name.
        val stored = runCatching { districtStore.allDistricts() }.getOrDefault(emptyList())
        val byAbbr = stored.associateBy { it.abbr }
        districtsDir.listFiles { f -> f.isDirectory }?.map { dir ->
            val abbr = dir.name
            val manifest = File(dir, "manifest.txt")
            // A missing manifest, or one with no parsable "written:" line, gives 0, which sorts
            // last.
            val ts = if (manifest.exists()) parseManifestDate(manifest.readText()) else 0L
            // The total includes manifest.txt as well as the geojson copies.
            val size = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            DownloadedDataset(
                abbr = abbr,
                dir = dir,
                name = byAbbr[abbr]?.name ?: abbr,
                dateDownloaded = ts,
                totalBytes = size,
            )
        }?.sortedByDescending { it.dateDownloaded } ?: emptyList()
    }

    /**
     * Fetch the archive manifest for a downloaded dataset and return
     * its `size_bytes`. Callers pass the archive slug explicitly.
     * Returns null on an HTTP error, an unparsable manifest or a
     * missing `size_bytes`.
     */
    suspend fun fetchArchiveSizeBytes(archiveSlug: String): Long? = withContext(Dispatchers.IO) {
        val url = "https://archive.example/app/districts/$archiveSlug/manifest.json"
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val manifest = runCatching { JSONObject(resp.body!!.string()) }.getOrNull() ?: return@withContext null
            // A present but non-numeric size_bytes comes back as -1, not null.
            if (!manifest.has("size_bytes")) null else manifest.optLong("size_bytes", -1L)
        }
    }

    /**
     * Delete a downloaded dataset's on-disk files under
     * `externalFilesDir/districts/{ABBR}`. Rows already loaded into
     * Room are left as they are.
     */
    suspend fun deleteDataset(abbr: String) {
        withContext(Dispatchers.IO) {
            val base = context.getExternalFilesDir(null) ?: return@withContext
            // Only the external copies are removed; the watermark in SharedPreferences is left as
            // well.
            val dir = File(File(base, "districts"), abbr)
            if (dir.exists()) dir.deleteRecursively()
        }
    }

    private fun parseManifestDate(manifest: String): Long {
        val line = manifest.lineSequence()
            .firstOrNull { it.startsWith("written:") }
            ?: return 0L
        val ts = line.removePrefix("written:").trim()
        return runCatching {
            // Must match the pattern used when the manifest is written; a parse failure yields 0.
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).parse(ts)?.time
        }.getOrNull() ?: 0L
    }

    /** A district that has been downloaded for offline use. */
    data class DownloadedDataset(
        val abbr: String,
        val name: String,
        val dateDownloaded: Long,
        val totalBytes: Long,
        val dir: File,
    )

    // ── Constants ────────────────────────────────────────────────────

    companion object {
        /** Batch size for Room inserts. */
        private const val BATCH_SIZE = 500

        /** Archive root the district bundles are downloaded from. */
        const val DISTRICT_BASE_URL = "https://archive.example/datasets"

        /**
         * Property-side date fields whose max we record as the
         * per-district incremental-load watermark. Any of these may be
         * present on a given row; we take the largest value as the
         * row's effective date.
         */
        private val TENURE_DATE_FIELDS = listOf("ISSUE_DATE", "GOOD_TO_DATE", "TERMINATION_DATE")
    }
}
