/*
 * Wraps the fused location provider behind a permission check that passes when either fine or
 * coarse location is granted. It offers a one-shot fix bounded by a timeout, the cached last
 * location, a warm-up request whose result is discarded, and a continuous stream of updates.
 * Without permission, each method returns null, returns, or closes the flow before touching the
 * provider. All calls share one provider client, and listeners are called back on the main looper.
 */
package com.valbelia.whosclaimbc.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Thin wrapper around FusedLocationProvider.
 */
class GpsController(context: Context) {

    /**
     * The application context is held so the controller does not keep an activity alive.
     */
    private val appContext = context.applicationContext
    private val fused: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(appContext)

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Coarse permission alone is accepted, so fixes may be less precise than high accuracy
        // suggests.
        if (fine) return true
        return ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** A single high-accuracy fix, or null on timeout / failure. */
    @SuppressLint("MissingPermission")
    suspend fun getSingleFix(timeoutSeconds: Long = 20): Location? {
        if (!hasLocationPermission()) return null
        // Seconds become milliseconds, e.g. the default 20 gives 20000 ms. On expiry the inner
        // coroutine is cancelled, which runs invokeOnCancellation, and null is returned.
        return withTimeoutOrNull(timeoutSeconds * 1000L) {
            suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        fused.removeLocationUpdates(this)
                        // The isCancelled guard avoids resuming a continuation that the timeout
                        // has already cancelled.
                        if (!cont.isCancelled) cont.resume(location)
                    }
                }
                try {
                    val request = LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY, 1000L
                    ).setMaxUpdates(1).build()
                    fused.requestLocationUpdates(request, listener, Looper.getMainLooper())
                        .addOnFailureListener {
                            fused.removeLocationUpdates(listener)
                            if (!cont.isCancelled) cont.resume(null)
                        }
                } catch (_: SecurityException) {
                    // A SecurityException means permission was lost after the check. Nothing was
                    // registered, so this returns before adding a cancellation handler.
                    if (!cont.isCancelled) cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                // Unregisters the listener when the timeout or the caller cancels, so no update
                // arrives after the result is gone.
                cont.invokeOnCancellation { fused.removeLocationUpdates(listener) }
            }
        }
    }

    /**
     * FusedLocationProvider's cached last-known location. It can be old or
     * imprecise; null when unavailable.
     */
    @SuppressLint("MissingPermission")
    suspend fun lastKnownFix(): Location? {
        if (!hasLocationPermission()) return null
        return try {
            // There is no timeout here: this suspends until the task succeeds or fails, and
            // success may itself deliver null.
            suspendCancellableCoroutine<Location?> { cont ->
                fused.lastLocation
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
            }
        } catch (_: SecurityException) {
            null
        }
    }

    /** Requests a single update to nudge the location subsystem on. */
    @SuppressLint("MissingPermission")
    fun warmUp() {
        if (!hasLocationPermission()) return
        try {
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 1000L
            ).setMaxUpdates(1).build()
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    fused.removeLocationUpdates(this)
                }
            }
            // The caller does not wait; the single delivered location is dropped and the listener
            // removes itself.
            fused.requestLocationUpdates(request, listener, Looper.getMainLooper())
                .addOnFailureListener { fused.removeLocationUpdates(listener) }
        } catch (_: SecurityException) {
        }
    }

    @SuppressLint("MissingPermission")
    fun locationUpdates(): Flow<Location> = callbackFlow {
        if (!hasLocationPermission()) {
            // Closing without a cause completes collection normally with no items.
            close()
            return@callbackFlow
        }

        // trySend's result is ignored, so an update that cannot be buffered is lost.
        val listener = LocationListener { location ->
            trySend(location)
        }

        // No update limit is set, so updates continue until the collector stops.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()

        try {
            fused.requestLocationUpdates(request, listener, Looper.getMainLooper())
                .addOnFailureListener { close(it) }
            // The cached fix may reach collectors before the first fresh update, though their
            // order is not guaranteed.
            fused.lastLocation.addOnSuccessListener { location ->
                // Null when the device has no cached fix yet.
                location?.let { trySend(it) }
            }.addOnFailureListener { }
        } catch (e: SecurityException) {
            close(e)
            return@callbackFlow
        }

        // Suspends the producer until the flow is cancelled or closed, then unregisters the
        // listener.
        awaitClose {
            fused.removeLocationUpdates(listener)
        }
    }
}
