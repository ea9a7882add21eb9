/*
 * Contract for pacing a render loop to a fixed frame interval.
 */
package app.render.timing

interface FrameLimiter {
    fun logFps()
    fun getTotalInterval(): Long
    fun waitForNextFrame()
}
