/*
 * Groups child filters into one animated filter. Children are kept in insertion order, and every
 * add rebuilds a flattened list of leaf filters by recursively expanding nested FilterGroup and
 * AnimFilterGroup members. Animation settings given to the group are copied to each direct child
 * that is an AnimatedFilter. Init and output size go to the direct children, while frame indexes
 * go to the flattened leaves. The group has no program of its own, so drawing, present-time and
 * keyframe updates throw here, and its filters are reached through getFlatFilters.
 */
package app.gpu.filter

import app.gpu.filter.anim.interpolator.Interpolator
import app.gpu.filter.anim.keyframe.KeyFrameGroup
import app.gpu.filter.anim.keyframe.KeyFrameProperty
import java.nio.FloatBuffer

open class AnimFilterGroup : AnimatedFilter() {
    private val children = mutableListOf<GpuFilter>()
    /**
     * Leaf filters in drawing order, rebuilt by updateFlatFilters. getFlatFilters hands out this
     * same list, not a copy, and subclasses read it by index.
     */
    protected val flatChildren = mutableListOf<GpuFilter>()

    /**
     * Duplicates are checked only among direct children. An order other than -1 must lie in
     * 0..children.size, or the list insert throws; with children [A, B], addFilter(C, 1) gives [A,
     * C, B].
     */
    fun addFilter(filter: GpuFilter, order: Int = -1) {
        if (!children.contains(filter)) {//添加子滤镜
            if (order == -1) {
                children.add(filter)
            } else {
                children.add(order, filter)
            }

        }
        updateFlatFilters()
    }

    override fun setRepeatMode(repeatMode: Int) {
        super.setRepeatMode(repeatMode)
        // A filter nested inside a plain FilterGroup child is not an AnimatedFilter at this level,
        // so it does not receive these settings.
        children.forEach {
            (it as? AnimatedFilter)?.setRepeatMode(repeatMode)
        }
    }

    override fun setDuration(duration: Long) {
        super.setDuration(duration)
        children.forEach {
            (it as? AnimatedFilter)?.setDuration(duration)
        }
    }

    override fun setInterpolator(interpolator: Interpolator?) {
        super.setInterpolator(interpolator)
        children.forEach {
            (it as? AnimatedFilter)?.setInterpolator(interpolator)
        }
    }

    override fun setSpeed(speed: Float) {
        super.setSpeed(speed)
        children.forEach {
            (it as? AnimatedFilter)?.setSpeed(speed)
        }
    }

    fun updateFlatFilters() {
        flatChildren.clear()
        val temp = mutableListOf<GpuFilter>()
        children.forEach {
            // Nested groups rebuild their own lists first, so children [B, group(C, D)] flatten to
            // [B, C, D].
            val currentFilters = when (it) {
                is FilterGroup -> {
                    it.updateFlatFilters()
                    it.getFlatFilters()
                }
                is AnimFilterGroup -> {
                    it.updateFlatFilters()
                    it.getFlatFilters()
                }
                else -> listOf(it)
            }
            temp.addAll(currentFilters)
        }
        flatChildren.addAll(temp)
    }

    override fun getFlatFilters(): MutableList<GpuFilter> {
        return flatChildren
    }

    override fun destroy() {
        children.forEach { it.destroy() }
        children.clear()
        flatChildren.clear()
    }

    override fun onDraw(
        textureId: Int,
        positionBuffer: FloatBuffer,
        textureCoordinateBuffer: FloatBuffer,
        presentTime: Long
    ) {
        throw Exception("GPUXImageAnimFilterGroup 不能调用 onDraw方法")
    }

    override fun onInit() {
        children.forEach { it.ensureInitialized() }
        initialized = true
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
        children.forEach { it.onOutputSizeChanged(width, height) }
    }

    override fun onPresentTimeUpdate(presentTime: Long) {
        throw Exception("GPUXImageAnimFilterGroup 不能调用 onPresentTimeUpdate方法")
    }

    override fun onFrameIndex(frameIndex: Int) {
        flatChildren.forEach { it.onFrameIndex(frameIndex) }
    }


    override fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>) {
        throw Exception("GPUXImageAnimFilterGroup 不能调用 onAnimValueUpdate方法")
    }

    override fun setAnimationActive(animationActive: Boolean) {
        children.forEach {
            (it as? AnimatedFilter)?.setAnimationActive(animationActive)
        }
    }

    override fun setKeyFrameGroups(list: List<KeyFrameGroup>) {
        super.setKeyFrameGroups(list)
        children.forEach {
            (it as? AnimatedFilter)?.setKeyFrameGroups(list)
        }
    }

    override fun setRepeatCount(repeatCount: Int) {
        super.setRepeatCount(repeatCount)
        children.forEach {
            (it as? AnimatedFilter)?.setRepeatCount(repeatCount)
        }
    }
}
