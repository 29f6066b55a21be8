package com.valbelia.whosclaimbc.ui.district

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valbelia.whosclaimbc.ui.settings.formatSize

/** One district: its rank, the size of its offline archive and the download of its map region. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DistrictDetailScreen(
    districtId: Long,
    onBack: () -> Unit,
    model: DistrictDetailViewModel = viewModel(),
) {
    val district by model.district.collectAsStateWithLifecycle()
    val sizeBytes by model.archiveSizeBytes.collectAsStateWithLifecycle()
    val downloading by model.downloading.collectAsStateWithLifecycle()
    // Set once a download has been asked for; the region then downloads in the background.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(districtId) { model.load(districtId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(district?.name ?: "District") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        val d = district ?: return@Scaffold
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${d.name} (${d.abbr})", style = MaterialTheme.typography.titleLarge)
            Text("Rank #${d.rank}", style = MaterialTheme.typography.bodyMedium)
            if (!d.hasOfflineArchive) {
                Text("No offline archive for this district.", style = MaterialTheme.typography.bodyMedium)
            } else {
                val size = sizeBytes
                Text(
                    if (size != null && size >= 0) "Offline archive: ${formatSize(size)}" else "Offline archive size unknown",
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (downloading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = { started = true; model.downloadArchive(d) },
                    enabled = !downloading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Download offline map") }
                if (started && !downloading) {
                    Text(
                        "Download started. Progress shows in Settings › Offline regions.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
