/*
 * Supplies the settings screen's fixed pieces of UI (a title, icons, the about text and a close
 * label) as composable lambdas held in the vals of one object. Each lambda is created once with
 * the object, so the screen can hand the same instance to a slot parameter on every recomposition.
 * The lambdas read only MaterialTheme and BuildConfig constants, so the slot that receives them
 * decides their layout and surrounding style.
 */
package com.valbelia.whosclaimbc.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valbelia.whosclaimbc.BuildConfig

// Stateless composable lambdas used by the settings screen.
object SettingsScreenSlots {
  /**
   * No style is given, so the text takes the LocalTextStyle that its slot provides.
   */
  internal val settingsTitle: @Composable () -> Unit = {
    Text(text = "Settings")
  }

  /**
   * contentDescription is the label accessibility services read for this icon-only control.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * Error tint marks deletion as destructive.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = "Delete",
      tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * Keeps the surrounding content colour, unlike deleteIcon's error tint.
   */
  internal val datasetDetailsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Info, contentDescription = "Dataset details")
  }

  /**
   * Emits four Text nodes and a Spacer with no container of their own, so the receiving slot lays
   * them out, and they stack only in a column-like slot. The first two lines read the version
   * name, version code, git SHA and build time from BuildConfig, with a middle dot as separator.
   * The 4 dp spacer sets the disclaimer apart from the attribution line.
   */
  internal val aboutContent: @Composable () -> Unit = {
    Text(
      text = "Who's Claim (BC) v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})",
      style = MaterialTheme.typography.bodyMedium,
    )
    Text(
      text = "Build ${BuildConfig.GIT_SHA} \u00b7 ${BuildConfig.BUILD_TIME}",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    Text(
      text = "Data: BC Placer Claim data (BC Open Government) via the MTA tenure ArcGIS service; satellite imagery and labels by Esri; streams and roads via OpenStreetMap contributors.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
      text = "Disclaimer: data is for reference only. Verify tenure with the BC Ministry of Energy, Mines and Low Carbon Innovation before staking or working a claim.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }

  /**
   * RowScope receiver lets this fill a row-based content slot, such as the content of a Material 3
   * button.
   */
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }
}
