package app.crash.record

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * One row per event type, keyed by the EventType value.
 */
@Dao
interface RecordDao {
    @Query("SELECT * FROM record WHERE _id = :id")
    fun findById(id: Int): RecordEvent?

    /** REPLACE: saving an existing id overwrites its row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(event: RecordEvent)
}
