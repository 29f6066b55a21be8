/*
 * Hosts the Compose UI: reads the saved theme from the app container, turns it into a dark flag
 * and wraps the navigation host in the app theme.
 */
package com.valbelia.whosclaimbc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valbelia.whosclaimbc.settings.AppTheme
import com.valbelia.whosclaimbc.ui.WhosClaimNavHost
import com.valbelia.whosclaimbc.ui.theme.WhosClaimTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This relies on WhosClaimApp.onCreate having set the container, which runs before any
        // activity is created.
        val appPreferences = (application as WhosClaimApp).container.appPreferences
        setContent {
            // SYSTEM applies until the flow emits, so the first frame follows the device setting.
            val theme by appPreferences.theme.collectAsStateWithLifecycle(initialValue = AppTheme.SYSTEM)
            val dark = when (theme) {
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
                AppTheme.SYSTEM -> isSystemInDarkTheme()
            }
            WhosClaimTheme(darkTheme = dark) {
                WhosClaimNavHost()
            }
        }
    }
}
