/*
 * Palette constants that Theme.kt feeds into its light and dark color schemes: a gold family plus
 * background, surface and error colors for each mode.
 */
package com.valbelia.whosclaimbc.ui.theme

import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFC8921A)
val GoldLight = Color(0xFFE8B84B)
val GoldDark = Color(0xFF8F6A12)

/**
 * Light and Dark groups pair by role, so each scheme takes matching entries.
 */
val WarmBackgroundLight = Color(0xFFF7F4EC)
val WarmSurfaceLight = Color(0xFFFFFFFF)
val WarmSurfaceVariantLight = Color(0xFFEFE9DB)
val WarmOnSurfaceLight = Color(0xFF2B2620)
val WarmOnSurfaceVariantLight = Color(0xFF6B6152)

val WarmBackgroundDark = Color(0xFF171310)
val WarmSurfaceDark = Color(0xFF211C17)
val WarmSurfaceVariantDark = Color(0xFF2E2820)
val WarmOnSurfaceDark = Color(0xFFEDE6DA)
val WarmOnSurfaceVariantDark = Color(0xFFA89C8A)

val ErrorRedLight = Color(0xFFBA1A1A)
val ErrorContainerLight = Color(0xFFFFDAD6)
val ErrorRedDark = Color(0xFFFFB4AB)
val ErrorContainerDark = Color(0xFF93000A)
