/*
 * Room entity for the record table, one row per event type, holding the type's lifetime count, its
 * count for the day of lastTime, and lastTime in epoch milliseconds.
 */
package app.crash.record

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.crash.record.count.EventType

@Entity(tableName = "record")
class RecordEvent {
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "_id")
    var id: Long = EventType.DEFAULT.value.toLong()

    @ColumnInfo
    var lastTime = 0L

    @ColumnInfo
    var totalCount = 0

    @ColumnInfo
    var todayCount = 0


    override fun toString(): String {
        return "RecordEvent(id=$id, lastTime=$lastTime, totalCount=$totalCount, todayCount=$todayCount)"
    }
}
