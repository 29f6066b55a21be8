/*
 * Builds a light and a dark Material 3 color scheme from the Color.kt palette plus a few inline
 * colors. It then wraps content in MaterialTheme with Typography and whichever scheme the
 * dark-mode flag selects.
 */
package com.valbelia.whosclaimbc.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed keep lightColorScheme defaults. GoldDark is primary here with GoldLight as its
 * container, the reverse of DarkColors.
 */
private val LightColors = lightColorScheme(
    primary = GoldDark,
    onPrimary = Color.White,
    primaryContainer = GoldLight,
    onPrimaryContainer = Color(0xFF3A2A05),
    secondary = Color(0xFF5C5344),
    onSecondary = Color.White,
    secondaryContainer = WarmSurfaceVariantLight,
    onSecondaryContainer = WarmOnSurfaceLight,
    background = WarmBackgroundLight,
    onBackground = WarmOnSurfaceLight,
    surface = WarmSurfaceLight,
    onSurface = WarmOnSurfaceLight,
    surfaceVariant = WarmSurfaceVariantLight,
    onSurfaceVariant = WarmOnSurfaceVariantLight,
    error = ErrorRedLight,
    errorContainer = ErrorContainerLight,
    onErrorContainer = Color(0xFF410002),
)

/**
 * Mirrors LightColors role for role. Its onPrimary reuses LightColors' onPrimaryContainer value,
 * and its onErrorContainer equals ErrorContainerLight.
 */
private val DarkColors = darkColorScheme(
    primary = GoldLight,
    onPrimary = Color(0xFF3A2A05),
    primaryContainer = GoldDark,
    onPrimaryContainer = Color(0xFFF3D9A2),
    secondary = Color(0xFFC8BBA6),
    onSecondary = Color(0xFF2E2820),
    secondaryContainer = WarmSurfaceVariantDark,
    onSecondaryContainer = WarmOnSurfaceDark,
    background = WarmBackgroundDark,
    onBackground = WarmOnSurfaceDark,
    surface = WarmSurfaceDark,
    onSurface = WarmOnSurfaceDark,
    surfaceVariant = WarmSurfaceVariantDark,
    onSurfaceVariant = WarmOnSurfaceVariantDark,
    error = ErrorRedDark,
    errorContainer = ErrorContainerDark,
    onErrorContainer = Color(0xFFFFDAD6),
)

/**
 * Callers can pass darkTheme explicitly to force a mode. Otherwise the default is read from
 * isSystemInDarkTheme() when this composes.
 */
@Composable
fun WhosClaimTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content,
    )
}
