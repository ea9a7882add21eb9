/*
 * Keyframe for a Float value; a single shared evaluator blends the two ends linearly.
 */
package app.gpu.filter.anim.property

import app.gpu.filter.anim.interpolator.Interpolator
import app.gpu.filter.anim.keyframe.KeyFrameProperty

class FloatKeyFrameProperty(
    startTime: Long,
    endTime: Long,
    startValue: Float,
    endValue: Float,
    interpolator: Interpolator
) : KeyFrameProperty<Float, FloatKeyFrameProperty.FloatEvaluator>(startTime, endTime, startValue, endValue, interpolator) {
    override val evaluator = FloatEvaluator

    object FloatEvaluator : Evaluator {
        override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any? {
            val start = startValue as Float
            // Start 10, end 20, fraction 0.25 gives 12.5; a fraction past 1, as an overshoot
            // interpolator returns, extrapolates beyond the end.
            return start + ((endValue as Float) - start) * fraction
        }
    }
}
