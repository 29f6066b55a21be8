package com.valbelia.whosclaimbc.ui.kml

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.KmlFileEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Imported KML/KMZ files: import from a picked document, rename, show/hide and delete. */
class KmlManageViewModel(app: Application) : AndroidViewModel(app) {

    private val store = (app as WhosClaimApp).container.kmlStore

    /** Newest import first. */
    val files: Flow<List<KmlFileEntity>> = store.all()

    /** The outcome of the last import, shown once by the screen. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Reads the picked document and imports it; a file with no placemarks is refused. */
    fun import(uri: Uri) {
        viewModelScope.launch {
            val name = displayName(uri)
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val bytes = getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    store.importFromBytes(name, bytes)
                }
            }
            _message.value = when {
                result.isFailure -> "Couldn't read $name."
                result.getOrNull() == null -> "No placemarks found in $name."
                else -> "Imported $name."
            }
        }
    }

    fun messageShown() { _message.value = null }

    fun rename(id: Long, name: String) { viewModelScope.launch { store.rename(id, name) } }

    fun setVisible(id: Long, visible: Boolean) { viewModelScope.launch { store.setVisible(id, visible) } }

    fun delete(id: Long) { viewModelScope.launch { store.delete(id) } }

    /** The document's display name, else the last segment of its uri; the extension picks KML or KMZ. */
    private fun displayName(uri: Uri): String =
        runCatching {
            getApplication<Application>().contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "import.kml"
}
