package com.valbelia.whosclaimbc.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.valbelia.whosclaimbc.WhosClaimApp

/**
 * Returns the share action of the list and detail screens: `(lat, lon, name)` opens the point in
 * the [MapProvider] chosen in Settings, through an ACTION_VIEW intent.
 */
@Composable
fun rememberShareLocation(context: Context): (Double, Double, String) -> Unit {
    val prefs = (context.applicationContext as WhosClaimApp).container.appPreferences
    val provider by prefs.shareProvider.collectAsState(initial = MapProvider.GOOGLE_MAPS)
    return remember(context, provider) {
        { lat, lon, name ->
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(provider.uri(lat, lon, name)))
            // Without an Activity context the map app needs its own task.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With no app to handle the URI the share does nothing, as the exports do.
            runCatching { context.startActivity(view) }
        }
    }
}
