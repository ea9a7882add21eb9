package app.gpu.filter.anim.interpolator

/**
 * Runs past the end value and comes back to it; tension sets how far it goes.
 */
class InterpolatorOvershoot(private val tension: Float = 2f) : Interpolator {
    override fun interpolate(input: Float): Float {
        val t = input - 1f
        return t * t * ((tension + 1) * t + tension) + 1f
    }
}
