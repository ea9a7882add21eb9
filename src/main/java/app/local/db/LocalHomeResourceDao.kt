/*
 * Room access to local_home_resource. insert returns the row id, and an insert that reuses an
 * existing resourceId replaces that row instead of failing.
 */
package app.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalHomeResourceDao {

    @Query("SELECT * FROM local_home_resource")
    fun getAll(): List<LocalHomeResource>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(localHomeResource: LocalHomeResource): Long

    @Query("DELETE FROM local_home_resource WHERE resourceId= :resourceId")
    fun deleteByResourceId(resourceId: Int)
}
