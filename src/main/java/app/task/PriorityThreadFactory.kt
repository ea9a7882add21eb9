/*
 * Creates threads that first set the Android thread priority given at construction and then run
 * the pool's worker.
 */
package app.task

import android.os.Process
import java.util.concurrent.ThreadFactory

class PriorityThreadFactory(private val priority: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val wrapper = Runnable {
            try {
                Process.setThreadPriority(priority)
            } catch (t: Throwable) {
                t.printStackTrace()
            } finally {
                // In finally so the worker still runs if setting the priority throws.
                runnable.run()
            }
        }
        return Thread(wrapper)
    }
}
