/*
 * Drives a lookup-table GpuFilter2. setIntensity saves a whole-number percentage, and
 * transformValue maps it to a float between 0 and 1. applyValue writes that float under
 * "intensity", or for a "bitmap" value queues an OverlayTextureLoader to run on the next draw.
 */
package app.art.edit.filter

import android.graphics.Bitmap
import app.art.AnimatedElement
import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuFilter2
import app.gpu.filter.OverlayTextureLoader

/**
 * 查找表滤镜
 */
class LookupIntensityFilter(tag: String) :
    AnimatedElement<GpuFilter2>(tag, GpuFilter2::class.java) {

    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as GpuFilter2
        when (key) {
            "look_up_intensity" -> {
                m.setFloat("intensity", (value as Float?) ?: 0f)
            }
            "bitmap" -> m.runOnDraw(OverlayTextureLoader(m, value as Bitmap?))
        }
    }

    override fun transformValue(key: String, value: Any?): Any? {
        return when (key) {
            "look_up_intensity"
            -> {
                // A non-Int value counts as 0 and a negative one throws. Values above 100 clamp,
                // so 150 gives 1.0f and 40 gives 0.4f.
                val intensity = (value as? Int)?:0
                if (intensity < 0)
                    throw Exception("不是中间开始调整值的滤镜不能设置负数百分比")

                // 百分比 [0,100] 线性映射到 [0,1]
                (1f - 0f) * Math.max(
                    0,
                    Math.min(100, intensity)
                ) / 100f + 0f
            }
            else -> value // 如果找不到匹配的key，返回原始value
        }

    }

    fun setIntensity(intensityPercent: Int) {
        saveParam("look_up_intensity", intensityPercent)
    }

}
