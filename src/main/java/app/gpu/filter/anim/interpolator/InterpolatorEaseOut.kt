package app.gpu.filter.anim.interpolator

/**
 * Starts fast and slows down.
 */
class InterpolatorEaseOut : InterpolatorCubic(0f, 0f, 0.58f, 1f)
