/*
 * Room access to imported KML files. allFlow emits the list again whenever the table changes,
 * while all is a one-shot blocking read. Both are ordered newest first by importedAt. The
 * remaining methods look up, insert, delete, toggle visibility and rename.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KmlFileDao {

    @Query("SELECT * FROM kml_files ORDER BY importedAt DESC")
    fun allFlow(): Flow<List<KmlFileEntity>>

    @Query("SELECT * FROM kml_files ORDER BY importedAt DESC")
    fun all(): List<KmlFileEntity>

    @Query("SELECT * FROM kml_files WHERE id = :id")
    fun byId(id: Long): KmlFileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(file: KmlFileEntity): Long

    @Query("DELETE FROM kml_files WHERE id = :id")
    fun delete(id: Long)

    /**
     * This update and updateName edit only the row with the given id. An unknown id changes
     * nothing and raises no error.
     */
    @Query("UPDATE kml_files SET visible = :visible WHERE id = :id")
    fun setVisible(id: Long, visible: Boolean)

    @Query("UPDATE kml_files SET name = :name WHERE id = :id")
    fun updateName(id: Long, name: String)
}
