package com.valbelia.whosclaimbc

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import bcserver.BcServer
import com.valbelia.whosclaimbc.data.dataStore
import com.valbelia.whosclaimbc.settings.appDataStore
import com.valbelia.whosclaimbc.settings.mapDataStore
import com.valbelia.whosclaimbc.track.trackDataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the replacement HTTPS server (stubs/bcserver) for the app's hosts and points the JVM's
 * https proxy at it, so the app's own OkHttp calls reach it unchanged. [stop] takes it offline
 * (calls then fail to connect); [requests] holds the paths the app asked for, in order. Each test
 * starts with the app's preferences cleared.
 */
class ReplacementServerRule : ExternalResource() {
    private val server = BcServer()

    /** Paths seen (e.g. "/datasets/CRD.geojson.gz"); [urls] has the full URLs with host and query. */
    val requests: List<String> get() = server.requests.map { it.encodedPath }
    val urls: List<String> get() = server.requests.map { it.toString() }

    public override fun before() {
        // The app's DataStores are process-wide singletons that outlive each test's app: start empty.
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            listOf(app.dataStore, app.appDataStore, app.mapDataStore, app.trackDataStore).forEach { store ->
                store.edit { it.clear() }
            }
        }
        server.start()
    }

    /** Goes offline: the server shuts down, the proxy setting stays, so every call fails. */
    fun stop() = server.shutdown(keepProxy = true)

    public override fun after() = server.shutdown(keepProxy = false)
}

/** Grants fine and coarse location, as the user would. */
fun grantLocationPermission() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )
}

/** Feeds one GPS fix to LocationManager (the Play services stand-in forwards it) and runs the main looper. */
fun feedFix(lat: Double, lon: Double, accuracy: Float = 5f) {
    val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; this.accuracy = accuracy
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    shadowOf(Looper.getMainLooper()).idle()
}
