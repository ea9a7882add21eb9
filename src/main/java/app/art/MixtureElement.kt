/*
 * Stores the blend settings of a BlendMixture filter, its mixture type and a 0 to 100 intensity
 * percentage, and applies them once the filter exists. saveParam records undo, stores and applies;
 * createFilter replays stored params when the filter is first made. The intensity field scales the
 * percentage into the value sent to the filter.
 */
package app.art

import app.gpu.filter.BlendMixture
import app.gpu.filter.SetIntTask
import app.render.LayerHost

class MixtureElement(tag: String): LayerNode<BlendMixture>(tag),EditMarker {
    val params: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Upper end of the mapped range: a percentage of 100 sends this value to the filter.
     */
    var intensity: Float = 1.0f

    fun applyParam(key: String, value: Any?) {
        val filter = target ?: return
        when (key) {
            "mixture_type" -> {
                // Null or non-MixtureType values fall back to Default (flag 0); the flag is set
                // through a draw task.
                val f = (value as? MixtureType) ?: MixtureType.Default
                filter.runOnDraw(SetIntTask(filter, "mixtureType", f.flag))
            }
            "intensity" -> {
                // 0-100
                val inValueInt = value as? Int ?: 0
                // A non-Int value counts as 0, negatives throw, and values above 100 are clamped
                // to 100.
                if (inValueInt < 0) {
                    throw Exception("不是中间开始调整值的滤镜不能设置负数百分比")
                }
                val percentInt = 0.coerceAtLeast(100.coerceAtMost(inValueInt))
                val start = 0f
                val end = intensity
                // Linear map from 0 to intensity, e.g. intensity 0.8 at 50 percent gives 0.8 × 50
                // / 100 = 0.4.
                val p = (end - start) * percentInt / 100.0f + start

                filter.setFloat("mixturePercent", p)
            }
        }
    }

    /**
     * Replays params only when creating the filter; later calls do nothing.
     */
    open fun createFilter(componentFactory: LayerHost) {
        if (target == null) {

            target = componentFactory.getRenderer(BlendMixture::class.java, tag)
            // Apply stored params
            for ((k, v) in params) {
                applyParam(k, v)
            }
        }
    }

    fun <V> getParam(key: String): V? {
        return params[key] as? V
    }

    /**
     * A missing old value is recorded as 0 or 0f for Int or Float values, else null; the value is
     * applied only when the filter exists.
     */
    fun saveParam(key: String, value: Any?, isSaveOperation: Boolean) {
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
            handler?.record(OperationItem.modify(this, key, oldValue,value))
        }

        params[key] = value
        if (target != null) {
            applyParam(key, value)
        }

    }
    fun setMixtureType(mixtureType: MixtureType) {
        saveParam("mixture_type", mixtureType, true)
    }

    /**
     * Each flag is the integer sent to the filter as mixtureType.
     */
    public  enum class MixtureType(val flag: Int) {
        Default(0),
        Normal(1),
        Screen(2),
        Multiply(3),
        Dodge(4),
        Burn(5),
        HardLight(6),
        Alpha(7)
    }
}

/**
 * A resource's blend type as a mixture type, by flag; null or an unknown flag gives Default.
 */
fun Int?.toMixtureType(): MixtureElement.MixtureType =
    MixtureElement.MixtureType.values().firstOrNull { it.flag == this } ?: MixtureElement.MixtureType.Default
