/*
 * Shows the saved waypoints as a list that updates as the view model's waypoints flow emits, with
 * an empty-state prompt when there are none. A tap opens a waypoint by id, and a long press makes
 * it the target of a context menu. Each menu action clears the menu target, then either stores the
 * waypoint in a dialog target, shares its location or passes it to the view model's export.
 * Confirming a rename or delete dialog calls the view model with the waypoint's id and then clears
 * that dialog's target, which closes it.
 */
package com.valbelia.whosclaimbc.ui.waypoint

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Place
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
import com.valbelia.whosclaimbc.data.db.WaypointEntity
import com.valbelia.whosclaimbc.share.rememberShareLocation
import com.valbelia.whosclaimbc.ui.DeleteConfirmDialog
import com.valbelia.whosclaimbc.ui.DetailField
import com.valbelia.whosclaimbc.ui.DetailsDialog
import com.valbelia.whosclaimbc.ui.ItemContextMenu
import com.valbelia.whosclaimbc.ui.RenameDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Navigation is left to the caller: onWaypointClick gets the waypoint's id, not the entity. The
 * model defaults to the view model scoped by viewModel(), so callers pass one only to supply a
 * different instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaypointListScreen(
    onBack: () -> Unit,
    onWaypointClick: (Long) -> Unit,
    onAddWaypoint: () -> Unit,
    model: WaypointListViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The returned function is later called with latitude, longitude and name in that order.
    val shareLocation = rememberShareLocation(context)
    // Until the flow first emits, the list is empty, so the empty state shows for that moment even
    // if saved waypoints exist.
    val waypoints by model.waypoints.collectAsStateWithLifecycle(initialValue = emptyList())
    // Targets of the context menu and of the dialogs opened from it.
    var menuTarget by remember { mutableStateOf<WaypointEntity?>(null) }
    // A non-null value is what makes the matching dialog appear, and setting it back to null
    // dismisses it.
    var detailTarget by remember { mutableStateOf<WaypointEntity?>(null) }
    var renameTarget by remember { mutableStateOf<WaypointEntity?>(null) }
    var deleteTarget by remember { mutableStateOf<WaypointEntity?>(null) }

    // The content receives the scaffold's padding and applies it before its own, so content is not
    // drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Waypoints") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = onAddWaypoint) {
                        Icon(Icons.Filled.Add, "Add current location")
                    }
                },
            )
        },
    ) { padding ->
        if (waypoints.isEmpty()) {
            // Both this button and the top bar's add action call the same onAddWaypoint callback.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(
                    Icons.Filled.Place,
                    contentDescription = null,
                    modifier = Modifier.height(48.dp).width(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                Text("No waypoints yet", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Save your current location as a waypoint.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = onAddWaypoint) { Text("Save current location") }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each item's identity when the list changes order. LazyColumn
                // requires keys to be unique, so two waypoints with the same id would fail here.
                items(waypoints, key = { it.id }) { wp ->
                    WaypointListItem(
                        wp,
                        onClick = { onWaypointClick(wp.id) },
                        onLongClick = { menuTarget = wp },
                    )
                }
            }
        }
    }

    // Every action except onClose sets menuTarget to null before anything else, so the menu closes
    // before any dialog opens. Opening, sharing and exporting use the captured wp, so they act on
    // the waypoint that was long-pressed.
    menuTarget?.let { wp ->
        ItemContextMenu(
            name = wp.name,
            onOpen = { menuTarget = null; onWaypointClick(wp.id) },
            onDetails = { menuTarget = null; detailTarget = wp },
            onRename = { menuTarget = null; renameTarget = wp },
            onDelete = { menuTarget = null; deleteTarget = wp },
            onClose = { menuTarget = null },
            onShareLocation = { menuTarget = null; shareLocation(wp.lat, wp.lon, wp.name) },
            onExport = { format -> menuTarget = null; model.export(wp, format) },
        )
    }

    detailTarget?.let { wp ->
        DetailsDialog(
            title = "Waypoint details",
            fields = waypointFields(wp),
            onDismiss = { detailTarget = null },
        )
    }

    // The entered name is passed to rename unchanged. Cancelling clears the target without calling
    // the model.
    renameTarget?.let { wp ->
        RenameDialog(
            title = "Rename waypoint",
            currentName = wp.name,
            onConfirm = { name -> model.rename(wp.id, name); renameTarget = null },
            onDismiss = { renameTarget = null },
        )
    }

    // Only onConfirm deletes; dismissing leaves the waypoint untouched.
    deleteTarget?.let { wp ->
        DeleteConfirmDialog(
            title = "Delete waypoint",
            text = "Delete \"${wp.name}\"? This cannot be undone.",
            onConfirm = { model.delete(wp.id); deleteTarget = null },
            onDismiss = { deleteTarget = null },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WaypointListItem(
    wp: WaypointEntity,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // A new formatter is built each time this item composes.
    val dateFormat = dateTimeFormat()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Place,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(wp.name, style = MaterialTheme.typography.titleMedium)
                // Locale.US forces a dot as the decimal separator, so lat 49.2827 and lon
                // -123.1207 show as "49.28270, -123.12070" whatever the device locale.
                Text(
                    String.format(Locale.US, "%.5f, %.5f", wp.lat, wp.lon),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // createdAt is read as epoch milliseconds, because that is what Date(Long) expects.
            Text(
                dateFormat.format(Date(wp.createdAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Each call builds a new formatter, so no instance is ever shared between threads. Locale.US keeps the digits ASCII, and times use the device's
 * default time zone.
 */
private fun dateTimeFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

/**
 * Builds the label/value pairs shown in the details dialog, in display order. Coordinates get six
 * decimals here against five in the list, so 49.2827 appears as "49.282700".
 */
private fun waypointFields(wp: WaypointEntity): List<DetailField> {
    // Uses the same pattern and locale as dateTimeFormat, so the date here matches the one shown
    // on the list item.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    return listOf(
        DetailField("Name", wp.name),
        DetailField("Latitude", String.format(Locale.US, "%.6f", wp.lat)),
        DetailField("Longitude", String.format(Locale.US, "%.6f", wp.lon)),
        DetailField("Date created", fmt.format(Date(wp.createdAt))),
    )
}
