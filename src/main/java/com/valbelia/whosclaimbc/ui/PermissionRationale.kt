/*
 * Provides a dialog that explains why location access is wanted, and a check for whether any
 * location permission is already granted. The dialog requests nothing itself and only reports the
 * user's choice through its callbacks.
 */
package com.valbelia.whosclaimbc.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat

@Composable
fun LocationPermissionRationale(
    onDismiss: () -> Unit,
    onAllow: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls the same onDismiss as the Not now button,
    // so callers see a single outcome for all three.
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

/** Either fine or coarse location counts, as for the GPS itself. */
fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        // Returns true as soon as either permission is granted, so access that is only coarse also
        // yields true.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
