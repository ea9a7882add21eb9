/*
 * Base class for filters driven by one integer intensity percentage. setIntensity saves the raw
 * percent under "intensity". transformValue clamps it and maps it linearly onto the start..end
 * range that subclasses set with setRange in their init blocks. In centered mode -100..100 spans
 * the range; otherwise 0..100 does, and negative input throws.
 */
package app.art.edit.filter

import app.art.AnimatedElement
import app.gpu.filter.GpuFilter
import kotlin.math.max
import kotlin.math.min

abstract class IntensityFilter<T : GpuFilter>(tag: String, clazz: Class<T>) :
    AnimatedElement<T>(tag, clazz) {
    // true 时强度可取 -100 到 100，0 对应范围的中点
    var centered = false
    /**
     * start may be greater than end; the mapping then runs downward.
     */
    var start = 0.0f
    var end = 0.0f

    override fun transformValue(key: String, value: Any?): Any? {
        return if (key == "intensity") {
            // Any Number is truncated to Int; null or a non-number becomes 0.
            val result = (value as? Number)?.toInt() ?: 0
            if (!centered && result < 0) {
                throw Exception("不是中间开始调整值的滤镜不能设置负数百分比")
            }
            // Example: non-centered range 0..10 with input 130 clamps to 100 and gives 10·100/100
            // + 0 = 10.
            var clamped = if (centered) max(-100, min(100, result)) else max(0, min(100, result))
            (end - start) * (if (centered) clamped + 100 else clamped) / (if (centered) 200f else 100f) + start
        } else {
            value
        }
    }

    fun setRange(isCenterState: Boolean, from: Float, to: Float) {
        centered = isCenterState
        start = from
        end = to
    }

    fun setIntensity(percent: Int) {
        saveParam("intensity", percent)
    }
}
