/*
 * Holds the state for picking a regional district and loading its bundle, exposing each value as a
 * read-only StateFlow backed by a private MutableStateFlow. Construction loads the district list
 * on the IO dispatcher. A combine of that list with the selected abbreviation keeps the selected
 * district and its bundle size current. autoSelect takes one GPS fix and selects the first
 * district whose geometry contains it. download loads the selected abbreviation and reports
 * progress and a summary through the flows.
 */
package com.valbelia.whosclaimbc.ui.district

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.district.DistrictBundleLoader
import com.valbelia.whosclaimbc.data.district.DistrictGeometry
import com.valbelia.whosclaimbc.data.model.RegionalDistrict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * List all regional districts, auto-select the current one from a GPS fix, and load a district
 * bundle.
 */
class DistrictDownloadViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be WhosClaimApp; any other Application makes
     * construction throw ClassCastException.
     */
    private val container = (app as WhosClaimApp).container
    private val store = container.districtStore
    private val loader = container.districtBundleLoader

    private val _districts = MutableStateFlow<List<RegionalDistrict>>(emptyList())
    val districts = _districts.asStateFlow()

    /**
     * An empty string means nothing is selected; download treats any blank value the same way.
     */
    private val _selectedAbbr = MutableStateFlow("")
    val selectedAbbr = _selectedAbbr.asStateFlow()

    private val _locating = MutableStateFlow(false)
    val locating = _locating.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _progress = MutableStateFlow<DistrictBundleLoader.Progress?>(null)
    val progress = _progress.asStateFlow()

    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    /**
     * Initializers and init blocks run in declaration order; this one only writes _districts,
     * which is declared above it.
     */
    init { loadDistricts() }

    /** The district matching the selected abbreviation, if any. */
    private val _selectedDistrict = MutableStateFlow<RegionalDistrict?>(null)
    val selectedDistrict = _selectedDistrict.asStateFlow()

    /** Bundle size in MB for the selected district. */
    private val _selectedSizeMb = MutableStateFlow<Double?>(null)
    val selectedSizeMb = _selectedSizeMb.asStateFlow()

    init {
        viewModelScope.launch {
            // This re-emits whenever either flow changes, so a selection made before the list
            // arrives resolves once loading finishes. It yields null when the list is empty or no
            // abbreviation matches.
            combine(_districts, _selectedAbbr) { all, abbr -> all.firstOrNull { it.abbr == abbr } }
                .collect { d ->
                    _selectedDistrict.value = d
                    // A null district clears the size. The size lookup runs on the collector's
                    // dispatcher, not IO.
                    _selectedSizeMb.value = d?.let { store.districtBundleSizeMb(it.abbr, it.name) }
                }
        }
    }

    private fun loadDistricts() {
        viewModelScope.launch {
            _districts.value = withContext(Dispatchers.IO) { store.allDistricts() }
        }
    }

    /** Select a district by abbreviation. */
    fun select(abbr: String) { _selectedAbbr.value = abbr; _message.value = "" }

    /** Grab one GPS fix and select whichever district's polygon contains it. */
    fun autoSelect() {
        viewModelScope.launch {
            _locating.value = true
            _message.value = "Locating…"
            val loc: Location? = withContext(Dispatchers.IO) {
                // Any exception from getSingleFix becomes null, so a failed fix gets the same
                // message as a missing one.
                runCatching { container.gpsController.getSingleFix(15) }.getOrNull()
            }
            _locating.value = false
            if (loc == null) { _message.value = "Couldn't get your location — pick a district on the map."; return@launch }
            val hit = withContext(Dispatchers.IO) {
                // This searches the list as it is right now, so an empty list gives no hit. Each
                // district's GeoJSON is parsed on every check, and the point is built from
                // longitude first, then latitude.
                _districts.value.firstOrNull { d ->
                    DistrictGeometry.containingRing(
                        JSONObject(d.geometryGeoJson),
                        DistrictGeometry.Point(loc.longitude, loc.latitude),
                    ) != null
                }
            }
            if (hit != null) {
                _selectedAbbr.value = hit.abbr
                _message.value = "Selected ${hit.name} (you're in it)."
            } else {
                _message.value = "No district found at your location — pick one on the map."
            }
        }
    }

    fun download() {
        val abbr = _selectedAbbr.value
        // The blank check runs synchronously, so nothing is launched and busy is never set.
        if (abbr.isBlank()) { _message.value = "Pick a district first."; return }
        viewModelScope.launch {
            _busy.value = true
            _progress.value = null
            _message.value = ""
            withContext(Dispatchers.IO) {
                runCatching {
                    // The progress callback writes the flow from the IO thread, which StateFlow's
                    // value setter permits.
                    loader.loadDistrict(abbr) { p -> _progress.value = p }
                }.onSuccess { r ->
                    val skip = if (r.skippedUnchanged > 0) " · ${r.skippedUnchanged} already loaded (unchanged) skipped" else ""
                    val saved = r.externalDir?.let { " · raw bundle saved to ${it.absolutePath}" } ?: ""
                    _message.value =
                        "Loaded ${r.district}: ${r.totalFeatures} features (${r.claims} claims, " +
                            "${r.leases} leases, ${r.lapsed} lapsed, ${r.gridCells} grid cells).$skip$saved"
                }.onFailure { e ->
                    _message.value = "Download failed: ${e.message}"
                }
            }
            // runCatching captures failures, so busy is reset after both success and failure.
            _busy.value = false
        }
    }
}
