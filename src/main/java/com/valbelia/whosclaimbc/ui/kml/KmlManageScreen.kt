package com.valbelia.whosclaimbc.ui.kml

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import com.valbelia.whosclaimbc.data.db.KmlFileEntity
import com.valbelia.whosclaimbc.data.kml.KmlFeatureJson
import com.valbelia.whosclaimbc.ui.DeleteConfirmDialog
import com.valbelia.whosclaimbc.ui.DetailField
import com.valbelia.whosclaimbc.ui.DetailsDialog
import com.valbelia.whosclaimbc.ui.ItemContextMenu
import com.valbelia.whosclaimbc.ui.RenameDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Imported KML/KMZ files. Import opens the system file picker; a tap opens the file on the map,
 * a long press opens its menu, and the eye shows or hides it on the map.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KmlManageScreen(
    onBack: () -> Unit,
    onOpenOnMap: (Long) -> Unit,
    model: KmlManageViewModel = viewModel(),
) {
    val files by model.files.collectAsStateWithLifecycle(initialValue = emptyList())
    val message by model.message.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var menuTarget by remember { mutableStateOf<KmlFileEntity?>(null) }
    var detailTarget by remember { mutableStateOf<KmlFileEntity?>(null) }
    var renameTarget by remember { mutableStateOf<KmlFileEntity?>(null) }
    var deleteTarget by remember { mutableStateOf<KmlFileEntity?>(null) }

    // A cancelled pick gives null and imports nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.import(it) }
    }
    // KML and KMZ types are often unknown to document providers, so every type is offered and
    // the file's extension decides.
    val pick = { picker.launch(arrayOf("*/*")) }

    // A newer message restarts this effect, which replaces the snackbar still showing.
    LaunchedEffect(message) {
        val m = message ?: return@LaunchedEffect
        snackbar.showSnackbar(m)
        model.messageShown()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Imported files") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = pick) { Icon(Icons.Filled.FileOpen, "Import KML/KMZ") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (files.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text("No imported files yet", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Import a KML or KMZ file to see its placemarks on the map.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = pick) { Text("Import KML/KMZ") }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(files, key = { it.id }) { f ->
                    KmlFileItem(
                        f,
                        onClick = { onOpenOnMap(f.id) },
                        onLongClick = { menuTarget = f },
                        onToggleVisible = { model.setVisible(f.id, !f.visible) },
                    )
                }
            }
        }
    }

    menuTarget?.let { f ->
        ItemContextMenu(
            name = f.name,
            onOpen = { menuTarget = null; onOpenOnMap(f.id) },
            onDetails = { menuTarget = null; detailTarget = f },
            onRename = { menuTarget = null; renameTarget = f },
            onDelete = { menuTarget = null; deleteTarget = f },
            onClose = { menuTarget = null },
        )
    }

    detailTarget?.let { f ->
        DetailsDialog(title = "File details", fields = kmlFields(f), onDismiss = { detailTarget = null })
    }

    renameTarget?.let { f ->
        RenameDialog(
            title = "Rename file",
            currentName = f.name,
            onConfirm = { name -> model.rename(f.id, name); renameTarget = null },
            onDismiss = { renameTarget = null },
        )
    }

    deleteTarget?.let { f ->
        DeleteConfirmDialog(
            title = "Delete file",
            text = "Delete \"${f.name}\"? This cannot be undone.",
            onConfirm = { model.delete(f.id); deleteTarget = null },
            onDismiss = { deleteTarget = null },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun KmlFileItem(
    f: KmlFileEntity,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleVisible: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(f.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    f.originalName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onToggleVisible) {
                if (f.visible) Icon(Icons.Filled.Visibility, "Hide ${f.name}")
                else Icon(Icons.Filled.VisibilityOff, "Show ${f.name}")
            }
        }
    }
}

private fun kmlFields(f: KmlFileEntity): List<DetailField> = listOf(
    DetailField("Name", f.name),
    DetailField("File", f.originalName),
    DetailField("Placemarks", KmlFeatureJson.decode(f.featuresJson).size.toString()),
    DetailField("Imported", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(f.importedAt))),
    DetailField("On map", if (f.visible) "Shown" else "Hidden"),
)
