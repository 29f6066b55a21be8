/*
 * Renders the settings screen as one scrolling column of titled cards. Each card reads state flows
 * from SettingsViewModel and sends the user's choices straight back through the model's setter and
 * action methods. The flows collected at the top drive every card on each recomposition. The
 * screen itself keeps only two kinds of local state: the dataset whose details dialog is open, and
 * each dropdown's expanded flag. Switch and dropdown rows report changes upward as a Boolean or an
 * option index, and the caller maps that back to an enum entry; byte counts are shown through
 * formatSize.
 */
package com.valbelia.whosclaimbc.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valbelia.whosclaimbc.data.district.DistrictBundleLoader
import com.valbelia.whosclaimbc.settings.AppTheme
import com.valbelia.whosclaimbc.share.MapProvider
import com.valbelia.whosclaimbc.ui.map.SecondLayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The opt-in is needed for TopAppBar, which Material3 marks as experimental. When no model is
 * passed, viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the model
 * outlives recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, model: SettingsViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background. A new emission recomposes
    // whatever reads that value.
    val secondLayer by model.secondLayer.collectAsStateWithLifecycle()
    val showClaims by model.showClaims.collectAsStateWithLifecycle()
    val showLabels by model.showLabels.collectAsStateWithLifecycle()
    val showHistoricalClaims by model.showHistoricalClaims.collectAsStateWithLifecycle()
    val showPanningAreas by model.showPanningAreas.collectAsStateWithLifecycle()
    val showLeases by model.showLeases.collectAsStateWithLifecycle()
    // Nullable epoch milliseconds: it is passed to Date(it) below, and null is shown as "never".
    val lastSyncTime by model.lastSyncTime.collectAsStateWithLifecycle()
    val claimCount by model.claimCount.collectAsStateWithLifecycle()
    val historicalClaimCount by model.historicalClaimCount.collectAsStateWithLifecycle()
    val leaseCount by model.leaseCount.collectAsStateWithLifecycle()
    val claimDataStatus by model.claimDataStatus.collectAsStateWithLifecycle()
    val offlineRegions by model.offlineRegions.collectAsStateWithLifecycle()
    // Keyed by region id and looked up per region below; a region with no entry is treated as not
    // downloading.
    val regionProgress by model.regionProgress.collectAsStateWithLifecycle()
    val syncing by model.syncing.collectAsStateWithLifecycle()
    val syncMessage by model.syncMessage.collectAsStateWithLifecycle()
    val pointIntervalSeconds by model.pointIntervalSeconds.collectAsStateWithLifecycle()
    val minDistanceMeters by model.minDistanceMeters.collectAsStateWithLifecycle()
    val theme by model.theme.collectAsStateWithLifecycle()
    val shareProvider by model.shareProvider.collectAsStateWithLifecycle()

    // A non-null value opens the details dialog at the bottom of this function, and setting it
    // back to null closes it. Plain remember keeps it across recompositions but not across a
    // configuration change, so an open dialog closes on rotation.
    var datasetDetails by remember {
        mutableStateOf<DistrictBundleLoader.DownloadedDataset?>(null)
    }

    Scaffold(
        topBar = { TopAppBar(title = SettingsScreenSlots.settingsTitle, navigationIcon = { IconButton(onClick = onBack, content = SettingsScreenSlots.backIcon) }) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionCard("Map") {
                SettingSwitch("Show place labels", showLabels) { model.setShowLabels(it) }
                SettingSwitch("Show placer claim overlay", showClaims) { model.setShowClaims(it) }
                SettingSwitch("Show lapsed (historical) claims", showHistoricalClaims) { model.setShowHistoricalClaims(it) }
                SettingSwitch("Show panning reserves", showPanningAreas) { model.setShowPanningAreas(it) }
                SettingSwitch("Show mining leases", showLeases) { model.setShowLeases(it) }
                // The option list is built from SecondLayer.entries in order, so the index the
                // dropdown returns picks out the same entry again. Any other list order would
                // select the wrong layer.
                SettingDropdown("Second map layer", secondLayer.displayName, SecondLayer.entries.map { it.displayName }) { model.setSecondLayer(SecondLayer.entries[it]) }
            }

            SectionCard("Offline data") {
                // Locale.US keeps the digits and separators fixed whatever the device language.
                // The time zone is the device default, and a new formatter is built on each
                // recomposition.
                val syncedAt = lastSyncTime?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(it)) } ?: "never"
                Text(
                    "Placer claim data: $claimCount active, $historicalClaimCount lapsed, $leaseCount leases (last sync $syncedAt)",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // When the status is null, no status line appears at all. isEmpty is tested before
                // isStale, so a status that is both shows the download prompt rather than the
                // out-of-date warning.
                claimDataStatus?.let { status ->
                    when {
                        status.isEmpty -> Text(
                            "No claim data downloaded yet — sync to fetch it.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        )
                        status.isStale -> Text(
                            "Claim data is out of date (last synced ${status.lastSyncPhrase}). Sync to bring it up to date.",
                            color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall,
                        )
                        else -> Text(
                            "Claim data is up to date (synced ${status.lastSyncPhrase}).",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Shown only while the model holds a message; the screen never clears it.
                syncMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "For a complete set of a district's claims, use “Download District Data” from the main menu — this sync is capped by the government service and may be partial for large districts.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The button is disabled while syncing is true, so a second sync cannot be
                    // started from here until the first one reports that it has finished.
                    TextButton(onClick = { model.syncClaims() }, enabled = !syncing) {
                        Text(if (syncing) "Syncing…" else "Sync now (live, may be partial)")
                    }
                }
                Spacer(Modifier.height(4.dp))
                // On an empty list sumOf returns 0, so the heading reads "(0 B total)".
                val totalSize = offlineRegions.sumOf { it.sizeBytes }
                Text("Downloaded map areas (${formatSize(totalSize)} total)", style = MaterialTheme.typography.bodyMedium)
                if (offlineRegions.isEmpty()) {
                    Text(
                        "None yet. Use the download button on the Map screen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    offlineRegions.forEach { region ->
                        val progress = regionProgress[region.id]
                        // A bar is shown only when progress exists and is not complete. Once the
                        // model marks it complete, or drops the entry, the row falls back to
                        // showing the size alone.
                        val inProgress = progress != null && !progress.complete
                        // A failed region shows its error text in place of its size; the progress
                        // bar below is decided separately.
                        val failed = region.downloadError != null
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(region.name, style = MaterialTheme.typography.bodyMedium)
                                if (failed) {
                                    Text(
                                        "Download failed: ${region.downloadError}",
                                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                                    )
                                } else {
                                    Text(
                                        formatSize(region.sizeBytes),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // The requiredTiles > 0 check avoids dividing by zero, and
                                // coerceIn keeps the fraction between 0 and 1 even if completed
                                // exceeds required. For example, 150 of 600 tiles draws the bar at
                                // 0.25 and the text "150/600 tiles".
                                if (inProgress && progress.requiredTiles > 0) {
                                    LinearProgressIndicator(
                                        progress = { (progress.completedTiles.toFloat() / progress.requiredTiles).coerceIn(0f, 1f) },
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    )
                                    Text(
                                        "${progress.completedTiles}/${progress.requiredTiles} tiles",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Deletes at once by region id, with no confirmation step; the row
                            // disappears when offlineRegions emits without it.
                            IconButton(onClick = { model.deleteRegion(region.id) }, content = SettingsScreenSlots.deleteIcon)
                        }
                    }
                }
            }

            SectionCard("Regional district data") {
                // These flows are collected inside the card's content lambda, so they are only
                // collected while this card is composed.
                val districtDatasets by model.districtDatasets.collectAsStateWithLifecycle()
                val defaultDistrict by model.defaultDistrictAbbr.collectAsStateWithLifecycle()
                if (districtDatasets.isEmpty()) {
                    Text(
                        "No district datasets downloaded yet. Use “Download District Data” from the main menu to download one.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    districtDatasets.forEach { dataset ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(dataset.name, style = MaterialTheme.typography.bodyMedium)
                                // The download date is appended only when dateDownloaded is
                                // positive, so a zero or negative timestamp leaves just the code
                                // and the size.
                                Text(
                                    "${dataset.abbr} · ${formatSize(dataset.totalBytes)}" +
                                        if (dataset.dateDownloaded > 0) " · ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(dataset.dateDownloaded))}" else "",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Only stores the dataset; the dialog itself is drawn outside the
                            // Scaffold, at the end of SettingsScreen.
                            IconButton(onClick = { datasetDetails = dataset }, content = SettingsScreenSlots.datasetDetailsIcon)
                            IconButton(onClick = { model.deleteDistrictDataset(dataset.abbr) }, content = SettingsScreenSlots.deleteIcon)
                            // The filled star, its tint and its content description all come from
                            // the same abbr comparison. Tapping the star of the current default
                            // calls setDefaultDistrict again with the same code.
                            IconButton(onClick = { model.setDefaultDistrict(dataset.abbr) }) {
                                Icon(
                                    if (dataset.abbr == defaultDistrict) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                    contentDescription = if (dataset.abbr == defaultDistrict) "Default district" else "Set as default",
                                    tint = if (dataset.abbr == defaultDistrict) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }

            SectionCard("GPS & tracking") {
                Text("Track point interval: ${pointIntervalSeconds}s", style = MaterialTheme.typography.bodyMedium)
                // With steps = 28 the range 1–30 has 30 stops, one per second. toInt() truncates
                // the float, and the label shows the model's value rather than the raw slider
                // position.
                Slider(value = pointIntervalSeconds.toFloat(), onValueChange = { model.setPointIntervalSeconds(it.toInt()) }, valueRange = 1f..30f, steps = 28)
                Text("Minimum distance: ${minDistanceMeters.toInt()} m", style = MaterialTheme.typography.bodyMedium)
                // With steps = 19 the range 0–100 has 21 stops, 5 m apart (0, 5, …, 100). The
                // label truncates the value to whole metres.
                Slider(value = minDistanceMeters, onValueChange = { model.setMinDistanceMeters(it) }, valueRange = 0f..100f, steps = 19)
            }

            SectionCard("General") {
                // Both dropdowns rely on the same index mapping as the map layer: the labels come
                // from entries in order, and the returned index picks the entry from that same
                // list.
                SettingDropdown("Theme", theme.label, AppTheme.entries.map { it.label }) { model.setTheme(AppTheme.entries[it]) }
                SettingDropdown("Share opens in", shareProvider.label, MapProvider.entries.map { it.label }) { model.setShareProvider(MapProvider.entries[it]) }
            }

            // The About card's body is passed in directly as the content lambda, with no extra
            // wrapping.
            SectionCard("About", SettingsScreenSlots.aboutContent)
        }
    }

    // District-dataset details popup, shown when a dataset's details button is tapped.
    datasetDetails?.let { ds ->
        AlertDialog(
            onDismissRequest = { datasetDetails = null },
            confirmButton = { TextButton(onClick = { datasetDetails = null }, content = SettingsScreenSlots.closeButtonText) },
            title = { Text(ds.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Code: ${ds.abbr}", style = MaterialTheme.typography.bodyMedium)
                    // Uses the same positive-timestamp rule as the list row, but this line
                    // includes hours and minutes.
                    if (ds.dateDownloaded > 0) Text(
                        "Downloaded: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ds.dateDownloaded))}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The size goes through the same formatSize rounding as the list row, so both
                    // show the same figure.
                    Text("Size: ${formatSize(ds.totalBytes)}", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "The map opens on this district when it's set as your default.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

/**
 * Wraps content in a full-width card with a title. Children are stacked with 8 dp gaps, inside 16
 * dp padding.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * A stateless row: the Switch shows whatever checked the caller passes. It therefore only flips
 * once the model's flow emits the new value back to SettingsScreen.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the remaining width, which pins the Switch to the row's
        // end edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A tappable field showing a label and its current value; the caller supplies the value, so
 * picking an option changes the text only after the caller's state updates.
 */
@Composable
private fun SettingDropdown(label: String, value: String, options: List<String>, onSelect: (Int) -> Unit) {
    // Remembered per call site, so each dropdown on the screen opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    // The whole rounded row is the tap target for opening the menu, not just the arrow icon.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { expanded = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
        Icon(Icons.Filled.ArrowDropDown, "Choose $label", Modifier.padding(end = 12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Because the DropdownMenu is declared inside the Row, it is anchored to that row.
        // Dismissing it by tapping outside only resets expanded and selects nothing.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The menu closes before onSelect runs. Only the position is passed back, so callers
            // must build options in the same order as the list they index into.
            options.forEachIndexed { idx, option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { expanded = false; onSelect(idx) })
            }
        }
    }
}

/**
 * Picks the unit by threshold: 1048576 bytes or more is shown as MB with one decimal, 1024 or more
 * as whole KB, and anything smaller, including zero or negative values, as raw bytes. For example,
 * 5000000 gives "4.8 MB" and 1023 gives "1023 B".
 */
internal fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    // "%.0f" rounds rather than truncates, so 1536 bytes gives "2 KB". Just under the MB
    // threshold, 1048575 bytes rounds up to "1024 KB".
    bytes >= 1024 -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
    else -> "$bytes B"
}
