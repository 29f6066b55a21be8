/*
 * Compose screen for recording a GPS track: it shows a settings form until the view model's live
 * state becomes Recording, then swaps to live stats, a map of the growing track and a stop button.
 * Tapping start goes through requestStart, which asks for at most one missing permission per tap
 * before calling startRecording. Slider values are read from and written straight back to the view
 * model's flows, so the form keeps no state of its own. RecordingView draws the active track's
 * stored points on a MapLibre map only after the map style reports ready.
 */
package com.valbelia.whosclaimbc.ui.track

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.valbelia.whosclaimbc.data.db.TrackPointEntity
import com.valbelia.whosclaimbc.location.GpsController
import com.valbelia.whosclaimbc.track.TrackLiveState
import com.valbelia.whosclaimbc.track.TrackStats
import com.valbelia.whosclaimbc.ui.map.MapLibreMapView
import com.valbelia.whosclaimbc.ui.map.MapOverlays

import kotlinx.coroutines.flow.Flow

import org.maplibre.android.maps.MapLibreMap

import androidx.compose.runtime.LaunchedEffect

@Composable
fun TrackRecordingScreen(
    onBack: () -> Unit,
    model: TrackRecordingViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Each new live state recomposes the scaffold, and the Recording check below decides which of
    // the two views is shown.
    val liveState by model.liveState.collectAsState()
    val pointInterval by model.pointIntervalSeconds.collectAsState()
    val minDistance by model.minDistanceMeters.collectAsState()

    // Permission launchers; recording starts once the requested permission is granted.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            model.startRecording()
        }
    }
    // A location grant here calls startRecording directly, so requestStart's notification check is
    // not run again on this path.
    val locLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            model.startRecording()
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { },
            navigationIcon = { IconButton(onClick = onBack) { Text("Back") } },
        )
    }) { padding ->
        val recording = liveState as? TrackLiveState.Recording
        // Any live state other than Recording, including before anything has started, falls
        // through to the configuration form.
        if (recording != null) {
            RecordingView(
                state = recording,
                pointsFlow = model.pointsFlow(recording.trackId),
                modifier = Modifier.fillMaxSize().padding(padding),
                onStop = {
                    model.stopRecording()
                    Toast.makeText(context, "Track saved", Toast.LENGTH_SHORT).show()
                },
            )
        } else {
            ConfigView(
                modifier = Modifier.fillMaxSize().padding(padding),
                pointIntervalSeconds = pointInterval,
                minDistanceMeters = minDistance,
                onPointIntervalChange = model::setPointIntervalSeconds,
                onMinDistanceChange = model::setMinDistanceMeters,
                onStart = {
                    requestStart(context, locLauncher, notifLauncher, model)
                },
            )
        }
    }
}

/**
 * Checks run in order and return after launching a request, so one tap opens at most one
 * permission dialog. For example, on API 34 with coarse location granted and notifications denied,
 * the location check passes, the notification request launches, and the grant callback starts
 * recording.
 */
private fun requestStart(
    context: Context,
    locLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    model: TrackRecordingViewModel,
) {
    // Either fine or coarse location counts as granted, but only fine location is requested when
    // both are missing.
    val hasLoc = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!hasLoc) {
        locLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }
    // POST_NOTIFICATIONS only exists as a runtime permission from API 33 (TIRAMISU), so older
    // devices skip this request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    model.startRecording()
}

@Composable
private fun ConfigView(
    pointIntervalSeconds: Int,
    minDistanceMeters: Float,
    onPointIntervalChange: (Int) -> Unit,
    onMinDistanceChange: (Float) -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("GPS settings", style = MaterialTheme.typography.titleMedium)
                Text("How often points are recorded while tracking.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text("Point interval: ${pointIntervalSeconds}s")
                // A range of 1 to 30 with 28 steps gives 30 stops one second apart: (30 − 1) / (28
                // + 1) = 1. toInt() truncates any fractional drag value.
                Slider(
                    value = pointIntervalSeconds.toFloat(),
                    onValueChange = { onPointIntervalChange(it.toInt()) },
                    valueRange = 1f..30f,
                    steps = 28,
                )
                Text("Minimum distance: ${minDistanceMeters.toInt()} m")
                // A range of 0 to 100 with 19 steps gives 21 stops 5 m apart: 100 / (19 + 1) = 5.
                // The raw float is passed on, and the label truncates it for display.
                Slider(
                    value = minDistanceMeters,
                    onValueChange = { onMinDistanceChange(it) },
                    valueRange = 0f..100f,
                    steps = 19,
                )
            }
        }
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(64.dp),
        ) { Text("START TRACK RECORDING") }
        Text(
            "Recording continues in the background. A notification shows live stats; tap it to return to the app. The track is saved automatically when you stop.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun RecordingView(
    state: TrackLiveState.Recording,
    pointsFlow: Flow<List<TrackPointEntity>>,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both values are set by MapLibreMapView's callbacks, and the effects below do nothing until
    // styleReady is true.
    var mapLibreMap by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleReady by remember { mutableStateOf(false) }
    // Set once the camera has moved to a real position, so the first track point recenters the map
    // only if no GPS fix was found.
    var centered by remember { mutableStateOf(false) }
    val points by pointsFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val context = LocalContext.current
    // Remembered so the same controller survives recompositions of this view.
    val gpsController = remember { GpsController(context) }

    // Keyed on styleReady, so this runs when the style becomes ready. It tries the cached fix
    // first and waits up to 6 seconds for a fresh one. Without either, it shows a fixed wide view
    // at zoom 5 and leaves centered false.
    LaunchedEffect(styleReady) {
        if (!styleReady) return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        val last = gpsController.lastKnownFix() ?: gpsController.getSingleFix(timeoutSeconds = 6)
        if (last != null) {
            // centerOn takes longitude before latitude.
            MapOverlays.centerOn(map, last.longitude, last.latitude, zoom = 15.0)
            centered = true
        } else {
            MapOverlays.centerOn(map, -125.5, 53.7, zoom = 5.0)
        }
    }

    // Reruns on every new point list and redraws the whole line from scratch rather than appending
    // to it.
    LaunchedEffect(styleReady, points) {
        if (!styleReady) return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        // The track line takes (lat, lon) pairs, the reverse of centerOn's argument order.
        MapOverlays.setTrackLine(map, points.map { it.lat to it.lon })
        // If no fix arrived, this catches the first recorded point, and centered stops it from
        // moving the camera on later updates.
        if (!centered && points.isNotEmpty()) {
            val first = points.first()
            MapOverlays.centerOn(map, first.lon, first.lat, zoom = 15.0)
            centered = true
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row's width evenly among the three cards.
            StatCard("Distance", TrackStats.formatDistance(state.distanceMeters), Modifier.weight(1f))
            StatCard("Speed", TrackStats.formatSpeed(state.currentSpeedMps), Modifier.weight(1f))
            StatCard("Duration", TrackStats.formatDuration(state.elapsedMillis), Modifier.weight(1f))
        }
        // weight(1f) gives the map all the height left between the stats row and the stop button.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            MapLibreMapView(
                modifier = Modifier.fillMaxSize(),
                onMapReady = { mapLibreMap = it },
                onStyleReady = { styleReady = true },
            )
        }
        // Padding is applied after height, so the 16 dp inset comes out of the 64 dp and the
        // visible button is 32 dp tall.
        Button(
            onClick = onStop,
            modifier = Modifier.fillMaxWidth().height(64.dp).padding(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text("STOP RECORDING") }
    }
}

/**
 * Public so other screens can reuse it; it stacks a small label above a larger value, centred
 * horizontally.
 */
@Composable
fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.titleMedium)
        }
    }
}
