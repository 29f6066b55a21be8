/*
 * Shows a full-screen map with a bottom panel describing the nearest Tim Hortons location held by
 * TimHortonsViewModel. The view model's four flows are collected as lifecycle-aware state. The map
 * view reports its map object and style readiness through callbacks that set local state. An
 * effect waits for a loaded style and a nearest result, then draws the nearby markers and centers
 * on the nearest one.
 */
package com.valbelia.whosclaimbc.ui.th

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.valbelia.whosclaimbc.data.th.TimHortonsStore
import com.valbelia.whosclaimbc.ui.map.MapLibreMapView
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import org.maplibre.android.maps.MapLibreMap

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimHortonsScreen(
    onBack: () -> Unit,
    model: TimHortonsViewModel = viewModel(),
) {
    val nearest by model.nearest.collectAsStateWithLifecycle()
    val nearby by model.nearby.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()

    // Set from onMapReady but not a key of the effect below, so a map arriving after the effect
    // has run does not by itself trigger a redraw.
    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleReady by remember { mutableStateOf(false) }

    // Draw the markers and center on the nearest location once the map style is loaded.
    LaunchedEffect(styleReady, nearest) {
        // The three early returns leave the map untouched until the style, the map and a nearest
        // result all exist; the effect reruns only when styleReady or nearest changes.
        if (!styleReady) return@LaunchedEffect
        val map = mapRef ?: return@LaunchedEffect
        val n = nearest ?: return@LaunchedEffect
        // Markers are drawn only when nearest is non-null, and a change to nearby alone does not
        // rerun this effect.
        MapOverlays.setTimHortons(map, nearby)
        // Longitude is passed before latitude here, with a fixed zoom of 14.0.
        MapOverlays.centerOn(map, n.lon, n.lat, 14.0)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nearest Tim Hortons") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            MapLibreMapView(
                onMapReady = { mapRef = it },
                onStyleReady = { styleReady = true },
            )
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The branch order sets priority: while loading, any error or earlier result is
                // hidden behind the spinner.
                if (loading) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        CircularProgressIndicator(modifier = Modifier.width(20.dp).height(20.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Finding nearby Tim Hortons…")
                    }
                } else if (error != null) {
                    // The non-null assertion is required because a delegated state property cannot
                    // be smart-cast after the null check.
                    Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                } else if (nearest != null) {
                    val n = nearest!!
                    Text(n.name, style = MaterialTheme.typography.titleMedium)
                    // A blank or null city falls back to "Tim Hortons", and a null address drops
                    // its segment. With neither and a distance of 2.6 km, "%.0f" rounds it to "Tim
                    // Hortons · 3 km away".
                    Text(
                        (n.city?.takeIf { it.isNotBlank() } ?: "Tim Hortons") + (n.address?.let { " · $it" } ?: "") +
                            " · " + "%.0f km away".format(TimHortonsStore.haversineKm(n.lat, n.lon, model.referenceLat, model.referenceLon)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Reached when loading has finished with no error and no nearest location.
                    Text(
                        "No Tim Hortons locations found near you.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
