/*
 * Keeps per-event-type counters in Room and mirrors them in eventCache. increment updates the
 * database on a low-priority background thread. getTodayCount and getTotalCount read only the
 * cache, so a type reports 0 until increment or LoadRecordTask has cached it. Every access here
 * and in LoadRecordTask locks on the RecordCounter object, so the database write and the cache
 * write for an update happen as one step.
 */
package app.crash.record.count

import app.crash.Logger
import app.crash.isToday
import app.crash.record.RecordDao_Impl
import app.crash.record.RecordEvent
import app.task.Priority
import app.task.TaskExecutor
import com.zero.supportlib.utils.db.MainDatabase

object RecordCounter {
    /**
     * Maps a type value to the event most recently loaded or saved; this code reads and writes it
     * only while holding the RecordCounter lock.
     */
    var eventCache = mutableMapOf<Int, RecordEvent>()
    /**
     *  event_type:
     *     DEFAULT(1),
     *     SUBSCRIBE_SUCCESS(2),
     *     SHOW_ACCOUNT_RETENTION(3),
     *     SHOW_ACCOUNT_TOAST(4),
     *     SUBSCRIBE_CLOSE(5),
     *     RATING_GUIDE(6);
     */
    fun increment(type:Int){
        // Runs later on the pool, so a read made right after increment returns may still see the
        // old count.
        TaskExecutor.execute(Priority.LOW){
            synchronized(RecordCounter) {
            val dao = MainDatabase.getInstance().cacheDao() as RecordDao_Impl
            // Starts from the stored row, not the cache; a missing row starts with zero counts and
            // lastTime 0, which is never today.
            val event=dao.findById(type) ?: RecordEvent().apply { id = type.toLong() }
            event.totalCount++
            if (event.lastTime.toLong().isToday) {
                event.todayCount++
                event.lastTime = System.currentTimeMillis()
            } else {
                event.todayCount = 1
                event.lastTime = System.currentTimeMillis()
            }
            dao.save(event)
            eventCache.put(type, event)
            Logger.logDebug("RecordCount", "count tpe: $type")
            }
        }
    }

    fun increase(type: Int) = increment(type)

    fun getTodayCount(type: Int): Int {
        return synchronized(RecordCounter) {
        val event = eventCache.get(type)
        if (event != null){
            // Day rollover: todayCount drops to 0 and lastTime becomes now, so the reset happens
            // once per day. The change is saved asynchronously under the same lock.
            if (!event.lastTime.toLong().isToday) {
                event.todayCount = 0
                event.lastTime = System.currentTimeMillis()
                eventCache.put(type, event)
                // 异步写回数据库
                TaskExecutor.execute(Priority.LOW) {
                    synchronized(RecordCounter) { (MainDatabase.getInstance().cacheDao() as RecordDao_Impl).save(event) }
                }
            } else {
                eventCache.put(type, event)
            }
            return eventCache[type]!!.todayCount
        }
        return 0
        }
    }

    fun getTotalCount(type: Int): Int {
        return synchronized(RecordCounter) {
        val event = eventCache.get(type)
        if (event != null){
            if (!event.lastTime.toLong().isToday) {
                event.todayCount = 0
                event.lastTime = System.currentTimeMillis()
                eventCache.put(type, event)
                // 异步写回数据库
                TaskExecutor.execute(Priority.LOW) {
                    synchronized(RecordCounter) { (MainDatabase.getInstance().cacheDao() as RecordDao_Impl).save(event) }
                }
            } else {
                eventCache.put(type, event)
            }
            // Same rollover as getTodayCount, so reading the total also resets a stale daily
            // count.
            return eventCache[type]!!.totalCount
        }
        return 0
        }
    }

    fun getCount(type: Int): Int = getTotalCount(type)
}
