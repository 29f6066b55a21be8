/*
 * Backs a district detail screen with three observable states: the selected district, whether an
 * offline download is running, and the size of its offline archive. load reads every district off
 * the main thread, ranks them by position, picks the one with the given id and, only if it has an
 * offline archive, asks the bundle loader for that archive's size. downloadArchive raises the
 * downloading flag, asks the offline region manager to save the district's bounding box at zoom 10
 * to 14, then lowers the flag. Both run in viewModelScope, so they are cancelled when the view
 * model is cleared.
 */
package com.valbelia.whosclaimbc.ui.district

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.model.RegionalDistrict
import com.valbelia.whosclaimbc.data.offline.OfflineRegionManager
import com.valbelia.whosclaimbc.ui.map.MapStyles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLngBounds

class DistrictDetailViewModel(app: Application) : AndroidViewModel(app) {
  private val container: AppContainer = (app as WhosClaimApp).container

  private val _district = MutableStateFlow<RegionalDistrict?>(null)
  val district: StateFlow<RegionalDistrict?> = _district.asStateFlow()

  private val _downloading = MutableStateFlow(false)
  val downloading: StateFlow<Boolean> = _downloading.asStateFlow()

  private val _archiveSizeBytes = MutableStateFlow<Long?>(null)
  val archiveSizeBytes: StateFlow<Long?> = _archiveSizeBytes.asStateFlow()

  fun load(districtId: Long) {
    viewModelScope.launch {
      val list =
        withContext(Dispatchers.IO) { container.districtStore.allDistricts() }
          .mapIndexed { index, district -> district.copy(rank = index + 1) }
      val d = list.firstOrNull { it.id == districtId }
      _district.value = d
      // An unknown id publishes null and leaves the archive size untouched.
      if (d == null || !d.hasOfflineArchive) return@launch
      // runCatching turns any failure into null, so the size shows as unknown instead of throwing.
      _archiveSizeBytes.value =
        runCatching { container.districtBundleLoader.fetchArchiveSizeBytes(d.archiveSlug) }.getOrNull()
    }
  }

  fun downloadArchive(d: RegionalDistrict) {
    viewModelScope.launch {
      _downloading.value = true
      // Download the district's offline map region over its bounding box
      val style = MapStyles.webhostDistrictStyle(d.archiveSlug)
      // MapLibre's LatLngBounds.from takes north, east, south, west, hence max lat and lon before
      // min.
      val bounds = LatLngBounds.from(
        d.bboxMaxLat, d.bboxMaxLon, d.bboxMinLat, d.bboxMinLon,
      )
      container.offlineRegions.downloadBoundedRegion(
        OfflineRegionManager.BoundedSpec(
          name = "District: ${d.name}",
          styleJson = style,
          bounds = bounds,
          minZoom = 10.0,
          maxZoom = 14.0,
        ),
      )
      // Reached only after downloadBoundedRegion returns.
      _downloading.value = false
    }
  }
}
