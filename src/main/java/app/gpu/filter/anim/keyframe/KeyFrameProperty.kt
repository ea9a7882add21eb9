package app.gpu.filter.anim.keyframe

import app.gpu.filter.anim.interpolator.Interpolator

/**
 * One keyframe: the value runs from startValue to endValue between startTime and endTime
 * (nanoseconds), shaped by interpolator and computed by evaluator. The raw times are the ones at
 * speed 1; startTime and endTime are rescaled to the current speed.
 */
abstract class KeyFrameProperty<T, E : KeyFrameProperty.Evaluator>(
    startTime: Long,
    endTime: Long,
    val startValue: T,
    val endValue: T,
    val interpolator: Interpolator
) {
    val rawStartTime = startTime
    val rawEndTime = endTime
    var startTime = startTime
    var endTime = endTime
    var value: Any? = startValue
    abstract val evaluator: E

    fun getAnimValue(): Any? = value

    /**
     * Computes the value at a fraction (0..1) of the way from start to end.
     */
    interface Evaluator {
        fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any?
    }
}
