/*
 * Shows one finished track as a line on a map above a grid of summary stats, with a dialog for
 * exporting it in a chosen file format. The screen asks the view model to load the track by id and
 * then collects two flows: the points feed the map line, while the track record feeds the title,
 * the stat cards and the export button. Map drawing waits on two callbacks from the map view,
 * `onMapReady` for the map handle and `onStyleReady` for the style, before any overlay is set. The
 * camera is framed on the route once, but the line is redrawn whenever a new points list arrives.
 */
package com.valbelia.whosclaimbc.ui.track

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valbelia.whosclaimbc.share.GeoFileExporter
import com.valbelia.whosclaimbc.track.TrackStats
import com.valbelia.whosclaimbc.ui.map.MapLibreMapView
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.max

/** Read-only review of one finished track: map + summary. */
@Composable
fun TrackDetailScreen(
    trackId: Long,
    onBack: () -> Unit,
    model: TrackDetailViewModel = viewModel(),
) {
    // This stays null until loading finishes, so the title, the export button, the stats and the
    // dialog each check for null first.
    val track by model.track.collectAsStateWithLifecycle()
    // The empty starting list lets the draw effect run before the points arrive; it then draws an
    // empty line and skips framing.
    val points by model.points.collectAsStateWithLifecycle(initialValue = emptyList())

    // The draw effect is not keyed on this map handle, so a handle that arrives after the style
    // becomes ready is only used on the next change to the points.
    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleReady by remember { mutableStateOf(false) }
    // Keeps later point emissions from snapping the camera back to the route after the user has
    // moved the map.
    var fitted by remember { mutableStateOf(false) }

    // Keyed on trackId, so a new id triggers a reload while ordinary recomposition does not.
    LaunchedEffect(trackId) { model.load(trackId) }

    // Draw the line whenever both the style and the points are ready, and frame
    // the route once.
    LaunchedEffect(styleReady, points) {
        // Overlays can only be added to a loaded style, so nothing is drawn until then.
        if (!styleReady) return@LaunchedEffect
        val map = mapRef ?: return@LaunchedEffect
        MapOverlays.setTrackLine(map, points.map { it.lat to it.lon })
        if (!fitted && points.isNotEmpty()) {
            val lats = points.map { it.lat }
            val lons = points.map { it.lon }
            // The center is the midpoint of the bounding box, not the average of the points, so a
            // dense cluster of points does not pull it off center.
            val centerLat = (lats.min() + lats.max()) / 2
            val centerLon = (lons.min() + lons.max()) / 2
            // Rough zoom from the larger of the bounding-box spans.
            val span = max(lats.max() - lats.min(), lons.max() - lons.min())
            // For example, a span of 0.03 degrees fails `< 0.01` but passes `< 0.05`, giving zoom
            // 12; a single point has span 0 and gets zoom 16.
            val zoom = when {
                span < 0.001 -> 16.0
                span < 0.01 -> 14.0
                span < 0.05 -> 12.0
                span < 0.2 -> 10.0
                else -> 8.0
            }
            MapOverlays.centerOn(map, centerLon, centerLat, zoom)
            // This is set only inside the non-empty branch, so an empty first emission still lets
            // the first real points frame the route.
            fitted = true
        }
    }

    // The only way to open the dialog is the export button, which is shown only once the track has
    // loaded.
    var showExport by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(track?.name ?: "Track") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                },
                actions = {
                    if (track != null) {
                        IconButton(onClick = { showExport = true }) {
                            Icon(Icons.Default.Download, "Export")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The weight gives the map all of the height the stats column leaves free.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                MapLibreMapView(
                    modifier = Modifier.fillMaxSize(),
                    onMapReady = { mapRef = it },
                    onStyleReady = { styleReady = true },
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Until the track loads, the stats column is empty and the map takes the whole
                // visible area.
                track?.let { t ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split each row into three equal widths, whatever the
                        // lengths of the values.
                        StatCard(
                            label = "Distance",
                            value = TrackStats.formatDistance(t.distanceMeters),
                            modifier = Modifier.weight(1f),
                        )
                        StatCard(
                            label = "Duration",
                            value = TrackStats.formatDuration(t.durationMillis),
                            modifier = Modifier.weight(1f),
                        )
                        StatCard(
                            label = "Avg speed",
                            value = TrackStats.formatSpeed(t.avgSpeedMps),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        StatCard(
                            label = "Max speed",
                            value = TrackStats.formatSpeed(t.maxSpeedMps),
                            modifier = Modifier.weight(1f),
                        )
                        StatCard(
                            label = "Points",
                            value = t.pointCount.toString(),
                            modifier = Modifier.weight(1f),
                        )
                        // startedAt is read as epoch milliseconds, and SimpleDateFormat shows it
                        // in the device's default time zone.
                        StatCard(
                            label = "Date",
                            value = dateTimeFormat().format(Date(t.startedAt)),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold so it covers the whole screen. If the track turns
    // null, the dialog disappears even though showExport stays true.
    if (showExport) {
        track?.let { t ->
            AlertDialog(
                onDismissRequest = { showExport = false },
                title = { Text("Export “${t.name}” as…") },
                text = {
                    Column {
                        // Each enum entry gets one row, in declaration order. A click closes the
                        // dialog before the export starts, so a second tap cannot start the same
                        // export again.
                        GeoFileExporter.Format.entries.forEach { format ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { showExport = false; model.export(t, format) }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(format.label, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showExport = false }) { Text("Cancel") }
                },
            )
        }
    }
}

/**
 * A new formatter is built on every call, so no SimpleDateFormat instance is shared. Locale.US
 * keeps the digits and separators the same on every device, and the pattern gives the date
 * followed by a 24-hour time.
 */
private fun dateTimeFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
