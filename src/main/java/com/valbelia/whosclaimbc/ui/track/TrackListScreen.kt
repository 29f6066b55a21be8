/*
 * Shows the saved tracks as a list of cards, or an empty state with a record button when there are
 * none, and turns taps and long presses into navigation, popups and view model calls. The track
 * list comes from the view model's flow. A long press stores the pressed track in
 * contextMenuTrack. Each menu action clears that state and then navigates, hands the same track to
 * the details, rename or delete state, shares the start location, or asks the model to export.
 * Rename and delete reach the model only from their dialogs' confirm callbacks, and both callbacks
 * also hide their dialog.
 */
package com.valbelia.whosclaimbc.ui.track

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import com.valbelia.whosclaimbc.data.db.TrackEntity
import com.valbelia.whosclaimbc.share.rememberShareLocation
import com.valbelia.whosclaimbc.ui.DetailField
import com.valbelia.whosclaimbc.ui.DeleteConfirmDialog
import com.valbelia.whosclaimbc.ui.DetailsDialog
import com.valbelia.whosclaimbc.ui.ItemContextMenu
import com.valbelia.whosclaimbc.ui.RenameDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackListScreen(
    onBack: () -> Unit,
    onTrackClick: (Long) -> Unit,
    onStartRecording: () -> Unit,
    model: TrackListViewModel = viewModel(),
) {
    // Collection starts from an empty list, so the empty state can show until the flow first
    // emits. collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val tracks by model.tracks.collectAsStateWithLifecycle(emptyList())

    // Each of these four states holds the track one popup is for, and null means that popup is
    // hidden. The let blocks after the Scaffold draw any popup whose state is set.
    var contextMenuTrack by remember { mutableStateOf<TrackEntity?>(null) }
    var detailsTrack by remember { mutableStateOf<TrackEntity?>(null) }
    var renameTrack by remember { mutableStateOf<TrackEntity?>(null) }
    var deleteTrack by remember { mutableStateOf<TrackEntity?>(null) }
    val context = LocalContext.current
    // As its call in the context menu shows, the result is a function that takes a latitude, a
    // longitude and a name.
    val shareTrackLocation = rememberShareLocation(context)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tracks") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    IconButton(onClick = onStartRecording) {
                        Icon(Icons.Filled.FiberManualRecord, contentDescription = "Record track")
                    }
                },
            )
        },
    ) { padding ->
        if (tracks.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(
                    Icons.Filled.Route,
                    contentDescription = null,
                    modifier = Modifier.height(48.dp).width(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text("No tracks yet", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Record a track to see it here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // This button calls the same callback as the record icon in the top bar, so both
                // start recording the same way.
                Button(onClick = onStartRecording) { Text("Start Recording") }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by track id ties each item's Compose state to its track when items
                // are inserted, removed or reordered.
                items(tracks, key = { it.id }) { track ->
                    TrackListItem(
                        track = track,
                        onClick = { onTrackClick(track.id) },
                        onLongClick = { contextMenuTrack = track },
                    )
                }
            }
        }
    }

    // Every menu action sets contextMenuTrack to null first, so the menu closes whichever action
    // is picked. Details, Rename and Delete then copy the same track into their own state, so the
    // matching dialog appears on the next recomposition.
    contextMenuTrack?.let { track ->
        ItemContextMenu(
            name = track.name,
            onOpen = { contextMenuTrack = null; onTrackClick(track.id) },
            onDetails = { contextMenuTrack = null; detailsTrack = track },
            onRename = { contextMenuTrack = null; renameTrack = track },
            onDelete = { contextMenuTrack = null; deleteTrack = track },
            onClose = { contextMenuTrack = null },
            onShareLocation = { contextMenuTrack = null; shareTrackLocation(track.startLat, track.startLon, track.name) },
            onExport = { format -> contextMenuTrack = null; model.export(track, format) },
        )
    }

    // The fields are rebuilt from the stored track object, so they reflect the track as it was
    // when Details was chosen.
    detailsTrack?.let { track ->
        DetailsDialog(
            title = "Track details",
            fields = trackFields(track),
            onDismiss = { detailsTrack = null },
        )
    }
    // The confirm callback receives the new name and passes it with the track id to the model
    // before hiding the dialog. Dismiss hides the dialog without calling the model.
    renameTrack?.let { track ->
        RenameDialog(
            title = "Rename track",
            currentName = track.name,
            onConfirm = { model.rename(track.id, it); renameTrack = null },
            onDismiss = { renameTrack = null },
        )
    }
    // The track name is quoted in the prompt. model.delete is called only from confirm, and
    // dismiss just clears the state.
    deleteTrack?.let { track ->
        DeleteConfirmDialog(
            title = "Delete track",
            text = "Delete \"${track.name}\"? This cannot be undone.",
            onConfirm = { model.delete(track.id); deleteTrack = null },
            onDismiss = { deleteTrack = null },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TrackListItem(
    track: TrackEntity,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The formatter is built inside the composable, so a new one is created on each recomposition
    // of the item.
    val dateFormat = dateTimeFormat()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Route,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the name and date all the width the icon and the stats column do
            // not use, which pushes the stats to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(track.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    dateFormat.format(Date(track.startedAt)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    com.valbelia.whosclaimbc.track.TrackStats.formatDistance(track.distanceMeters),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    com.valbelia.whosclaimbc.track.TrackStats.formatDuration(track.durationMillis),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Locale.US fixes the locale, while the time zone stays the device default. startedAt and endedAt
 * go through Date, which reads them as epoch milliseconds.
 */
private fun dateTimeFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

private fun trackFields(track: TrackEntity): List<DetailField> {
    // This uses the same pattern as dateTimeFormat but builds its own formatter.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    // End coordinates print only when both values are non-null, and otherwise the field shows a
    // dash. The six-decimal format pads values, so 49.28 prints as 49.280000.
    val endLatLngStr = if (track.endLat != null && track.endLon != null) {
        "%.6f, %.6f".format(Locale.US, track.endLat, track.endLon)
    } else "—"

    // The fields appear in this list order. Finished shows a dash when endedAt is null, in the
    // same way as the end location.
    return listOf(
        DetailField("Name", track.name),
        DetailField("Started", dateFormat.format(Date(track.startedAt))),
        DetailField("Start location", "%.6f, %.6f".format(Locale.US, track.startLat, track.startLon)),
        DetailField("Distance", com.valbelia.whosclaimbc.track.TrackStats.formatDistance(track.distanceMeters)),
        DetailField("Duration", com.valbelia.whosclaimbc.track.TrackStats.formatDuration(track.durationMillis)),
        DetailField("Finished", track.endedAt?.let { dateFormat.format(Date(it)) } ?: "—"),
        DetailField("End location", endLatLngStr),
    )
}
