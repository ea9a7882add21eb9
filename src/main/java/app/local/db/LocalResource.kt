/*
 * Room row for table local_resource, shaped like the home resource row. The caller supplies
 * resourceId as the primary key, since it is not generated.
 */
package app.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_resource")
class LocalResource(
        @PrimaryKey(autoGenerate = false)
        @ColumnInfo
        var resourceId: Long = 0,

        @ColumnInfo(name = "download_path")
        var downloadPath: String = "",

        @ColumnInfo(name = "storage_path")
        var storagePath: String = "",

        @ColumnInfo(name = "type")
        var type: String = ""
)
