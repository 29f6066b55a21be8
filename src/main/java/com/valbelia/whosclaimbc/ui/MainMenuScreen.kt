/*
 * Builds the app's main menu screen: a scaffold with a title bar over a scrolling column that
 * holds a banner, a stack of menu buttons and a version footer. Every menu button except Exit
 * passes a fixed route string from Routes to the caller-supplied onNavigate, so the screen keeps
 * no navigation state of its own. The footer keeps its own remembered tap state. Once unlocked,
 * the footer swaps the version label for a link that also goes through onNavigate.
 */
package com.valbelia.whosclaimbc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valbelia.whosclaimbc.BuildConfig

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainMenuScreen(
    onNavigate: (String) -> Unit,
    onExit: () -> Unit,
) {
    // The content lambda's padding is applied to the column below so the menu starts under the top
    // bar rather than behind it.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Who's Claim BC") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            OfflineBanner()
            Spacer(Modifier.height(6.dp))

            // Buttons get 16 dp side padding and 6 dp gaps, while the banner above stays at the
            // full width of the outer column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each handler wraps onNavigate with one Routes constant, so a new menu entry
                // needs a new route here and a matching case wherever the caller resolves
                // onNavigate.
                MenuButton(Icons.Filled.LocationOn, "Find Claim Here", { onNavigate(Routes.CLAIM_DETAIL) })
                MenuButton(Icons.Filled.Map, "Map", { onNavigate(Routes.MAP) })
                MenuButton(Icons.Filled.Route, "My Tracks", { onNavigate(Routes.TRACK_LIST) })
                MenuButton(Icons.Filled.Place, "Waypoints", { onNavigate(Routes.WAYPOINT_LIST) })
                MenuButton(Icons.Filled.FileOpen, "Imported files", { onNavigate(Routes.KML_LIST) })
                MenuButton(Icons.Filled.Business, "Districts", { onNavigate(Routes.DISTRICT_LIST) })
                MenuButton(Icons.Filled.Download, "Download District Data", { onNavigate(Routes.DISTRICT_DOWNLOAD) })
                MenuButton(Icons.Filled.Settings, "Settings", { onNavigate(Routes.SETTINGS) })
                // Exit does not navigate and calls onExit directly. It alone is flagged
                // isError.
                MenuButton(Icons.Filled.Logout, "Exit", onExit, isError = true)
            }

            Spacer(Modifier.weight(1f))

            // Footer: hidden easter egg is revealed by tapping the version string 7 times.
            VersionOrEasterEgg(onNavigate = onNavigate)
        }
    }
}

/**
 * The app version is the muted/small label. Tapping it 7 times (with no more than 5s between taps)
 * replaces it with a clickable "Tim Hortons" link.
 */
@Composable
private fun VersionOrEasterEgg(onNavigate: (String) -> Unit) {
    // These use remember rather than rememberSaveable, so the count, the last tap time and the
    // unlocked flag all reset when the footer leaves composition or the activity is recreated.
    var tapCount by remember { mutableStateOf(0) }
    var lastTap by remember { mutableStateOf(0L) }
    var unlocked by remember { mutableStateOf(false) }

    if (!unlocked) {
        // The label reads "v", then the version name, then the version code in parentheses, for
        // example "v1.4 (12)".
        Text(
            text = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
                .clickable {
                    val now = System.currentTimeMillis()
                    // lastTap starts at 0, so the first tap always sees a gap far above 5000 ms
                    // and restarts the count, which then becomes 1. With taps at 0 s, 3 s and 9 s,
                    // the last gap is 6 s, so the count drops to 0 and becomes 1 again. A gap of
                    // exactly 5000 ms keeps counting because the test is strictly greater.
                    if (now - lastTap > 5_000) tapCount = 0
                    tapCount++
                    lastTap = now
                    // With >= the seventh consecutive tap unlocks. Nothing here sets unlocked back
                    // to false, so the link stays until this remembered state is lost.
                    if (tapCount >= 7) unlocked = true
                },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
    } else {
        // The whole centred row is the tap target, not just the text, and it sends the hidden
        // route constant through the same onNavigate as the menu.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
                .clickable { onNavigate(Routes.TIM_HORTONS) },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description lets screen readers announce the link. Icon and text both
            // use the primary colour to set the link apart from the muted version label.
            Icon(Icons.Filled.Coffee, contentDescription = "Tim Hortons", tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Tim Hortons",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
