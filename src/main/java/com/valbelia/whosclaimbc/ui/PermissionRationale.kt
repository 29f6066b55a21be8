package com.valbelia.whosclaimbc.ui

import androidx.compose.material3.AlertDialog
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
        confirmButton = { TextButton(onClick = onAllow) { } },
        dismissButton = { TextButton(onClick = onDismiss) { } },
        icon = { },
        title = { },
        text = { }
    )
}
