package app.gpu.filter.anim.interpolator

/**
 * Reaches the end value and bounces back on it a few times, each bounce smaller.
 */
class InterpolatorBounce : Interpolator {
    private fun bounce(t: Float): Float = t * t * 8f

    override fun interpolate(input: Float): Float {
        val t = input * 1.1226f
        return when {
            t < 0.3535f -> bounce(t)
            t < 0.7408f -> bounce(t - 0.54719f) + 0.7f
            t < 0.9644f -> bounce(t - 0.8526f) + 0.9f
            else -> bounce(t - 1.0435f) + 0.95f
        }
    }
}
