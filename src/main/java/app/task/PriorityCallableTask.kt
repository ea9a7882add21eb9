/*
 * Adapts any Callable into a PriorityCallable so PriorityThreadPool.submit accepts it.
 */
package app.task

import java.util.concurrent.Callable

class PriorityCallableTask(private val callable: Callable<*>, priority: Priority) :
        PriorityThreadPool.PriorityCallable<Any?>(priority) {

    override fun call(): Any? {
        return callable.call()
    }
}
