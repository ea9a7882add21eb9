/*
 * Single-method abstraction that takes a Runnable; implementations decide how it runs.
 */
package app.art

interface Executor {
    fun execute(runnable: Runnable)
}
