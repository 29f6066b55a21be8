/*
 * Draws a full-width, 48 dp rounded card holding an icon and a text label that reacts to taps and,
 * when a handler is given, to long presses. The isError flag is read three times, for the
 * container colour, the label colour and the icon tint, so all three switch together.
 */
package com.valbelia.whosclaimbc.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Main-menu style button; [isError] switches it to the error colours.
 */
@Composable
fun MenuButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    isError: Boolean = false
) {
    // The default look is surfaceVariant with onSurface text. The error pair errorContainer and
    // onErrorContainer is used as a matched set, so the text stays readable on its background.
    val containerColor = if (isError) MaterialTheme.colorScheme.errorContainer
                         else MaterialTheme.colorScheme.surfaceVariant
    val contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer
                       else MaterialTheme.colorScheme.onSurface

    // Click handling sits on the Surface's modifier, so the whole card is the touch target.
    // Passing null for onLongClick leaves long presses unhandled.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label beside the icon already names the action, so the icon has no description.
            // Outside error mode the icon takes the primary colour instead of contentColor, which
            // sets it apart from the text.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (isError) MaterialTheme.colorScheme.onErrorContainer
                       else MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(16.dp))
            Text(label, color = contentColor, style = MaterialTheme.typography.titleMedium)
        }
    }
}
