package com.valbelia.whosclaimbc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbelia.whosclaimbc.share.GeoFileExporter

/** One labelled row of a [DetailsDialog]. */
data class DetailField(val label: String, val value: String)

/**
 * The long-press menu of the saved-item lists (tracks, waypoints, imported files). An action
 * passed as null has no row; each row only calls its action, so callers close the menu themselves.
 */
@Composable
fun ItemContextMenu(
    name: String,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    onDetails: (() -> Unit)? = null,
    onShareLocation: (() -> Unit)? = null,
    onExport: ((GeoFileExporter.Format) -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(name) },
        text = {
            // Scrolls on short screens, where the last rows would otherwise be cut off.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MenuRow("Open", onOpen)
                onDetails?.let { MenuRow("Details", it) }
                MenuRow("Rename", onRename)
                onShareLocation?.let { MenuRow("Share location", it) }
                // One row per format, in declaration order.
                onExport?.let { export ->
                    GeoFileExporter.Format.entries.forEach { format ->
                        MenuRow("Export ${format.name}", { export(format) })
                    }
                }
                MenuRow("Delete", onDelete, MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

@Composable
private fun MenuRow(
    label: String,
    onClick: () -> Unit,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Text(label, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Read-only list of [fields], one "label: value" pair per line. */
@Composable
fun DetailsDialog(title: String, fields: List<DetailField>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                fields.forEach { field ->
                    Text(field.label, style = MaterialTheme.typography.labelMedium)
                    Text(field.value, Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.bodyLarge)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Asks for a new name, starting from [currentName]; [onConfirm] gets it trimmed, never blank. */
@Composable
fun RenameDialog(
    title: String,
    currentName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf(currentName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, label = { Text("Name") }) },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Confirms a deletion, explained by [text]; only the Delete button calls [onConfirm]. */
@Composable
fun DeleteConfirmDialog(
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
