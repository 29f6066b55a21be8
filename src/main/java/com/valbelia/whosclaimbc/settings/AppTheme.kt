package com.valbelia.whosclaimbc.settings

/**
 * The app's colour scheme choice. Stored by [name] in [AppPreferences]; [label] is what Settings
 * shows.
 */
enum class AppTheme(val label: String) {
    LIGHT("Light"),
    DARK("Dark"),
    SYSTEM("System default"),
}
