package com.valbelia.whosclaimbc.ui.waypoint

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.WaypointEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acquires a single GPS fix and saves a user-named Waypoint.
 * Call [start] from the UI.
 */
class WaypointAddViewModel(app: Application) : AndroidViewModel(app) {

    sealed interface State {
        data object Locating : State
        data class Ready(val lat: Double, val lon: Double) : State
        data class Error(val message: String) : State
        data object Saved : State
    }

    /**
     * This cast fails if the Application is not WhosClaimApp.
     */
    private val container: AppContainer = (app as WhosClaimApp).container

    private val _state = MutableStateFlow<State>(State.Locating)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Begin acquiring a GPS fix. */
    fun start() {
        viewModelScope.launch {
            // Resetting here lets a retry after Error show Locating again.
            _state.value = State.Locating
            val fix = container.gpsController.getSingleFix(20L)
            _state.value = if (fix != null) {
                State.Ready(fix.latitude, fix.longitude)
            } else {
                State.Error("Could not get a GPS fix. Move outside and retry.")
            }
        }
    }

    private var saveJob: Job? = null

    /** Save the waypoint with the given name at the acquired position. */
    fun save(name: String) {
        // Saving only works after a fix: in any state other than Ready the call does nothing. The
        // position is read before launching, so a later start() cannot change the saved
        // coordinates.
        val ready = _state.value as? State.Ready ?: return
        // A second tap while the first insert runs stores nothing more.
        if (saveJob?.isActive == true) return
        saveJob = viewModelScope.launch {
            // A blank name falls back to an automatically generated one.
            val finalName = name.trim().ifEmpty { autoWaypointName(ready.lat, ready.lon) }
            withContext(Dispatchers.IO) {
                container.database.waypointDao().insert(
                    WaypointEntity(
                        name = finalName,
                        lat = ready.lat,
                        lon = ready.lon,
                        createdAt = System.currentTimeMillis(),
                    )
                )
            }
            // This is set only after the insert returns, so a failed insert leaves the state at
            // Ready.
            _state.value = State.Saved
        }
    }
}
