/*
 * Thread pool whose work queue is a PriorityBlockingQueue, so waiting tasks leave it highest
 * Priority first. Each entry point wraps the work in a FutureTask subclass that compares by the
 * priority on its PriorityRunnable or PriorityCallable. It passes that wrapper to execute and
 * returns it as the future. Equal priorities compare as 0, so the queue does not fix their order
 * among themselves.
 */
package app.task

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 *  有优先级的线程池
 *
 * @param corePoolSize 最小工作线程数
 * @param maximumPoolSize 最大工作线程数
 * @param keepAliveTime 非核心线程闲置时超时时长
 * @param unit keepAliveTime的单位
 * @param factory 新建线程工厂
 * @param rejectHandler 当提交的任务过多时的拒绝策略
 *
 */
class PriorityThreadPool(corePoolSize: Int,
                         maximumPoolSize: Int,
                         keepAliveTime: Long,
                         unit: TimeUnit,
                         factory: ThreadFactory,
                         rejectHandler: RejectedExecutionHandler)
    : ThreadPoolExecutor(corePoolSize,
    maximumPoolSize,
    keepAliveTime,
    unit,
    PriorityBlockingQueue<Runnable>(),
    factory,
    rejectHandler) {

    /**
     * Wraps a plain Runnable in RunnableTask so callers need not subclass PriorityRunnable; the
     * future yields null when the task completes.
     */
    fun schedule(priority: Priority, runnable: Runnable): FutureTask<*> {
        val priorityRunnable = RunnableTask(runnable, priority)
        val futureTask = PriorityFutureTask(priorityRunnable)
        execute(futureTask)
        return futureTask
    }


    override fun submit(runnable: Runnable): Future<*> {
        // The Runnable must be a PriorityRunnable; otherwise the cast throws before anything is
        // queued.
        val futureTask = PriorityFutureTask(runnable as PriorityRunnable)
        execute(futureTask)
        return futureTask
    }

    override fun <T> submit(callable: Callable<T>): Future<T> {
        // The Callable must be a PriorityCallable, such as PriorityCallableTask.
        val futureTask = PriorityCallableFuture(callable as PriorityCallable<T>)
        execute(futureTask)
        return futureTask
    }

    internal class PriorityFutureTask(val priorityRunnable: PriorityRunnable) :
        FutureTask<PriorityRunnable>(priorityRunnable, null), Comparable<Any> {

        /**
         * Subtracting in this order sorts higher priority first: this HIGH (2) against LOW (0)
         * gives 0 - 2 = -2, so HIGH is dequeued before LOW.
         */
        override fun compareTo(other: Any): Int {
            val another = other as PriorityFutureTask
            return another.priorityRunnable.priority.ordinal - priorityRunnable.priority.ordinal
        }

    }

    internal class PriorityCallableFuture<T>(val priorityCallable: PriorityCallable<T>) :
        FutureTask<T>(priorityCallable),
        Comparable<Any> {

        override fun compareTo(other: Any): Int {
            val another = other as PriorityCallableFuture<*>
            return another.priorityCallable.priority.ordinal - priorityCallable.priority.ordinal
        }

    }


    abstract class PriorityCallable<T>(val priority: Priority) : Callable<T>

    abstract class PriorityRunnable(val priority: Priority) : Runnable

}
