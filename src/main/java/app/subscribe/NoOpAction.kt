/*
 * Shared no-argument lambda that does nothing when it is called.
 */
package app.subscribe

val NoOpAction: () -> Unit = { }
