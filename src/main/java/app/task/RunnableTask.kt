/*
 * Wraps a plain Runnable with a Priority for PriorityThreadPool.
 */
package app.task

class RunnableTask(private val runnable: Runnable, priority: Priority) :
    PriorityThreadPool.PriorityRunnable(priority) {

    override fun run() {
        runnable.run()
    }
}
