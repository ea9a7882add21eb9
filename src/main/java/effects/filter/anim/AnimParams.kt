/*
 * Holds one animation's settings in a string-keyed map that init seeds with defaults. Each setter
 * writes its key and also records that key in changedKeys, so the defaults alone never appear
 * there. createProperty is separate from the map: it turns a start/end value pair and a start/end
 * time in seconds into a KeyFrameProperty. That property uses nanosecond times and an interpolator
 * chosen by an Int flag.
 */
package effects.filter.anim

import app.gpu.filter.anim.interpolator.InterpolatorBounce
import app.gpu.filter.anim.interpolator.InterpolatorCubic
import app.gpu.filter.anim.interpolator.InterpolatorEaseIn
import app.gpu.filter.anim.interpolator.InterpolatorEaseInOut
import app.gpu.filter.anim.interpolator.InterpolatorEaseOut
import app.gpu.filter.anim.interpolator.InterpolatorOvershoot
import app.gpu.filter.anim.property.FloatKeyFrameProperty
import app.gpu.filter.anim.property.IntKeyFrameProperty
import app.gpu.filter.anim.keyframe.KeyFrameProperty

/**
 * 动画对象参数
 */
class AnimParams {

    /**
     * Values are untyped, so readers must cast them: "repeat_mode" holds a RepeatMode, and
     * "property_list" holds a List of AnimProperty once it is set.
     */
    val params: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Because this is a set, a key written twice is recorded once, and nothing here ever removes a
     * key.
     */
    val changedKeys: MutableSet<String> = mutableSetOf()

    init {
        params["duration"] = 0f
        params["speed"] = 1f
        params["repeat_mode"] = RepeatMode.Reverse // 使用枚举值作为默认值
        params["repeat_count"] = -1
        params["fill_after"] = true

        // These two keys stay null until setGlobalInterpolator or setPropertyList runs.
        params["global_interpolator"] = null
        params["property_list"] = null  // AnimProperty列表
    }


    fun setDuration(duration: Float) {
        params["duration"] = duration
        changedKeys.add("duration")
    }

    fun setPropertyList(list: List<AnimProperty<*>>) {
        params["property_list"] = list
        changedKeys.add("property_list")
    }

    fun setGlobalInterpolator(interpolator: Interpolator) {
        params["global_interpolator"] = interpolator
        changedKeys.add("global_interpolator")
    }

    fun setRepeatMode(mode: RepeatMode) {
        params["repeat_mode"] = mode
        changedKeys.add("repeat_mode")
    }

    // interpolator 为 Interpolator 的 flag 值
    internal fun createProperty(
        startValue: Any?, endValue: Any?, s: Float, e: Float, interpolator: Int,
    ): KeyFrameProperty<*, *> {
        var p: KeyFrameProperty<*, *>
        when {
            // Both values must be the same type; an Int start with a Float end, or any other type,
            // reaches the exception below.
            startValue is Int && endValue is Int -> {
                // Times in seconds are multiplied by 1e9 to give nanoseconds, so s = 1.5 becomes
                // 1500000000. The product is a Float, which keeps about seven significant digits
                // before toLong.
                p = IntKeyFrameProperty(
                    (s * 1000000000L).toLong(),
                    (e * 1000000000L).toLong(),
                    startValue, endValue,
                    when (interpolator) {
                        // Flags 1 to 5 pick these interpolators, and every other flag, 0 included,
                        // gives InterpolatorCubic. As a result Interpolator.Linear, whose flag is
                        // 0, maps to the cubic interpolator here.
                        1 -> InterpolatorEaseIn()
                        2 -> InterpolatorEaseOut()
                        3 -> InterpolatorEaseInOut()
                        4 -> InterpolatorOvershoot()
                        5 -> InterpolatorBounce()
                        else -> InterpolatorCubic()
                    })
            }

            startValue is Float && endValue is Float -> {
                p = FloatKeyFrameProperty(
                    (s * 1000000000L).toLong(),
                    (e * 1000000000L).toLong(),
                    startValue, endValue,
                    when (interpolator) {
                        1 -> InterpolatorEaseIn()
                        2 -> InterpolatorEaseOut()
                        3 -> InterpolatorEaseInOut()
                        4 -> InterpolatorOvershoot()
                        5 -> InterpolatorBounce()
                        else -> InterpolatorCubic()
                    })
            }

            else -> throw Exception("can't create KeyFrameProperty")
        }


        return p
    }
}
