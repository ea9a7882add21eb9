package app.gpu.filter.anim.interpolator

/**
 * Slow at both ends, fastest in the middle.
 */
class InterpolatorEaseInOut : InterpolatorCubic(0.42f, 0f, 0.58f, 1f)
