/*
 * Room access to local_resource. An insert that reuses a resourceId overwrites the old row, and
 * deleteByResourceId removes rows matching that id.
 */
package app.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalResourceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(localResource: LocalResource): Long

    @Query("DELETE FROM local_resource WHERE resourceId= :resourceId")
    fun deleteByResourceId(resourceId: Int)

    @Query("SELECT * FROM local_resource")
    fun getAll(): List<LocalResource>?
}
