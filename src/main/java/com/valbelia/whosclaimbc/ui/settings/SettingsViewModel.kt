/*
 * Exposes settings state to the UI as read-only StateFlows and turns UI actions into writes on the
 * app container's preference stores, claim repository, offline-region manager and district loader.
 * Preference values reach the UI through bridge, so setters only write to the store and the new
 * value comes back through the collected flow. Counts, sync time, region and district lists are
 * snapshots loaded in init and reloaded after a sync or deletion. All work runs in viewModelScope,
 * so collectors and the progress poll stop when the view model is cleared.
 */
package com.valbelia.whosclaimbc.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.ClaimDataStatus
import com.valbelia.whosclaimbc.data.district.DistrictBundleLoader
import com.valbelia.whosclaimbc.data.offline.OfflineRegionManager
import com.valbelia.whosclaimbc.settings.AppTheme
import com.valbelia.whosclaimbc.share.MapProvider
import com.valbelia.whosclaimbc.ui.map.SecondLayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Backs the Settings screen: second base layer, claim polygon
 * visibility, data sync + claim counts, and offline-region
 * management. All state here mirrors a data store or repository.
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast assumes the Application is WhosClaimApp; any other Application class throws
     * ClassCastException at construction.
     */
    private val container = (app as WhosClaimApp).container

    /**
     * Holds CONTOURS until the preference flow's first emission arrives, then follows it.
     */
    val secondLayer: StateFlow<SecondLayer> =
        bridge(container.mapPreferences.secondLayer, SecondLayer.CONTOURS)
    val showClaims: StateFlow<Boolean> =
        bridge(container.mapPreferences.showClaims, true)
    // Label text under the polygons — on by default.
    val showLabels: StateFlow<Boolean> =
        bridge(container.mapPreferences.showLabels, true)
    // Historical claims are hidden by default: the toggle turns them on.
    val showHistoricalClaims: StateFlow<Boolean> =
        bridge(container.mapPreferences.showHistoricalClaims, false)
    // Panning areas — on by default, like current claims.
    val showPanningAreas: StateFlow<Boolean> =
        bridge(container.mapPreferences.showPanningAreas, true)
    val showLeases: StateFlow<Boolean> =
        bridge(container.mapPreferences.showLeases, false)

    /**
     * Null until the init coroutine reads the repository.
     */
    private val _lastSyncTime = MutableStateFlow<Long?>(null)
    val lastSyncTime: StateFlow<Long?> = _lastSyncTime.asStateFlow()

    // Three separate counts: current claims, cached historical claims,
    // and cached leases.
    private val _claimCount = MutableStateFlow(0)
    val claimCount: StateFlow<Int> = _claimCount.asStateFlow()
    private val _historicalClaimCount = MutableStateFlow(0)
    val historicalClaimCount: StateFlow<Int> = _historicalClaimCount.asStateFlow()
    private val _leaseCount = MutableStateFlow(0)
    val leaseCount: StateFlow<Int> = _leaseCount.asStateFlow()

    // Whether the synced map dataset is usable, derived from the cache
    // counts plus the last sync time.
    private val _claimDataStatus = MutableStateFlow<ClaimDataStatus?>(null)
    /**
     * Null means not yet computed; it is set only after all three counts and the sync time have
     * been read.
     */
    val claimDataStatus: StateFlow<ClaimDataStatus?> = _claimDataStatus.asStateFlow()

    // Downloaded offline regions; their download status is polled below.
    private val _offlineRegions = MutableStateFlow<List<OfflineRegionManager.RegionInfo>>(emptyList())
    val offlineRegions: StateFlow<List<OfflineRegionManager.RegionInfo>> = _offlineRegions.asStateFlow()

    /**
     * Keyed by region id; holds only regions whose download is unfinished and error-free, and is
     * rebuilt whole on every poll.
     */
    private val _regionProgress =
        MutableStateFlow<Map<Long, OfflineRegionManager.DownloadProgress>>(emptyMap())
    val regionProgress: StateFlow<Map<Long, OfflineRegionManager.DownloadProgress>> =
        _regionProgress.asStateFlow()

    /**
     * True from the start of syncClaims until the repository calls return.
     */
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()
    /**
     * Carries per-page progress during a sync and the final summary or failure text after it;
     * cleared to null when a sync starts.
     */
    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage.asStateFlow()

    // Track recording: point interval and minimum distance, both adjustable.
    val pointIntervalSeconds: StateFlow<Int> =
        bridge(container.trackSettings.pointIntervalSeconds, 5)
    val minDistanceMeters: StateFlow<Float> =
        bridge(container.trackSettings.minDistanceMeters, 10f)

    // Downloaded district datasets. Loader-owned data, not a
    // preferences flow — listed here and refreshed after deletions, like
    // the regions above.
    private val _districtDatasets =
        MutableStateFlow<List<DistrictBundleLoader.DownloadedDataset>>(emptyList())
    val districtDatasets: StateFlow<List<DistrictBundleLoader.DownloadedDataset>> =
        _districtDatasets.asStateFlow()
    /** Abbr of the ONE default district dataset, or null. */
    val defaultDistrictAbbr: StateFlow<String?> =
        bridge(container.appPreferences.defaultDistrictAbbr, null)

    /**
     * Falls back to following the system theme until the stored choice is read.
     */
    val theme: StateFlow<AppTheme> =
        bridge(container.appPreferences.theme, AppTheme.SYSTEM)
    // The chosen external map app for sharing/GPX export.
    val shareProvider: StateFlow<MapProvider> =
        bridge(container.appPreferences.shareProvider, MapProvider.GOOGLE_MAPS)

    /**
     * Four independent coroutines, so the loads may finish in any order; the poll can run before
     * listRegions returns and then sees an empty list until it does.
     */
    init {
        viewModelScope.launch {
            // All four values are read before any is published, so claimDataStatus is computed
            // from the same snapshot as the counts shown.
            val lastSync = container.claimRepository.lastSyncTime()
            val current = container.claimRepository.cachedClaimCount()
            val historical = container.claimRepository.cachedVisibleHistoricalCount()
            val leases = container.claimRepository.cachedLeaseCount()
            _lastSyncTime.value = lastSync
            _claimCount.value = current
            _historicalClaimCount.value = historical
            _leaseCount.value = leases
            _claimDataStatus.value = ClaimDataStatus.from(
                current,
                historical,
                leases,
                lastSync,
            )
        }
        viewModelScope.launch { _offlineRegions.value = container.offlineRegions.listRegions() }
        viewModelScope.launch {
            _districtDatasets.value = container.districtBundleLoader.listDownloadedDistricts()
        }
        // The loop ends only when viewModelScope is cancelled, at which point delay throws
        // CancellationException.
        viewModelScope.launch {
            // Poll download progress every two seconds; regions with a
            // download error are skipped and complete ones are left out.
            while (true) {
                // Reads the current list on each tick, so regions added by refreshRegions or
                // removed by deleteRegion are picked up on the next pass.
                val regions = _offlineRegions.value.filter { it.downloadError == null }
                // Example: region 1 with an error, region 2 complete and region 3 half done give a
                // map holding only 3 and its progress; a null status also leaves a region out.
                _regionProgress.value = buildMap {
                    regions.forEach { region ->
                        container.offlineRegions.status(region.id)
                            ?.takeIf { !it.complete }
                            ?.let { put(region.id, it) }
                    }
                }
                delay(2_000)
            }
        }
    }

    /**
     * Setters return the launched Job and only write to the store; the matching StateFlow changes
     * when the store's flow emits through bridge.
     */
    fun setSecondLayer(layer: SecondLayer) = viewModelScope.launch {
        container.mapPreferences.setSecondLayer(layer)
    }
    fun setShowClaims(show: Boolean) = viewModelScope.launch {
        container.mapPreferences.setShowClaims(show)
    }
    fun setShowLabels(show: Boolean) = viewModelScope.launch {
        container.mapPreferences.setShowLabels(show)
    }
    fun setShowHistoricalClaims(show: Boolean) = viewModelScope.launch {
        container.mapPreferences.setShowHistoricalClaims(show)
    }
    fun setShowPanningAreas(show: Boolean) = viewModelScope.launch {
        container.mapPreferences.setShowPanningAreas(show)
    }
    fun setShowLeases(show: Boolean) = viewModelScope.launch {
        container.mapPreferences.setShowLeases(show)
    }

    /**
     * Sequential steps in one coroutine: claims, then map features, then layer metadata, then the
     * counts are reread whatever the claim result was.
     */
    fun syncClaims() {
        viewModelScope.launch {
            _syncing.value = true
            _syncMessage.value = null
            val result = container.claimRepository.syncClaims { page, features ->
                _syncMessage.value = "Syncing… page $page ($features features so far)"
            }
            // Then the reference map layers.
            val mapLayers = container.claimRepository.syncMapFeatures()
            container.claimRepository.syncLayerMetadata()
            _syncing.value = false
            // Counts are reread from the cache rather than taken from the summary, so they show
            // what is stored even after a failed sync.
            _claimCount.value = container.claimRepository.cachedClaimCount()
            _historicalClaimCount.value = container.claimRepository.cachedVisibleHistoricalCount()
            _leaseCount.value = container.claimRepository.cachedLeaseCount()
            _lastSyncTime.value = container.claimRepository.lastSyncTime()
            _claimDataStatus.value = ClaimDataStatus.from(
                _claimCount.value,
                _historicalClaimCount.value,
                _leaseCount.value,
                _lastSyncTime.value,
            )
            // Example: currentCount 100, historical synced with 20, lease sync failed with 5
            // cached, and mapLayers A to 12 and B to -1 give "Synced 100 claims + 20 lapsed; lease
            // sync failed (5 cached) + reference layers (A 12)."
            _syncMessage.value = result.fold(
                onSuccess = { summary ->
                    val claims = if (summary.historicalSynced) {
                        "Synced ${summary.currentCount} claims + ${summary.historicalCount} lapsed"
                    } else {
                        "Synced ${summary.currentCount} claims; lapsed-claim sync failed " +
                            "(${summary.historicalCount} cached)"
                    }
                    val leases = if (summary.leaseSynced) {
                        " + ${summary.leaseCount} leases"
                    } else {
                        "; lease sync failed (${summary.leaseCount} cached)"
                    }
                    val refLayers = mapLayers.entries
                        .filter { it.value >= 0 }
                        .joinToString(", ") { "${it.key} ${it.value}" }
                    val extras = refLayers
                        .takeIf { it.isNotEmpty() }
                        ?.let { " + reference layers ($it)" }
                        .orEmpty()
                    "$claims$leases$extras."
                },
                onFailure = { err -> "Sync failed: ${err.message}" },
            )
        }
    }

    /**
     * Replaces the whole list; the progress poll uses the new list from its next tick.
     */
    fun refreshRegions() {
        viewModelScope.launch { _offlineRegions.value = container.offlineRegions.listRegions() }
    }

    /**
     * deleteRegion is awaited in this coroutine before refreshRegions launches its reload, so the
     * reload runs after the deletion.
     */
    fun deleteRegion(id: Long) {
        viewModelScope.launch {
            container.offlineRegions.deleteRegion(id)
            refreshRegions()
        }
    }

    fun setPointIntervalSeconds(seconds: Int) = viewModelScope.launch {
        container.trackSettings.setPointIntervalSeconds(seconds)
    }
    fun setMinDistanceMeters(meters: Float) = viewModelScope.launch {
        container.trackSettings.setMinDistanceMeters(meters)
    }

    fun setTheme(theme: AppTheme) = viewModelScope.launch { container.appPreferences.setTheme(theme) }
    fun setShareProvider(provider: MapProvider) = viewModelScope.launch {
        container.appPreferences.setShareProvider(provider)
    }

    fun refreshDistrictDatasets() {
        viewModelScope.launch {
            _districtDatasets.value = container.districtBundleLoader.listDownloadedDistricts()
        }
    }

    /**
     * Order matters: the default is checked after the deletion but before the list reloads, so a
     * default naming the deleted dataset is cleared in the same coroutine.
     */
    fun deleteDistrictDataset(abbr: String) {
        viewModelScope.launch {
            container.districtBundleLoader.deleteDataset(abbr)
            // If the deleted district was the default, clear that too.
            if (container.appPreferences.defaultDistrictAbbr.first() == abbr) {
                // first() takes the currently stored abbr; clearing happens only on an exact
                // match, so deleting another district leaves the default alone.
                container.appPreferences.setDefaultDistrict(null)
            }
            refreshDistrictDatasets()
        }
    }

    // The ONE default district dataset.
    fun setDefaultDistrict(abbr: String?) = viewModelScope.launch {
        // Null clears the default; the new value reaches defaultDistrictAbbr through its bridged
        // flow.
        container.appPreferences.setDefaultDistrict(abbr)
    }

    /**
     * Copies every emission of flow into a MutableStateFlow seeded with initial, so the UI has a
     * value at once and can read .value synchronously; collection lasts as long as viewModelScope.
     * Each property initializer that calls it starts its own collector.
     */
    private fun <T> bridge(flow: kotlinx.coroutines.flow.Flow<T>, initial: T): StateFlow<T> {
        val state = MutableStateFlow(initial)
        viewModelScope.launch { flow.collect { state.value = it } }
        return state.asStateFlow()
    }
}
