package app.gpu.filter.anim.interpolator

/**
 * Starts slowly and speeds up.
 */
class InterpolatorEaseIn : InterpolatorCubic(0.42f, 0f, 1f, 1f)
