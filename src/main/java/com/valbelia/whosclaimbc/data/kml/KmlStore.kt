/*
 * Turns raw KML or KMZ bytes into parsed features and saves them, with the original bytes, as one
 * database row. KMZ input is first unzipped to its first .kml entry, and features are stored as
 * JSON. The other suspend methods wrap single file-DAO calls on the IO dispatcher, while all()
 * hands back the DAO's Flow directly.
 */
package com.valbelia.whosclaimbc.data.kml

import com.valbelia.whosclaimbc.data.db.AppDatabase
import com.valbelia.whosclaimbc.data.db.KmlFileEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Stores imported KML/KMZ files in the database.
 */
class KmlStore(private val db: AppDatabase) {

    /**
     * Imports a KML/KMZ from its raw bytes, inserting the file into the database.
     * Returns the new KML file id, or null if no features were parsed.
     */
    suspend fun importFromBytes(originalName: String, raw: ByteArray): Long? = withContext(Dispatchers.IO) {
        // The extension check ignores case, so "Map.KMZ" is unzipped; any other name, even one
        // without an extension, is decoded as UTF-8 text.
        val kml = if (originalName.lowercase().endsWith(".kmz")) {
            unzipKml(raw)
        } else {
            String(raw, Charsets.UTF_8)
        }
        val features = KmlParser.parse(kml)
        // When parsing yields no features, nothing is stored and the caller gets null.
        if (features.isEmpty()) return@withContext null
        // A trailing .kml or .kmz is dropped in any case, so "Claims.KMZ" becomes "Claims"; a new
        // import starts visible.
        val entity = KmlFileEntity(
            name = originalName.replace(Regex("\\.km[lz]$", RegexOption.IGNORE_CASE), ""),
            originalName = originalName,
            originalBytes = raw,
            featuresJson = KmlFeatureJson.encode(features),
            importedAt = System.currentTimeMillis(),
            visible = true,
        )
        // The insert's return value becomes the result of withContext, and so the id returned to
        // the caller.
        db.kmlFileDao().insert(entity)
    }

    fun all(): Flow<List<KmlFileEntity>> = db.kmlFileDao().allFlow()

    suspend fun allOnce(): List<KmlFileEntity> = withContext(Dispatchers.IO) {
        db.kmlFileDao().all()
    }

    suspend fun byId(id: Long): KmlFileEntity? = withContext(Dispatchers.IO) {
        db.kmlFileDao().byId(id)
    }

    suspend fun rename(id: Long, name: String): Unit = withContext(Dispatchers.IO) {
        db.kmlFileDao().updateName(id, name)
    }

    suspend fun setVisible(id: Long, visible: Boolean): Unit = withContext(Dispatchers.IO) {
        db.kmlFileDao().setVisible(id, visible)
    }

    suspend fun delete(id: Long): Unit = withContext(Dispatchers.IO) {
        db.kmlFileDao().delete(id)
    }

    /** Returns the first .kml entry of a KMZ archive as text, or "" if there is none. */
    private fun unzipKml(raw: ByteArray): String {
        ZipInputStream(ByteArrayInputStream(raw)).use { zis ->
            var entry = zis.nextEntry
            // Entries are scanned in archive order, and the first name ending in .kml in any case
            // wins, even inside a folder.
            while (entry != null) {
                if (entry.name.lowercase().endsWith(".kml")) {
                    return readEntry(zis)
                }
                entry = zis.nextEntry
            }
        }
        return ""
    }

    private fun readEntry(zis: ZipInputStream): String {
        val buffer = ByteArray(8192)
        val out = ByteArrayOutputStream()
        // read returns -1 at the end of the current entry, so only that entry's bytes are copied.
        while (true) {
            val read = zis.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return out.toString(Charsets.UTF_8.name())
    }
}
