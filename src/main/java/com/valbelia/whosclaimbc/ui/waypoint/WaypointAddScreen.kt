/*
 * Shows a screen that gets a location fix through WaypointAddViewModel, displays its coordinates
 * and saves a waypoint under the typed name. On first composition it either starts the model or
 * asks for location permission, and the permission result starts the model too. From then on, the
 * model's state flow decides what the column shows and whether Save is enabled, and a Saved state
 * closes the screen through onBack. The typed name lives only in this composable and reaches the
 * model when Save is pressed.
 */
package com.valbelia.whosclaimbc.ui.waypoint

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valbelia.whosclaimbc.ui.hasLocationPermission
import java.util.Locale

/**
 * Saves the current GPS fix as a waypoint. [preset] pre-fills the name; a name left empty gets
 * [autoWaypointName]. The screen closes itself once the waypoint is saved.
 */
@Composable
fun WaypointAddScreen(
    preset: String?,
    onBack: () -> Unit,
    model: WaypointAddViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Collection runs only while the lifecycle is at least STARTED, so state updates pause while
    // the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // A null preset starts the field empty. rememberSaveable keeps the typed text across
    // configuration changes, so preset is read only on the first composition.
    var name by rememberSaveable { mutableStateOf(preset.orEmpty()) }
    // Asked only when no location permission is held; a refusal ends in the Error state.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { model.start() }

    // Keyed on Unit, this runs once when the screen enters composition, not on each state change,
    // so recomposition does not call start again.
    LaunchedEffect(Unit) {
        if (hasLocationPermission(context)) model.start()
        else permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }
    // Re-runs whenever state changes, and calls onBack as soon as Saved arrives.
    LaunchedEffect(state) { if (state is WaypointAddViewModel.State.Saved) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add waypoint") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                placeholder = { Text("Leave empty for an automatic name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Reading state into s lets the Ready and Error branches smart-cast, which a delegated
            // property does not allow. Locale.US keeps a dot as the decimal separator on any
            // device: lat 49.282729 and lon -123.120738 show as 49.28273, -123.12074.
            when (val s = state) {
                WaypointAddViewModel.State.Locating -> {
                    CircularProgressIndicator()
                    Text("Getting a GPS fix…")
                }
                is WaypointAddViewModel.State.Ready ->
                    Text(String.format(Locale.US, "%.5f, %.5f", s.lat, s.lon), style = MaterialTheme.typography.titleMedium)
                is WaypointAddViewModel.State.Error -> {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    // Retry calls start directly and does not launch the permission request again.
                    Button(onClick = { model.start() }) { Text("Retry") }
                }
                // Nothing extra is drawn while the effect above closes the screen.
                WaypointAddViewModel.State.Saved -> Unit
            }
            // Enabled only in Ready, so the button cannot call save while locating, after an error
            // or after saving.
            Button(
                onClick = { model.save(name) },
                enabled = state is WaypointAddViewModel.State.Ready,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save waypoint") }
        }
    }
}

/** The name a waypoint saved without one gets: its coordinates, as the list rows show them. */
fun autoWaypointName(lat: Double, lon: Double): String =
    String.format(Locale.US, "Waypoint %.5f, %.5f", lat, lon)
