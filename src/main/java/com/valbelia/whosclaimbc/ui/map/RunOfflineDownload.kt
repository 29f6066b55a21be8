package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.MutableState

import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.data.offline.OfflineRegionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import org.maplibre.android.geometry.LatLng

/**
 * Starts the offline download for the region around [center] and polls its
 * progress until it completes, fails or stalls, updating the dialog's local
 * state.
 *
 * Polling stops after about 2 hours, or when `completedTiles` hasn't advanced
 * in 30s; in both cases an incomplete download is reported as a failure.
 */
internal suspend fun runOfflineDownload(
    scope: CoroutineScope,
    size: OfflineRegionManager.RegionSize,
    center: LatLng,
    container: AppContainer,
    downloading: MutableState<Boolean>,
    downloadJob: MutableState<Job?>,
    downloadProgress: MutableState<OfflineRegionManager.DownloadProgress>,
    downloadDone: MutableState<Boolean>,
    downloadFailed: MutableState<Boolean>,
) {
    val spec = OfflineRegionManager.specFor(
        size,
        center.latitude,
        center.longitude
    )
    val startResult = container.offlineRegions.downloadRegion(spec)
    if (startResult.isFailure) {
        // Start failed - put the dialog straight back to idle.
        downloading.value = false
        downloadJob.value = null
        return
    }
    val id = startResult.getOrThrow()
    val pollInterval = 1000L
    // 7200 polls at 1000 ms apart is about 2 hours, longer in practice because each status call
    // adds time.
    val maxAttempts = 7200 // ~2 hours
    val staleTimeoutMs = 30_000L
    var lastProgressCount = 0L
    // The stall clock starts here, so a download that never completes a tile also stops after 30s.
    var lastProgressChangeTime = System.currentTimeMillis()
    for (i in 0 until maxAttempts) {
        if (scope.coroutineContext[Job]?.isCancelled == true) break
        val status = container.offlineRegions.status(id)
        // A null status leaves the progress unchanged, but the stall clock keeps running.
        if (status != null) {
            downloadProgress.value = status
            if (status.complete) break
            // Track progress changes to detect stalls
            if (status.completedTiles > lastProgressCount) {
                lastProgressCount = status.completedTiles
                lastProgressChangeTime = System.currentTimeMillis()
            }
        }
        // If no progress in staleTimeoutMs, bail as stall
        if (System.currentTimeMillis() - lastProgressChangeTime > staleTimeoutMs) {
            break
        }
        delay(pollInterval)
    }
    // After cancellation the result flags are left alone, and only downloadJob is cleared.
    if (scope.coroutineContext[Job]?.isCancelled != true) {
        downloading.value = false
        // The result comes from the last stored progress, so a stall or timeout counts as a
        // failure.
        if (downloadProgress.value.complete) {
            downloadDone.value = true
        } else {
            downloadFailed.value = true
        }
    }
    downloadJob.value = null
}
