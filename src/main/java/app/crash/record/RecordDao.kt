package app.crash.record

import androidx.room.Dao

/**
 * Declares no queries; callers cast cacheDao() to RecordDao_Impl for findById and save.
 */
@Dao
interface RecordDao {
}
