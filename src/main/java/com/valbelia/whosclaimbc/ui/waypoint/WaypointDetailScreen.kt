/*
 * Shows one saved waypoint with a map centred on it, its coordinates and saved time, plus share
 * and export actions. The view model loads the waypoint by id and exposes it as state. The map
 * view reports its map object and when its style is ready through callbacks, and an effect waits
 * for both before placing the camera and marker. Export runs through a dialog listing every export
 * format, and each choice is handed to the view model.
 */
package com.valbelia.whosclaimbc.ui.waypoint

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valbelia.whosclaimbc.share.GeoFileExporter
import com.valbelia.whosclaimbc.share.rememberShareLocation
import com.valbelia.whosclaimbc.ui.map.MapLibreMapView
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import com.valbelia.whosclaimbc.ui.track.StatCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.maps.MapLibreMap

/** A saved waypoint: map preview + coordinates + export/share. */
@Composable
fun WaypointDetailScreen(
    waypointId: Long,
    onBack: () -> Unit,
    viewModel: WaypointDetailViewModel = viewModel(),
) {
    // Stays null until the view model supplies a waypoint, so the title falls back to "Waypoint"
    // and every waypoint-dependent action, stat and dialog below is skipped until then.
    val waypoint by viewModel.waypoint.collectAsStateWithLifecycle()
    val shareLocation = rememberShareLocation(LocalContext.current)
    // Filled by the map callbacks, and the overlay effect needs both of these before it can draw.
    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleReady by remember { mutableStateOf(false) }
    var showExportDialog by remember { mutableStateOf(false) }

    // Keyed on the id, so recomposition does not reload, but navigating to a different id does.
    LaunchedEffect(waypointId) { viewModel.load(waypointId) }
    // Keyed on both inputs, so whichever arrives last triggers the overlay. For example, if the
    // style loads first, this effect runs again once the waypoint turns non-null.
    LaunchedEffect(styleReady, waypoint) {
        // Local copy, because a delegated state property cannot be smart-cast after the null
        // check.
        val wp = waypoint
        if (styleReady && wp != null) {
            mapRef?.let {
                MapOverlays.centerOn(it, wp.lon, wp.lat, zoom = 16.0)
                MapOverlays.setMarker(it, wp.lon, wp.lat)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(waypoint?.name ?: "Waypoint") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    waypoint?.let { w ->
                        IconButton({ shareLocation(w.lat, w.lon, w.name) }) {
                            Icon(Icons.Default.Share, contentDescription = null)
                        }
                        IconButton({ showExportDialog = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                    }
                }
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The weight lets the map take all height left over after the stats row.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                MapLibreMapView(
                    modifier = Modifier.fillMaxSize(),
                    onMapReady = { mapRef = it },
                    onStyleReady = { styleReady = true },
                )
            }
            waypoint?.let { w ->
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Locale.US keeps a dot as the decimal separator in every locale, giving text
                    // such as "49.28273, -123.12074" at five decimals.
                    StatCard("Coordinates", "%.5f, %.5f".format(Locale.US, w.lat, w.lon), Modifier.weight(1f))
                    // createdAt is passed to Date, which reads it as epoch milliseconds, and it is
                    // shown in the device time zone.
                    StatCard("Saved", dateTimeFormat().format(Date(w.createdAt)), Modifier.weight(1f))
                }
            }
        }
    }

    // Copied again so the dialog can use a non-null waypoint. The dialog only appears when the
    // flag is set and a waypoint is loaded.
    val wp = waypoint
    if (showExportDialog && wp != null) {
        // No confirm button, because tapping a format row is itself the action.
        AlertDialog(
            onDismissRequest = { showExportDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showExportDialog = false }) { Text("Cancel") } },
            title = { Text("Export “${wp.name}” as…") },
            text = {
                Column {
                    GeoFileExporter.Format.entries.forEach { fmt ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { showExportDialog = false; viewModel.export(wp, fmt) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(fmt.label, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Builds a new formatter on each call instead of sharing one, because SimpleDateFormat is not
 * thread-safe.
 */
private fun dateTimeFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
