/*
 * Drives the claim detail screen through a series of phases published on uiState: permission
 * check, GPS fix, an optional data sync, then a lookup of current claims with a fallback to
 * historical ones. start checks location permission and hands off to runLookup, which uses the
 * repository, panning area store and GPS controller from the app container. Each step replaces the
 * state with a copy, so coordinates and accuracy stay while only the phase changes.
 */
package com.valbelia.whosclaimbc.ui.claim

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.WhosClaimApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ClaimDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be WhosClaimApp; any other Application class throws
     * ClassCastException here.
     */
    private val container = (app as WhosClaimApp).container
    private val repo = container.claimRepository
    private val panningStore = container.panningAreaStore
    private val gps = container.gpsController

    private val _uiState = MutableStateFlow(ClaimDetailUiState())
    val uiState: StateFlow<ClaimDetailUiState> = _uiState.asStateFlow()

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            getApplication(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /** Starts the GPS lookup, or asks for location permission if it is missing. */
    fun start() {
        // Without fine location the flow stops at PermissionNeeded and no coroutine is launched.
        if (!hasLocationPermission()) {
            _uiState.value = _uiState.value.copy(
                phase = ClaimDetailPhase.PermissionNeeded
            )
            return
        }
        runLookup()
    }

    /**
     * Goes through start again, so permission is re-checked before every retry.
     */
    fun retry() = start()

    private fun runLookup() {
        // Tied to the ViewModel lifecycle, so clearing the ViewModel cancels a lookup still in
        // progress.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(phase = ClaimDetailPhase.Locating)

            val loc = gps.getSingleFix()
            // A missing fix ends the run with a retryable error, and no claim search happens.
            if (loc == null) {
                _uiState.value = _uiState.value.copy(
                    phase = ClaimDetailPhase.Error(
                        message = "Couldn't get a GPS fix. Move to open sky and retry.",
                        retryable = true
                    )
                )
                return@launch
            }

            val lat = loc.latitude
            val lng = loc.longitude
            // Coordinates and accuracy are stored before the search, so they stay in the state
            // even if the later sync fails.
            _uiState.value = _uiState.value.copy(
                phase = ClaimDetailPhase.LookingUp,
                lat = lat,
                lon = lng,
                accuracyMeters = loc.accuracy
            )

            // Download the data first if any of the offline tables is still empty.
            if (repo.cachedClaimCount() == 0 || repo.cachedHistoricalClaimCount() == 0 ||
                repo.cachedLeaseCount() == 0
            ) {
                _uiState.value = _uiState.value.copy(phase = ClaimDetailPhase.Syncing)
                val sync = repo.syncClaims()
                // A failed sync only aborts when a table was empty; with all tables filled the
                // sync is skipped entirely.
                if (sync.isFailure) {
                    _uiState.value = _uiState.value.copy(
                        phase = ClaimDetailPhase.Error(
                            message = "Couldn't download the placer claim data and " +
                                "there is no offline cache yet. Check your connection and retry.",
                            retryable = true
                        )
                    )
                    return@launch
                }
                _uiState.value = _uiState.value.copy(phase = ClaimDetailPhase.LookingUp)
            }

            val claims = repo.findClaimsAt(lat, lng)
            // Only the first matching panning area is kept, and null means none matched.
            val area = panningStore.findPanningAreasAt(lat, lng).firstOrNull()
            // Current claims take priority, so historical claims are queried only when none are
            // active here.
            if (claims.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    phase = ClaimDetailPhase.Found(claims), panningArea = area
                )
                return@launch
            }

            val history = repo.findHistoricalClaimsAt(lat, lng)
            // An empty history gives NoClaim; otherwise the expired claims are shown as Lapsed.
            _uiState.value = _uiState.value.copy(
                phase = if (history.isEmpty()) ClaimDetailPhase.NoClaim
                        else ClaimDetailPhase.Lapsed(history),
                panningArea = area
            )
        }
    }
}
