package com.valbelia.whosclaimbc.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayers
import com.valbelia.whosclaimbc.data.arcgis.PlacerClaimService
import com.valbelia.whosclaimbc.data.arcgis.WfsTenureService
import com.valbelia.whosclaimbc.data.db.AppDatabase
import com.valbelia.whosclaimbc.data.db.ClaimEntity
import com.valbelia.whosclaimbc.data.db.HistoricalClaimEntity
import com.valbelia.whosclaimbc.data.db.LeaseEntity
import com.valbelia.whosclaimbc.data.db.MapFeatureEntity
import com.valbelia.whosclaimbc.data.geo.ClaimGeometry
import com.valbelia.whosclaimbc.data.geo.FeatureLinks
import com.valbelia.whosclaimbc.data.geo.FeatureProperties
import com.valbelia.whosclaimbc.data.model.FeatureHit
import com.valbelia.whosclaimbc.data.model.HistoricalClaim
import com.valbelia.whosclaimbc.data.model.MapFeature
import com.valbelia.whosclaimbc.data.model.MineralLease
import com.valbelia.whosclaimbc.data.model.PlacerClaim
import com.valbelia.whosclaimbc.data.panning.StarterCacheLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.hypot

/** Holds the claim sync state: last sync time and the layer metadata. */
internal val Context.dataStore by preferencesDataStore(name = "claim_repository")

class ClaimRepository(
    private val db: AppDatabase,
    private val service: PlacerClaimService,
    private val wfsService: WfsTenureService,
    private val context: Context
) {
    companion object {
        /**
         * These key names are the stored identities. Renaming one abandons any value already saved
         * under it.
         */
        internal val KEY_LAST_SYNC = longPreferencesKey("claims_last_sync")
        internal val KEY_LAYER_METADATA = stringPreferencesKey("claims_layer_metadata")
        internal val KEY_METADATA_SYNC = longPreferencesKey("claims_metadata_sync")

        // Map-feature layers that are only synced by map extent; the full sync in
        // syncMapFeatures reports their cached count instead of fetching them.
        val REGION_LIMITED_LAYERS = setOf("placer-grid", "tantalis-parcels", "tantalis-tenures")

        // Distance in degrees within which a tap hits a point feature.
        const val POINT_HIT_RADIUS_DEG = 0.005
    }

    private val dao = db.claimDao()
    private val histDao = db.historicalClaimDao()
    private val leaseDao = db.leaseDao()
    private val featureDao = db.mapFeatureDao()

    suspend fun findClaimsAt(lat: Double, lon: Double): List<PlacerClaim> =
        findAt({ dao.findByPoint(lon, lat) }, lat, lon, { it.geometryGeoJson }) { it.toModel() }

    suspend fun allClaims(): List<PlacerClaim> =
        withContext(Dispatchers.IO) { dao.all() }.map { it.toModel() }

    suspend fun cachedClaimCount(): Int =
        withContext(Dispatchers.IO) { dao.count() }

    suspend fun findHistoricalClaimsAt(lat: Double, lon: Double): List<HistoricalClaim> =
        findAt({ histDao.findByPoint(lon, lat) }, lat, lon, { it.geometryGeoJson }) { it.toModel() }

    suspend fun visibleHistoricalClaims(): List<HistoricalClaim> = withContext(Dispatchers.IO) {
        // A tenure that is also a current claim is hidden from the historical list, so the same
        // ground is not drawn twice.
        val currentIds = dao.all().map { it.tenureNumberId }.toHashSet()
        histDao.all()
            .filter { it.tenureNumberId !in currentIds }
            .map { it.toModel() }
    }

    suspend fun cachedHistoricalClaimCount(): Int =
        withContext(Dispatchers.IO) { histDao.count() }

    /**
     * This must use the same filter as visibleHistoricalClaims, or the reported count will
     * disagree with what is drawn.
     */
    suspend fun cachedVisibleHistoricalCount(): Int = withContext(Dispatchers.IO) {
        val currentIds = dao.all().map { it.tenureNumberId }.toHashSet()
        histDao.all().count { it.tenureNumberId !in currentIds }
    }

    suspend fun allLeases(): List<MineralLease> =
        withContext(Dispatchers.IO) { leaseDao.all() }.map { it.toModel() }

    suspend fun findLeasesAt(lat: Double, lon: Double): List<MineralLease> =
        findAt({ leaseDao.findByPoint(lon, lat) }, lat, lon, { it.geometryGeoJson }) { it.toModel() }

    suspend fun cachedLeaseCount(): Int =
        withContext(Dispatchers.IO) { leaseDao.count() }

    /**
     * Runs a bbox (SQL) + exact [ClaimGeometry] hit-test pipeline for one layer of
     * findings (current claims, historicals, or leases). The geometry check trims the
     * tappable area from a square to the true shape so taps that merely fall inside a
     * neighbour's bbox don't match.
     */
    private suspend fun <E, M : Any> findAt(
        findByPoint: () -> List<E>,
        lat: Double,
        lon: Double,
        geometry: (E) -> String,
        toModel: (E) -> M
    ): List<M> {
        val candidates = withContext(Dispatchers.IO) { findAtCandidates(findByPoint) }
        if (candidates.isEmpty()) return emptyList()
        return candidates.mapNotNull { entity ->
            val g = ClaimGeometry.parse(geometry(entity)) ?: return@mapNotNull null
            if (ClaimGeometry.contains(g, lon, lat)) toModel(entity) else null
        }
    }

    // --- UTILITY LAYER: generic lookups for the unified tap-identify ------------------

    suspend fun mapFeatures(layerKey: String): List<MapFeature> =
        withContext(Dispatchers.IO) { featureDao.byLayer(layerKey) }.map { it.toModel() }

    /**
     * Finds map-feature candidates under a tap: features whose bbox contains the point,
     * plus point features within [POINT_HIT_RADIUS_DEG]. Callers filter the result by
     * layer and run the exact hit-test.
     */
    suspend fun mapFeaturesAt(lat: Double, lon: Double): List<MapFeature> = withContext(Dispatchers.IO) {
        // Point features are looked up by proximity; the bbox query covers the rest.
        val polygons = featureDao.findByPoint(lon, lat)
        val points = featureDao.findPointsNear(lon, lat, POINT_HIT_RADIUS_DEG)
        (polygons + points).map { it.toModel() }
    }

    suspend fun cachedMapFeatureCount(layerKey: String): Int =
        withContext(Dispatchers.IO) { featureDao.countByLayer(layerKey) }

    /**
     * Syncs every catalog map-feature layer. Region-limited layers (see
     * [REGION_LIMITED_LAYERS]) are not fetched; their cached count is reported instead.
     * Returns per-layer counts (-1 = fetch failed, preserving prior cache).
     */
    suspend fun syncMapFeatures(): Map<String, Int> {
        val results = mutableMapOf<String, Int>()
        for (layer in MapFeatureLayers.ALL) {
            // Reported counts for these layers reflect the last extent sync, not a full fetch.
            if (layer.key in REGION_LIMITED_LAYERS) {
                // Leave the existing cache untouched. Just report what's there.
                results[layer.key] = cachedMapFeatureCount(layer.key)
                continue
            }
            service.fetchMapFeatures(layer).fold(
                onSuccess = { list ->
                    val entities = list.map { MapFeatureEntity.fromModel(it) }
                    withContext(Dispatchers.IO) {
                        // A layer is cleared only after its own fetch succeeds. One layer failing
                        // leaves its previous rows in place and does not stop the other layers.
                        featureDao.clearLayer(layer.key)
                        featureDao.upsertAll(entities)
                    }
                    results[layer.key] = entities.size
                },
                onFailure = {
                    Log.e("ClaimRepository", "syncMapFeatures: ${layer.key} failed", it)
                    results[layer.key] = -1
                }
            )
        }
        return results
    }

    /**
     * Fetches the placer grid within the given extent, replacing its cached features.
     */
    suspend fun syncPlacerGrid(
        west: Double, south: Double, east: Double, north: Double
    ): Int = syncMapFeaturesByExtent("placer-grid", west, south, east, north)

    /**
     * Fetches [layerKey] restricted to the given extent and replaces any previously
     * cached features for this layer. Returns the feature count, or -1 for an unknown
     * layer or a failed fetch.
     */
    suspend fun syncMapFeaturesByExtent(
        layerKey: String, west: Double, south: Double, east: Double, north: Double
    ): Int {
        // An unknown key returns -1, the same value as a failed fetch.
        val layer = MapFeatureLayers.byKey(layerKey) ?: return -1
        return service.fetchMapFeaturesByExtent(layer, west, south, east, north).fold(
            onSuccess = { list ->
                val entities = list.map { MapFeatureEntity.fromModel(it) }
                withContext(Dispatchers.IO) {
                    // The whole layer is replaced, not merged, so features outside the new extent
                    // disappear from the cache.
                    featureDao.clearLayer(layer.key)
                    featureDao.upsertAll(entities)
                }
                entities.size
            },
            onFailure = {
                Log.e("ClaimRepository", "syncMapFeaturesByExtent($layerKey): fetch failed", it)
                -1
            }
        )
    }

    /**
     * Collects every feature under a tap as [FeatureHit]s: claims, lapsed claims and leases
     * first, then the visible reference layers in catalog order. Visibility and toggle gating
     * is the caller's job (the caller passes the resolved layer states); this method queries
     * the cache and runs the hit-test.
     */
    suspend fun identifyAt(
        lat: Double, lon: Double,
        showClaims: Boolean,
        showHistorical: Boolean,
        showLeases: Boolean,
        visibleReference: Set<String>
    ): List<FeatureHit> {
        val hits = mutableListOf<FeatureHit>()

        // Hits are added in a fixed order: current claims, lapsed claims, leases, then reference
        // layers. A tenure link is attached only when an id exists.
        if (showClaims) for (c in findClaimsAt(lat, lon)) hits += FeatureHit(
            "Placer claim", c.displayId, claimProperties(c), "#FFC93C",
            c.tenureNumberId?.let { FeatureLinks.tenureDetail(it) }
        )
        if (showHistorical) for (c in findHistoricalClaimsAt(lat, lon)) hits += FeatureHit(
            "Lapsed claim", c.tenureNumberId.toString(), historicalProperties(c), "#4A90D9",
            FeatureLinks.tenureDetail(c.tenureNumberId)
        )
        if (showLeases) for (l in findLeasesAt(lat, lon)) hits += FeatureHit(
            "Mining lease", l.displayId, leaseProperties(l), "#8E24AA",
            l.tenureNumberId?.let { FeatureLinks.tenureDetail(it) }
        )

        for (layer in MapFeatureLayers.ALL) {
            if (layer.key !in visibleReference) continue
            // Candidates are requeried for each visible layer and filtered down to that layer, so
            // hits come out in catalog order.
            for (f in mapFeaturesAt(lat, lon)) {
                if (f.layerKey != layer.key || !featureContains(f, lon, lat)) continue
                // Reserves link to their site page; everything else links its own url.
                val url = if (layer.key == "reserves") siteNumberId(f)?.let { FeatureLinks.siteDetail(it) }
                          else FeatureProperties.url(f.propertiesJson)
                hits += FeatureHit(
                    layer.displayName, f.name, FeatureProperties.pairs(f.propertiesJson), layer.colorHex, url
                )
            }
        }
        return hits
    }

    /**
     * A missing or non-numeric SITE_NUMBER_ID yields null, which leaves a reserve without a link.
     */
    private fun siteNumberId(f: MapFeature): Long? =
        runCatching { JSONObject(f.propertiesJson).getLong("SITE_NUMBER_ID") }.getOrNull()

    private suspend fun featureContains(f: MapFeature, lon: Double, lat: Double): Boolean {
        if (f.isPoint) {
            // Point features match by distance to their bbox centre; other geometries go
            // through exact containment below.
            val cx = (f.bboxMinLon + f.bboxMaxLon) / 2.0
            val cy = (f.bboxMinLat + f.bboxMaxLat) / 2.0
            // The comparison is strict and treats a degree of longitude and a degree of latitude
            // as equal. A tap 0.003 east and 0.004 north of the centre gives hypot = 0.005, which
            // is not below 0.005, so it misses.
            return hypot(cx - lon, cy - lat) < POINT_HIT_RADIUS_DEG
        }
        val g = ClaimGeometry.parse(f.geometryGeoJson) ?: return false
        return ClaimGeometry.contains(g, lon, lat)
    }

    /**
     * Any value that renders empty is dropped, so fields with no data get no row.
     */
    private fun claimProperties(c: PlacerClaim): List<Pair<String, String>> = listOf(
        "Tenure #" to (c.tenureNumberId?.toString() ?: ""),
        "Type" to (c.tenureTypeDescription ?: ""),
        "Subtype" to (c.tenureSubTypeDescription ?: ""),
        "Title" to (c.titleTypeDescription ?: ""),
        "Issued" to FeatureProperties.date(c.issueDate),
        "Good to" to FeatureProperties.date(c.goodToDate),
        "Area (ha)" to FeatureProperties.num(c.areaInHectares),
        "Protected" to (c.protectedInd ?: ""),
        "Owner" to (c.ownerName ?: ""),
        "Ownership" to FeatureProperties.num(c.percentOwnership),
        "Owners" to FeatureProperties.num(c.numberOfOwners),
        "Terminated" to (c.terminationTypeDescription ?: "")
    ).filter { it.second.isNotEmpty() }

    private fun historicalProperties(c: HistoricalClaim): List<Pair<String, String>> = listOf(
        "Tenure #" to c.tenureNumberId.toString(),
        "Area (ha)" to FeatureProperties.num(c.areaInHectares)
    ).filter { it.second.isNotEmpty() }

    private fun leaseProperties(l: MineralLease): List<Pair<String, String>> = listOf(
        "Tenure #" to (l.tenureNumberId?.toString() ?: ""),
        "Issued" to FeatureProperties.date(l.issueDate),
        "Good to" to FeatureProperties.date(l.goodToDate),
        "Area (ha)" to FeatureProperties.num(l.areaInHectares),
        "Owner" to (l.ownerName ?: "")
    ).filter { it.second.isNotEmpty() }

    data class SyncSummary(
        val currentCount: Int,
        val historicalCount: Int,
        val historicalSynced: Boolean,
        val leaseCount: Int,
        val leaseSynced: Boolean
    )

    /**
     * Seeds the claim, historical and lease tables from [loader] when they're empty.
     * Returns the number seeded, or 0 if seeding fails.
     */
    suspend fun seedStarterCache(loader: StarterCacheLoader): Int = try {
        loader.seedIfEmpty(dao, histDao, leaseDao)
    } catch (_: Throwable) {
        0 // best-effort: a failed seed reports 0
    }

    /**
     * A failure fetching current claims fails the whole sync before any table is touched.
     * Historical and lease failures are soft: their tables keep the prior rows, their synced flag
     * stays false and their count stays 0.
     */
    suspend fun syncClaims(onPage: ((Int, Int) -> Unit)? = null): Result<SyncSummary> = try {
        val current = wfsService.fetchCurrentPlacerClaims(onPage).getOrThrow()
        // Models that ClaimEntity.fromModel rejects are dropped, so currentCount can be lower than
        // the number fetched.
        val currentEntities = current.mapNotNull { ClaimEntity.fromModel(it) }
        withContext(Dispatchers.IO) {
            // The table is cleared only after a successful fetch, so a failed fetch never empties
            // the cache.
            dao.clear()
            dao.upsertAll(currentEntities)
        }

        var histCount = 0
        var histSynced = false

        service.fetchHistoricalPlacerClaims().onSuccess { historical ->
            val deduped = HistoricalClaim.dedupeLatest(historical)
            val entities = deduped.map { HistoricalClaimEntity.fromModel(it) }
            withContext(Dispatchers.IO) {
                histDao.clear()
                histDao.upsertAll(entities)
            }
            histCount = entities.size
            histSynced = true
        }

        var leaseCount = 0
        var leaseSynced = false

        wfsService.fetchCurrentMineralLeases().onSuccess { leases ->
            val entities = leases.mapNotNull { LeaseEntity.fromModel(it) }
            withContext(Dispatchers.IO) {
                leaseDao.clear()
                leaseDao.upsertAll(entities)
            }
            leaseCount = entities.size
            leaseSynced = true
        }

        // The sync time is recorded whenever current claims were replaced, even if the historical
        // or lease refresh failed.
        context.dataStore.edit { prefs -> prefs.setLastSync() }

        Result.success(
            SyncSummary(
                currentCount = currentEntities.size,
                historicalCount = histCount,
                historicalSynced = histSynced,
                leaseCount = leaseCount,
                leaseSynced = leaseSynced
            )
        )
    } catch (t: Throwable) {
        Result.failure(t)
    }

    suspend fun syncLayerMetadata(): Result<JSONObject> = try {
        // A failed fetch leaves the previously stored metadata and its timestamp unchanged.
        val metadata = service.fetchLayerMetadata().getOrThrow()
        context.dataStore.edit { prefs -> prefs.setLayerMetadata(metadata) }
        Result.success(metadata)
    } catch (t: Throwable) {
        Result.failure(t)
    }

    suspend fun lastSyncTime(): Long? {
        // Null until the first sync that completes the current-claims step.
        return context.dataStore.data.first()[KEY_LAST_SYNC]
    }

    suspend fun cachedLayerMetadata(): JSONObject? {
        val json = context.dataStore.data.first()[KEY_LAYER_METADATA] ?: return null
        // A stored string that no longer parses is treated the same as never having synced.
        return try { JSONObject(json) } catch (_: Exception) { null }
    }
}
