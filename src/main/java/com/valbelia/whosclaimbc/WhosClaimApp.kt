package com.valbelia.whosclaimbc

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre

/**
 * Application subclass. Owns the AppContainer so it survives Activity
 * recreation.
 */
class WhosClaimApp : Application() {

    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException. Only this class
     * assigns it.
     */
    lateinit var container: AppContainer
        private set

    /** Process-scoped coroutine scope for app-lifetime background work (start-up
     *  warm-up, seeding). Not tied to any screen. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // One-shot MapLibre init with the Application context.
        MapLibre.getInstance(this)
        // This is built once per process, so every Activity shares the same database and clients.
        container = AppContainer(this)
        // Start connectivity monitoring for the whole process.
        container.connectivity.start()
        // Warm up the GPS at app start.
        appScope.launch { container.gpsController.warmUp() }
        // Seed the starter cache in the background.
        appScope.launch {
            // This runs alongside the GPS warm-up. The SupervisorJob keeps a failure in one from
            // cancelling the other.
            container.claimRepository.seedStarterCache(container.starterCacheLoader)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        container.connectivity.stop()
    }
}
