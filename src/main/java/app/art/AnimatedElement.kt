/*
 * Holds an element's filter parameters in a map and pushes them to a GPU filter of the given
 * class, optionally driven by an animation. Writes go through saveParam, which records an undo
 * entry, stores the value and, once the filter exists, forwards it to applyToFilter. initFilter
 * replays the whole map when the filter is first created, so values saved earlier are not lost.
 * While an AnimParams is set and the filter is an AnimatedFilter, timing, interpolator and
 * keyframe keys are handled here, and every other key goes to the subclass's applyValue.
 */
package app.art

import androidx.annotation.WorkerThread
import app.art.edit.filter.IntensityFilter
import app.gpu.filter.AnimatedFilter
import app.gpu.filter.GpuFilter
import app.gpu.filter.anim.interpolator.InterpolatorBounce
import app.gpu.filter.anim.interpolator.InterpolatorCubic
import app.gpu.filter.anim.interpolator.InterpolatorEaseIn
import app.gpu.filter.anim.interpolator.InterpolatorEaseInOut
import app.gpu.filter.anim.interpolator.InterpolatorEaseOut
import app.gpu.filter.anim.interpolator.InterpolatorOvershoot
import app.gpu.filter.anim.keyframe.KeyFrameGroup
import app.render.LayerHost
import effects.filter.anim.AnimParams
import effects.filter.anim.AnimProperty
import effects.filter.anim.Interpolator
import effects.filter.anim.RepeatMode
import kotlin.math.max
import kotlin.math.min

abstract class AnimatedElement<T : GpuFilter>(tag:String,val clazz: Class<T>) : LayerNode<T>(tag),EditMarker {
    /**
     * Parameter values are kept here even before the filter exists, and initFilter replays them.
     */
    val params: MutableMap<String,Any?> = mutableMapOf()
    /**
     * When non-null, applyToFilter treats animation keys specially; applyAnimation sets it and
     * clearAnimation resets it.
     */
    var animation: AnimParams? = null


    /**
     * Every value passes through this hook before it reaches the filter; the base returns it
     * unchanged.
     */
    open fun transformValue(key: String, value: Any?): Any? {
        // 基类不做处理
        return value
    }

    /**
     * Runs only while no filter exists, so a second call neither replaces the filter nor reapplies
     * params.
     */
    open fun initFilter(componentFactory: LayerHost) {
        if (target == null) {
            target = componentFactory.getRenderer(clazz, tag)
            // Apply stored params
            for ((k, v) in params) {;
                applyToFilter(k, v)
            }
        }
    }




    @WorkerThread
    fun <V> getParam(key: String): V? {
        // The cast to the type parameter is unchecked, so a value of another type is returned as
        // is and fails only where the caller uses it.
        return params[key] as? V
    }

    /**
     * Each animated key is saved as null while animation is still set, so applyToFilter's
     * animation branch applies its fallbacks (duration 0, repeat count 1, Restart, speed 1, fill
     * after true). Only then is the animation dropped.
     */
    fun clearAnimation() {
        animation?.let {
            for ((key, _) in it.params) {
                saveParam(key,null)
            }
        }

        this.animation = null
    }
    /**
     * The undo entry holds the old value. A missing key counts as 0 or 0f when the new value is an
     * Int or Float, else null, so first saving 5 records 0 to 5. Passing false stores and applies
     * without recording.
     */
    fun saveParam(key: String, value: Any?, isSaveOperation: Boolean = true) {
        var oldValue:Any? = null
        // 记录操作（如果启用了undo）
        if (isSaveOperation) {
            oldValue = params[key]
            if (oldValue == null) {
                // 参数不存在时按类型取默认值
                oldValue = when (value) {
                    is Int -> 0
                    is Float -> 0f
                    else -> null
                }
            }

            handler?.record(OperationItem.modify(this,key, oldValue,value))
        }
        params[key] = value
        // Without a filter, the value stays in params until initFilter replays it.
        if (target != null) {
            applyToFilter(key, value)
        }
        val message = "tag: $tag, applyParams: key=$key, value=$value"
    }

    /**
     * Receives every key the animation branch does not handle, already passed through
     * transformValue.
     */
    abstract fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter)


    /**
     * Saves only the keys in changedKeys, each recorded as its own undo entry.
     */
    fun applyAnimationParams() {
        this.animation?.let {
            for (key in it.changedKeys) {
                val value = it.params[key]
                saveParam(key,value)
            }
        }
    }



    fun applyToFilter(key: String, value: Any?) {
        val gpuFilter = target ?: return
        val transformed = transformValue(key, value)
        var handled = false
        // Animation keys are special only while an animation is set and the filter is an
        // AnimatedFilter; otherwise they fall through to applyValue.
        this.animation?.let {
            if (gpuFilter is AnimatedFilter) {
                when (key) {
                    "duration" -> {
                        // Seconds become nanoseconds, e.g. 1.5 gives 1500000000; a missing value
                        // gives 0.
                        val duration = (transformed as? Float) ?: 0f
                        gpuFilter.setDuration((duration * 1_000_000_000L).toLong())
                        handled = true
                    }
                    "repeat_count" -> {
                        val count = (transformed as? Int) ?: 1
                        gpuFilter.setRepeatCount(count)
                        handled = true
                    }
                    "repeat_mode" -> {
                        gpuFilter.setRepeatMode((transformed as? RepeatMode)?.flag ?: RepeatMode.Restart.flag)
                        handled = true
                    }
                    "speed" -> {
                        gpuFilter.setSpeed((transformed as? Float) ?: 1f)
                        handled = true
                    }
                    "fill_after" -> {
                        val fillAfter = (transformed as? Boolean) ?: true
                        gpuFilter.setAnimationActive(fillAfter)
                        handled = true
                    }
                    "global_interpolator" -> {
                        // Flags 1 to 5 pick the matching interpolator classes, any other flag
                        // gives InterpolatorCubic, and a missing value passes null.
                        val globalInterpolator = (transformed as? Interpolator)?.let { interpolator ->
                            when (interpolator.flag) {
                                1 -> InterpolatorEaseIn()
                                2 -> InterpolatorEaseOut()
                                3 -> InterpolatorEaseInOut()
                                4 -> InterpolatorOvershoot()
                                5 -> InterpolatorBounce()
                                else -> InterpolatorCubic()
                            }
                        }
                        gpuFilter.setInterpolator(globalInterpolator)
                        handled = true
                    }
                    "property_list" -> {
                        // An empty or missing list is still marked handled but leaves the filter's
                        // keyframe groups as they were.
                        val properties = (transformed as? List<AnimProperty<*>>).orEmpty()
                        if (properties.isNotEmpty()) {
                            // Properties are grouped by key in first-seen order, so two entries
                            // for one key become one group with two keyframes.
                            val groups = linkedMapOf<String, KeyFrameGroup>()
                            properties.forEach { p ->
                                var main = groups[p.key]
                                if (main == null) {
                                    main = KeyFrameGroup(p.key)
                                    groups[p.key] = main
                                }
                                // Here `this` is the element; IntensityFilter elements pass start
                                // and end values through the "intensity" transform.
                                val keyFrame = if (this is IntensityFilter) {
                                    it.createProperty(
                                        transformValue("intensity", p.startValue),
                                        transformValue("intensity", p.endValue),
                                        p.startTime,
                                        p.endTime,
                                        p.interpolator.flag
                                    )
                                }else {
                                    it.createProperty(
                                        p.startValue,
                                        p.endValue,
                                        p.startTime,
                                        p.endTime,
                                        p.interpolator.flag
                                    )
                                }

                                main.keyFrames.add(keyFrame)
                            }
                            gpuFilter.setKeyFrameGroups(groups.values.toList())
                        }
                        handled = true
                    }
                }
            }
        }
        if (!handled) {
            applyValue(key, transformed, gpuFilter)
        }
    }

    /**
     * The animation is set before the checks so the saveParam calls below take applyToFilter's
     * animation branch.
     */
    fun applyAnimation(animParams: AnimParams) {
        this.animation = animParams
        // The span runs from 0, or an earlier negative start, to the latest end. Properties from
        // 0.2 to 1.0 pass, but all end times at 0 fail.
        val hasDuration = (animParams.params["property_list"] as? List<AnimProperty<*>>)?.let { list ->
            var minStart = 0f
            var maxEnd = 0f
            list.forEach { p ->
                minStart = min(minStart, p.startTime)
                maxEnd = max(maxEnd, p.endTime)
            }
            maxEnd >= 0 && maxEnd - minStart > 0f
        } ?: false
        if (!hasDuration) {
            throw IllegalStateException("This Element has not anim duration, don's use ElementAnimation but setValue directly")
        }
        // Checked against the declared class, so it applies even before any filter is created.
        if (!AnimatedFilter::class.java.isAssignableFrom(clazz)) {
            throw IllegalStateException("This Element has no gpux extends GPUXImageAnimFilter, can't use animation")
        }
        // 持久化动画参数
        for ((k, v) in animParams.params) {
            saveParam(k, v)
        }
    }

    open fun debugName(): String = "${this.javaClass.simpleName}@${this.hashCode().toString().substring(5)}($tag)"

    open fun self(): LayerNode<T> = this
}
