/*
 * Task priority levels; higher ordinal is taken from the queue first.
 */
package app.task

enum class Priority {
    LOW,
    DEFAULT,
    HIGH,
}
