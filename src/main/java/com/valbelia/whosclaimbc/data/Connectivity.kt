package com.valbelia.whosclaimbc.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight online/offline observer driven by [ConnectivityManager]. Exposes a
 * [StateFlow] the UI can use to react to going offline.
 *
 * We treat "has an active network with the internet capability" as online. This
 * is best effort by nature: a network can exist yet lack DNS, so callers should
 * also handle a live-call failure.
 */
class Connectivity(private val context: Context) {

    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isOnline = MutableStateFlow(currentlyOnline())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private var started = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Capabilities can be null here, which counts as offline.
            _isOnline.value = capabilitiesOnline(cm.getNetworkCapabilities(network))
        }
        override fun onLost(network: Network) {
            // Re-query rather than set false: another network may still be active after this one
            // drops.
            _isOnline.value = currentlyOnline()
        }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Only the active network's changes count; a secondary network gaining or losing
            // internet leaves the state alone.
            if (cm.activeNetwork == network) _isOnline.value = capabilitiesOnline(caps)
        }
    }

    /** Begin observing. Idempotent. */
    fun start() {
        if (started) return
        started = true
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, callback)
        // Refresh after registering, since the value read at construction may be out of date by
        // now.
        _isOnline.value = currentlyOnline()
    }

    /** Stop observing. Pair with [start]. */
    fun stop() {
        if (!started) return
        started = false
        // A failed unregister is swallowed so stop never throws.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun currentlyOnline(): Boolean {
        val active = cm.activeNetwork ?: return false
        return capabilitiesOnline(cm.getNetworkCapabilities(active))
    }

    private fun capabilitiesOnline(caps: NetworkCapabilities?): Boolean =
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
