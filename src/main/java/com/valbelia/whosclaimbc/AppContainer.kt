package com.valbelia.whosclaimbc

import android.content.Context
import androidx.room.Room
import com.valbelia.whosclaimbc.data.ClaimRepository
import com.valbelia.whosclaimbc.data.Connectivity
import com.valbelia.whosclaimbc.data.arcgis.PlacerClaimService
import com.valbelia.whosclaimbc.data.arcgis.WfsTenureService
import com.valbelia.whosclaimbc.data.db.AppDatabase
import com.valbelia.whosclaimbc.data.district.DistrictBundleLoader
import com.valbelia.whosclaimbc.data.district.DistrictStore
import com.valbelia.whosclaimbc.data.kml.KmlStore
import com.valbelia.whosclaimbc.data.offline.OfflineRegionManager
import com.valbelia.whosclaimbc.data.panning.PanningAreaStore
import com.valbelia.whosclaimbc.data.panning.StarterCacheLoader
import com.valbelia.whosclaimbc.data.th.TimHortonsStore
import com.valbelia.whosclaimbc.location.GpsController
import com.valbelia.whosclaimbc.settings.AppPreferences
import com.valbelia.whosclaimbc.settings.MapPreferences
import com.valbelia.whosclaimbc.settings.NotificationPermission
import com.valbelia.whosclaimbc.track.TrackSettings
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Hand-rolled dependency container. Everything app-scoped lives here:
 * - OkHttpClient up top, shared by the network services.
 * - AppDatabase is a process-wide singleton.
 * - Repositories/stores wrap that database and the clients.
 */
class AppContainer(context: Context) {
    /**
     * Holding the application context keeps this app-lifetime container from pinning an Activity,
     * whatever Context is passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Room opens this file by name. Changing the name starts an empty database and leaves existing
     * data in the old file.
     */
    val database: AppDatabase = Room.databaseBuilder(
        appContext, AppDatabase::class.java, "whos-claim.db",
    )
        // Declared migrations keep existing installs' data. If no migration
        // path exists, fall back to destructive creation rather than crash.
        .addMigrations(AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6)
        .fallbackToDestructiveMigration()
        .build()

    /**
     * One client is shared by every service below, so they share its connection pool and these
     * limits. The read timeout bounds each wait between bytes; the call timeout caps a whole
     * request at 300 s, however slowly a large response keeps arriving.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(300, TimeUnit.SECONDS)
        .build()

    val placerClaimService: PlacerClaimService = PlacerClaimService(httpClient)

    val wfsTenureService: WfsTenureService = WfsTenureService(httpClient)

    /**
     * Properties initialize in declaration order, so the database and both services must stay
     * declared above this line. Declared below it, they would be passed in as null.
     */
    val claimRepository: ClaimRepository = ClaimRepository(
        db = database,
        service = placerClaimService,
        wfsService = wfsTenureService,
        context = appContext,
    )

    /** App-scoped district store. */
    val districtStore: DistrictStore = DistrictStore(appContext)

    /** Loads district bundles into the database. */
    val districtBundleLoader: DistrictBundleLoader =
        DistrictBundleLoader(appContext, database, httpClient, districtStore)

    /** App-scoped store for the user's panning areas. */
    val panningAreaStore: PanningAreaStore = PanningAreaStore(appContext)

    /** App-scoped store for the optional Tim Hortons overlay. */
    val timHortonsStore: TimHortonsStore = TimHortonsStore(appContext, httpClient)

    /** App-scoped store for imported KML placemarks, backed by Room. */
    val kmlStore: KmlStore = KmlStore(database)

    /** Source for seeding the starter cache; see [ClaimRepository.seedStarterCache]. */
    val starterCacheLoader: StarterCacheLoader = StarterCacheLoader(appContext)

    val gpsController: GpsController = GpsController(appContext)

    /** App-scoped persisted map layer toggles. */
    val mapPreferences: MapPreferences = MapPreferences(appContext)

    /** App-scoped theme preference. */
    val appPreferences: AppPreferences = AppPreferences(appContext)

    /** Offline MapLibre regions. */
    val offlineRegions: OfflineRegionManager = OfflineRegionManager(appContext)

    /** Track-recording configuration preferences. */
    val trackSettings: TrackSettings = TrackSettings(appContext)

    /** Notification permission helper. */
    val notificationPermission: NotificationPermission = NotificationPermission(appContext)

    /** App-scoped connectivity bridge. Call [Connectivity.start] from the
     *  Application scope. */
    val connectivity: Connectivity = Connectivity(appContext)
}
