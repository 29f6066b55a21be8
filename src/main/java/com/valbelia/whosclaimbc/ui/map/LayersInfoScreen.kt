package com.valbelia.whosclaimbc.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayers

/** The map's own overlays: title, colour (as drawn by [MapOverlays]) and meaning. */
private val BUILT_IN_LAYERS = listOf(
    Triple("Placer claims", "#FFC93C", "Current placer claims from the Mineral Titles Online registry: ground someone holds the placer rights to."),
    Triple("Lapsed claims", "#4A90D9", "Placer claims from the historical claim layer that are no longer current; the ground may be open again."),
    Triple("Mineral leases", "#8E24AA", "Current mineral leases: production titles over hard-rock mineral ground, drawn under the claims."),
    Triple("Panning reserves", "#00C853", "Recreational gold-panning reserves, where staking is barred and hand panning is allowed."),
)

/** The layer catalogue: every layer the map can show, with what it means. */
@Composable
fun LayersInfoScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Layers info") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            BUILT_IN_LAYERS.forEach { (title, color, description) -> LayerInfoRow(title, color, description) }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            MapFeatureLayers.ALL.forEach { LayerInfoRow(it.displayName, it.colorHex, it.description) }
        }
    }
}

@Composable
private fun LayerInfoRow(title: String, colorHex: String, description: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.padding(top = 4.dp, end = 12.dp).size(14.dp)
                .background(Color(android.graphics.Color.parseColor(colorHex)), CircleShape),
        )
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(description, style = MaterialTheme.typography.bodySmall)
        }
    }
}
