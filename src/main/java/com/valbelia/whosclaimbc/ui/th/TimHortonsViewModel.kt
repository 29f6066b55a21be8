/*
 * Loads the location list from the store once when the view model is created. It orders the list
 * by haversineKm from a fixed reference point and publishes the nearest entry and up to five
 * nearby ones. A loading flag and an error message are also published, all as read-only flows for
 * the UI to collect.
 */
package com.valbelia.whosclaimbc.ui.th

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.th.TimHortonsLocation
import com.valbelia.whosclaimbc.data.th.TimHortonsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TimHortonsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application must be a WhosClaimApp, or this cast throws ClassCastException and the view
     * model can't be constructed.
     */
    private val container: AppContainer = (app as WhosClaimApp).container
    private val store = container.timHortonsStore

    // Fixed reference point that locations are sorted by distance from.
    val referenceLat = 50.6
    val referenceLon = -113.9

    private val _nearest = MutableStateFlow<TimHortonsLocation?>(null)
    val nearest: StateFlow<TimHortonsLocation?> = _nearest.asStateFlow()

    private val _nearby = MutableStateFlow<List<TimHortonsLocation>>(emptyList())
    val nearby: StateFlow<List<TimHortonsLocation>> = _nearby.asStateFlow()

    /**
     * Starts true so the UI shows progress before the coroutine finishes; both the empty and the
     * success path set it false.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        // Runs in viewModelScope, so the load is cancelled if the view model is cleared.
        viewModelScope.launch {
            val locations = store.locations()
            // An empty result counts as failure: nearest stays null and nearby stays empty.
            if (locations.isEmpty()) {
                _loading.value = false
                _error.value = "Couldn't load Tim Hortons locations. Check your connection and try again."
                return@launch
            }
            val sorted = locations.sortedBy {
                TimHortonsStore.haversineKm(it.lat, it.lon, referenceLat, referenceLon)
            }
            _nearest.value = sorted.firstOrNull()
            // take(5) returns all entries when fewer exist, e.g. three locations give three.
            _nearby.value = sorted.take(5)
            _loading.value = false
        }
    }
}
