/*
 * Paces a loop to a fixed rate by sleeping away whatever part of the frame interval has not
 * elapsed since the previous waitForNextFrame returned.
 */
package app.render.timing

class FrameRateLimiter(frameRate: Int) : FrameLimiter {
    var frameIntervalNanos: Long
        private set
    private var frameCount = 0
    /**
     * Sum of nominal intervals, one per waitForNextFrame call, not of measured time.
     */
    private var totalInterval: Long = 0
    private var lastFrameTime = 0L
    override fun logFps() {
        val currentTime = System.nanoTime()
        val interval = currentTime - lastFrameTime
        val fps = 1_000_000_000 / interval
    }

    override fun getTotalInterval(): Long {
        return totalInterval
    }

    override fun waitForNextFrame() {
        totalInterval += frameIntervalNanos
        frameCount++
        val currentTime = System.nanoTime()
        val interval = currentTime - lastFrameTime
        if (frameCount != 0) {
            val sleepNanos = if (interval < frameIntervalNanos) {
                frameIntervalNanos - interval
            } else 0L
            if (sleepNanos > 0) {
                val sleepMillis = sleepNanos / 1_000_000L
                // At 30 fps the interval is 33,333,333 ns, so after 20 ms of work this sleeps 13
                // ms plus 333,333 ns.
                Thread.sleep(sleepMillis, (sleepNanos % 1_000_000L).toInt())
            }
        }
        lastFrameTime = System.nanoTime()
    }

    init {
        // frameRate must be positive; a value of 0 throws ArithmeticException.
        frameIntervalNanos = 1_000_000_000L / frameRate
    }
}
