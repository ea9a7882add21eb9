package app.gpu.filter.anim.interpolator

/**
 * Maps the elapsed fraction of a keyframe (0..1) to the fraction of the value change.
 */
interface Interpolator {
    fun interpolate(input: Float): Float
}
