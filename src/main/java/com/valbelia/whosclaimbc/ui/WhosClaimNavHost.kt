/*
 * Builds the app's Compose navigation graph, which starts at the main menu and ties route strings
 * to screens. Routes holds the route patterns, and helper functions fill their placeholders with
 * real ids. Screens never receive the controller; they get lambdas that this host turns into
 * navigate or popBackStack calls. Placeholder names in a pattern must match the navArgument names
 * and the keys read back from arguments, or the argument is not found and the fallback value is
 * used.
 */
package com.valbelia.whosclaimbc.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.valbelia.whosclaimbc.ui.claim.ClaimDetailScreen
import com.valbelia.whosclaimbc.ui.district.DistrictDetailScreen
import com.valbelia.whosclaimbc.ui.district.DistrictDownloadScreen
import com.valbelia.whosclaimbc.ui.district.DistrictListScreen
import com.valbelia.whosclaimbc.ui.kml.KmlManageScreen
import com.valbelia.whosclaimbc.ui.map.LayersInfoScreen
import com.valbelia.whosclaimbc.ui.map.MapViewScreen
import com.valbelia.whosclaimbc.ui.settings.SettingsScreen
import com.valbelia.whosclaimbc.ui.th.TimHortonsScreen
import com.valbelia.whosclaimbc.ui.track.TrackDetailScreen
import com.valbelia.whosclaimbc.ui.track.TrackListScreen
import com.valbelia.whosclaimbc.ui.track.TrackRecordingScreen
import com.valbelia.whosclaimbc.ui.waypoint.WaypointAddScreen
import com.valbelia.whosclaimbc.ui.waypoint.WaypointDetailScreen
import com.valbelia.whosclaimbc.ui.waypoint.WaypointListScreen

// ── Navigation routes ─────────────────────────────────────────────────────────

object Routes {
    const val MAIN_MENU       = "main_menu"
    const val CLAIM_DETAIL    = "claim_detail"
    const val MAP             = "map"
    const val LAYERS_INFO     = "layers_info"
    const val SETTINGS        = "settings"
    const val DISTRICT_DOWNLOAD = "district_download"
    const val TRACK_RECORDING = "track_recording"
    const val TRACK_LIST      = "track_list"
    /**
     * The query parameter is optional, so both "waypoint_add" and "waypoint_add?preset=x" match
     * this pattern, because the preset argument below is nullable with a null default.
     */
    const val WAYPOINT_ADD    = "waypoint_add?preset={preset}"
    const val WAYPOINT_LIST   = "waypoint_list"
    /**
     * Path placeholders such as {waypointId} must be spelled exactly like the navArgument declared
     * for this route.
     */
    const val WAYPOINT_DETAIL = "waypoint_detail/{waypointId}"
    const val TIM_HORTONS     = "tim_hortons"
    const val TRACK_DETAIL    = "track_detail/{trackId}"

    /**
     * Fills the MAP_KML pattern, so for example mapKml(7) gives "map_kml/7", and the host parses 7
     * back as a Long.
     */
    fun mapKml(kmlId: Long)          = "map_kml/$kmlId"
    /**
     * waypointAdd() gives "waypoint_add", and waypointAdd("camp") gives
     * "waypoint_add?preset=camp"; both reach the same destination.
     */
    fun waypointAdd(preset: String? = null) = if (preset != null) "waypoint_add?preset=$preset" else "waypoint_add"
    fun waypointDetail(id: Long)     = "waypoint_detail/$id"
    fun trackDetail(id: Long)        = "track_detail/$id"
    const val KML_LIST       = "kml_list"
    const val MAP_KML        = "map_kml/{kmlId}"
    const val CUSTOM_LAYERS  = "custom_layers"
    const val DISTRICT_LIST  = "district_list"
    const val DISTRICT_DETAIL = "district_detail/{districtId}"

    fun districtDetail(id: Long) = "district_detail/$id"
}

// ── NavHost ───────────────────────────────────────────────────────────────────

@Composable
fun WhosClaimNavHost() {
    // The controller is remembered across recompositions, and every navigation lambda below shares
    // this one back stack.
    val navController = rememberNavController()
    // The as? cast yields null when the context is not an Activity, and onExit then does nothing.
    val activity = LocalContext.current as? Activity

    NavHost(navController = navController, startDestination = Routes.MAIN_MENU) {

        // MainMenuScreen hands back raw route strings, so each must be a Routes constant without
        // placeholders or the result of a helper function.
        composable(Routes.MAIN_MENU) {
            // finishAffinity closes this activity together with those below it in the same task,
            // instead of only popping the menu.
            MainMenuScreen(
                onNavigate = { route -> navController.navigate(route) },
                onExit     = { activity?.finishAffinity() },   // ← top-level exit
            )
        }

        composable(Routes.CLAIM_DETAIL) {
            ClaimDetailScreen(onBack = { navController.popBackStack() })
        }

        composable(Routes.MAP) {
            MapViewScreen(
                onBack          = { navController.popBackStack() },
                onOpenSettings  = { navController.navigate(Routes.SETTINGS) },
                onOpenLayerInfo = { navController.navigate(Routes.LAYERS_INFO) },
            )
        }

        // This reuses MapViewScreen with a KML id, while the plain MAP route calls it without one;
        // if the argument is missing, -1 is passed.
        composable(
            route = Routes.MAP_KML,
            arguments = listOf(navArgument("kmlId") { type = NavType.LongType }),
        ) { back ->
            val kmlId = back.arguments?.getLong("kmlId") ?: -1L
            MapViewScreen(
                onBack          = { navController.popBackStack() },
                onOpenSettings  = { navController.navigate(Routes.SETTINGS) },
                onOpenLayerInfo = { navController.navigate(Routes.LAYERS_INFO) },
                kmlId           = kmlId,
            )
        }

        composable(Routes.LAYERS_INFO) {
            LayersInfoScreen(onBack = { navController.popBackStack() })
        }

        composable(Routes.SETTINGS) {
            SettingsScreen(onBack = { navController.popBackStack() })
        }

        composable(Routes.DISTRICT_DOWNLOAD) {
            DistrictDownloadScreen(onBack = { navController.popBackStack() })
        }

        // Reached from the track list, so popping here returns to that list.
        composable(Routes.TRACK_RECORDING) {
            TrackRecordingScreen(onBack = { navController.popBackStack() })
        }

        // Track clicks fill the TRACK_DETAIL pattern through trackDetail(id), for example id 12
        // gives "track_detail/12".
        composable(Routes.TRACK_LIST) {
            TrackListScreen(
                onBack       = { navController.popBackStack() },
                onTrackClick = { id -> navController.navigate(Routes.trackDetail(id)) },
                onStartRecording = { navController.navigate(Routes.TRACK_RECORDING) },
            )
        }

        // A missing trackId argument falls back to 0 before it is handed to TrackDetailScreen.
        composable(
            route = Routes.TRACK_DETAIL,
            arguments = listOf(navArgument("trackId") { type = NavType.LongType }),
        ) { back ->
            val trackId = back.arguments?.getLong("trackId") ?: 0L
            TrackDetailScreen(trackId = trackId, onBack = { navController.popBackStack() })
        }

        // Because preset is nullable with a null default, the bare "waypoint_add" route matches
        // and getString returns null.
        composable(
            route = Routes.WAYPOINT_ADD,
            arguments = listOf(
                navArgument("preset") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { back ->
            WaypointAddScreen(
                preset = back.arguments?.getString("preset"),
                onBack = { navController.popBackStack() },
            )
        }

        // onAddWaypoint calls waypointAdd() with no preset, so it navigates to "waypoint_add" and
        // WaypointAddScreen receives a null preset.
        composable(Routes.WAYPOINT_LIST) {
            WaypointListScreen(
                onBack      = { navController.popBackStack() },
                onWaypointClick = { id -> navController.navigate(Routes.waypointDetail(id)) },
                onAddWaypoint   = { navController.navigate(Routes.waypointAdd()) },
            )
        }

        // A missing waypointId argument falls back to 0 before it is handed to
        // WaypointDetailScreen.
        composable(
            route = Routes.WAYPOINT_DETAIL,
            arguments = listOf(navArgument("waypointId") { type = NavType.LongType }),
        ) { back ->
            val wpId = back.arguments?.getLong("waypointId") ?: 0L
            WaypointDetailScreen(waypointId = wpId, onBack = { navController.popBackStack() })
        }

        composable(Routes.TIM_HORTONS) {
            TimHortonsScreen(onBack = { navController.popBackStack() })
        }

        // Opening a KML file on the map goes through mapKml(id), which lands on the MAP_KML
        // destination above, not on the plain MAP route.
        composable(Routes.KML_LIST) {
            KmlManageScreen(
                onBack       = { navController.popBackStack() },
                onOpenOnMap  = { id -> navController.navigate(Routes.mapKml(id)) },
            )
        }

        // District clicks fill the DISTRICT_DETAIL pattern through districtDetail(id).
        composable(Routes.DISTRICT_LIST) {
            DistrictListScreen(
                onBack     = { navController.popBackStack() },
                onDistrictClick = { id -> navController.navigate(Routes.districtDetail(id)) },
            )
        }

        // A missing districtId argument falls back to 0, the same fallback used for tracks and
        // waypoints.
        composable(
            route = Routes.DISTRICT_DETAIL,
            arguments = listOf(navArgument("districtId") { type = NavType.LongType }),
        ) { back ->
            val districtId = back.arguments?.getLong("districtId") ?: 0L
            DistrictDetailScreen(districtId = districtId, onBack = { navController.popBackStack() })
        }
    }
}
