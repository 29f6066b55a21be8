/*
 * Supplies the district list screen: load reads every district on the IO dispatcher, numbers them
 * and publishes the list, which stays empty until the first load finishes.
 */
package com.valbelia.whosclaimbc.ui.district

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.model.RegionalDistrict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DistrictListViewModel(app: Application) : AndroidViewModel(app) {
  private val container: AppContainer = (app as WhosClaimApp).container

  private val _districts = MutableStateFlow<List<RegionalDistrict>>(emptyList())
  val districts: StateFlow<List<RegionalDistrict>> = _districts.asStateFlow()

  fun load() {
    viewModelScope.launch {
      val list =
        withContext(Dispatchers.IO) { container.districtStore.allDistricts() }
          .mapIndexed { index, district -> district.copy(rank = index + 1) }
      _districts.value = list
    }
  }
}
