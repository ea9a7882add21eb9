/*
 * Keyframe for an Int value; a single shared evaluator blends the ends in Float and truncates.
 */
package app.gpu.filter.anim.property

import app.gpu.filter.anim.interpolator.Interpolator
import app.gpu.filter.anim.keyframe.KeyFrameProperty

class IntKeyFrameProperty(
    startTime: Long,
    endTime: Long,
    startValue: Int,
    endValue: Int,
    interpolator: Interpolator
) : KeyFrameProperty<Int, IntKeyFrameProperty.IntEvaluator>(startTime, endTime, startValue, endValue, interpolator) {
    override val evaluator = IntEvaluator

    /**
     * Rounds toward zero, like a cast.
     */
    object IntEvaluator : Evaluator {
        override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any? {
            val start = startValue as Int
            // Start 10, end 20, fraction 0.35 gives 13.5, then 13; start 0, end -10 at the same
            // fraction gives -3.5, then -3.
            return (start + ((endValue as Int) - start) * fraction).toInt()
        }
    }
}
