/*
 * Shows a full-width strip saying saved data is on screen whenever the connectivity flow in the
 * application's container reports false, and draws nothing otherwise. The flow is collected with
 * lifecycle awareness, so collection pauses while the host is below the started state. Each change
 * of the value recomposes the banner in or out.
 */
package com.valbelia.whosclaimbc.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valbelia.whosclaimbc.WhosClaimApp

/**
 * Thin top banner shown while the app's connectivity monitor reports that
 * we're offline; renders nothing when online.
 */
@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    // The cast assumes the application class is WhosClaimApp; any other Application class makes it
    // throw a ClassCastException.
    val app = LocalContext.current.applicationContext as WhosClaimApp
    val isOnline by app.container.connectivity.isOnline.collectAsStateWithLifecycle()
    if (isOnline) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        shape = RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp),
    ) {
        Text(
            "Offline: showing saved data",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
