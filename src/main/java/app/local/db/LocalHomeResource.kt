/*
 * Room row for table local_home_resource. The caller supplies resourceId as the primary key, and
 * the defaults let Room build empty instances.
 */
package app.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_home_resource")
class LocalHomeResource(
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
