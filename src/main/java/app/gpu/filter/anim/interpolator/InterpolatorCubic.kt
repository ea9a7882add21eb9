package app.gpu.filter.anim.interpolator

/**
 * Cubic Bézier timing curve from (0, 0) to (1, 1) through the control points (x1, y1) and
 * (x2, y2); the default points give a straight line.
 */
open class InterpolatorCubic(
    private val x1: Float = 0f,
    private val y1: Float = 0f,
    private val x2: Float = 1f,
    private val y2: Float = 1f
) : Interpolator {
    private fun bezier(t: Float, p1: Float, p2: Float): Float {
        val u = 1 - t
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t
    }

    /**
     * Finds the curve parameter whose x is the input by bisection, then returns its y.
     */
    override fun interpolate(input: Float): Float {
        var low = 0f
        var high = 1f
        var t = input
        repeat(20) {
            if (bezier(t, x1, x2) < input) low = t else high = t
            t = (low + high) / 2
        }
        return bezier(t, y1, y2)
    }
}
