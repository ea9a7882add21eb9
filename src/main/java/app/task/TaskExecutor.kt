/*
 * Process-wide entry point for background and main-thread work. postOnMain and postDelayed post
 * lambdas to a Handler on the main looper. execute and run hand work to a PriorityThreadPool whose
 * threads run at background priority and take the highest Priority first.
 */
package app.task

import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object TaskExecutor {
    private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
    private val CORE_POOL_SIZE = CPU_COUNT + 1
    /**
     * 1 - 0.8 is the share of time a worker is busy, so the maximum is about five times the CPU
     * count; for example, 4 CPUs give 20.
     */
    private val MAX_POOL_SIZE = ((CPU_COUNT / (1 - 0.8))).toInt()  //(1 - 阻塞系数)表示工作时间占一个work循环的比重  0.8-0.9默认的虚拟机阻塞系数

    private var executor: PriorityThreadPool
    private val MAIN_HANDLER = Handler(Looper.getMainLooper())

    fun postDelayed(delay: Long, task: () -> Unit) {
        MAIN_HANDLER.postDelayed(Runnable(task), delay)
    }

    fun postOnMain(task: () -> Unit) {
        MAIN_HANDLER.post(Runnable(task))
    }

    fun execute(priority: Priority, task: () -> Unit) {
        executor.schedule(priority, Runnable(task))
    }

    fun getInstance() = this

    fun run(priority: Priority, task: Runnable) {
        executor.schedule(priority, task)
    }

    init {
        executor = PriorityThreadPool(0,
            CORE_POOL_SIZE,
            10,
            TimeUnit.SECONDS,
            PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND),
            ThreadPoolExecutor.DiscardOldestPolicy())
        // Two core threads; threads beyond the core are let go after 30 idle seconds.
        executor = PriorityThreadPool(2,
            MAX_POOL_SIZE,
            30,
            TimeUnit.SECONDS,
            PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND),
            ThreadPoolExecutor.DiscardOldestPolicy())
    }
}
