package com.valbelia.whosclaimbc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun LocationPermissionRationale(
    onDismiss: () -> Unit,
    onAllow: () -> Unit
) {
    // Back press and outside taps route to onDismiss, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onAllow) { Text("Allow") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
        icon = { Icon(Icons.Filled.LocationOn, contentDescription = null) },
        title = { Text("Location permission") },
        text = {
            Text(
                "Who's Claim BC needs your precise location to find the placer claim you are " +
                    "standing on."
            )
        }
    )
}
