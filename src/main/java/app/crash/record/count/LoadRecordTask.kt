/*
 * Callable that loads one event type into RecordCounter's cache under the RecordCounter lock. A
 * missing row becomes a new zero-count event with that id. When lastTime is not today, todayCount
 * is reset, lastTime is stamped and the row is saved. It returns the cached event.
 */
package app.crash.record.count

import app.crash.isToday
import app.crash.record.RecordDao_Impl
import app.crash.record.RecordEvent
import com.zero.supportlib.utils.db.MainDatabase
import java.util.concurrent.Callable

class LoadRecordTask<V>(private val typeId: Int) : Callable<RecordEvent?> {
    override fun call(): RecordEvent? {
        return synchronized(RecordCounter) {
        val dao = MainDatabase.getInstance().cacheDao() as RecordDao_Impl
        val event=dao.findById(typeId) ?: RecordEvent().apply { id = typeId.toLong() }
        if (!event.lastTime.toLong().isToday) {
            event.todayCount = 0
            event.lastTime = System.currentTimeMillis()
            RecordCounter.eventCache.put(typeId, event)
            dao.save(event)
        } else {
            RecordCounter.eventCache.put(typeId, event)
        }
        return RecordCounter.eventCache.get(typeId)
        }
    }
}
