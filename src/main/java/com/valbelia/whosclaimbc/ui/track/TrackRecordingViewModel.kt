/*
 * Backs the track recording screen by exposing the recorder service's live state, the stored
 * recording settings and the notification permission as state flows, and by forwarding start, stop
 * and settings changes. Setting writes go to the settings store and reach the UI only when the
 * mirrored flows emit them back.
 */
package com.valbelia.whosclaimbc.ui.track

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.TrackPointEntity
import com.valbelia.whosclaimbc.track.TrackLiveState
import com.valbelia.whosclaimbc.track.TrackRecorderService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TrackRecordingViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast fails with a ClassCastException unless the application class is WhosClaimApp.
     */
    private val container: AppContainer = (app as WhosClaimApp).container

    /**
     * Shared with the service itself, so every observer sees the same recording state.
     */
    val liveState: StateFlow<TrackLiveState> = TrackRecorderService.liveState

    // Mirror the stored settings into state flows seeded with defaults until the first value arrives
    val pointIntervalSeconds: StateFlow<Int> = container.trackSettings.pointIntervalSeconds.let { flow ->
        MutableStateFlow(5).also { state ->
            viewModelScope.launch { flow.collect { state.value = it } }
        }
    }
    val minDistanceMeters: StateFlow<Float> = container.trackSettings.minDistanceMeters.let { flow ->
        MutableStateFlow(10f).also { state ->
            viewModelScope.launch { flow.collect { state.value = it } }
        }
    }

    /**
     * Stays false until checkNotificationPermission runs, and changes only when it is called
     * again.
     */
    private val _notificationGranted = MutableStateFlow(false)
    val notificationGranted = _notificationGranted.asStateFlow()

    fun checkNotificationPermission() {
        viewModelScope.launch {
            _notificationGranted.value = container.notificationPermission.isGranted()
        }
    }

    /**
     * Does not update pointIntervalSeconds directly; the new value shows up once the settings flow
     * emits it.
     */
    fun setPointIntervalSeconds(seconds: Int) {
        viewModelScope.launch { container.trackSettings.setPointIntervalSeconds(seconds) }
    }

    fun setMinDistanceMeters(meters: Float) {
        viewModelScope.launch { container.trackSettings.setMinDistanceMeters(meters) }
    }

    fun startRecording() {
        TrackRecorderService.start(getApplication<Application>())
    }

    fun stopRecording() {
        TrackRecorderService.stop(getApplication<Application>())
    }

    fun pointsFlow(trackId: Long): Flow<List<TrackPointEntity>> {
        return container.database.trackDao().pointsForTrackFlow(trackId)
    }

    /**
     * Returns null whenever the live state is anything other than Recording.
     */
    suspend fun currentTrackId(): Long? = (liveState.value as? TrackLiveState.Recording)?.trackId
}
