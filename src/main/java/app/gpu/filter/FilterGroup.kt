/*
 * Groups filters into a container that cannot draw itself. Its leaves are found by recursively
 * flattening nested FilterGroup and AnimFilterGroup children and are exposed through
 * getFlatFilters. Init and output size go to direct children, and frame indexes go to the leaves.
 */
package app.gpu.filter

import java.nio.FloatBuffer

/**
 * 管理一系列滤镜
 */
open class FilterGroup : GpuFilter() {
    private val children = mutableListOf<GpuFilter>()
    /**
     * Rebuilt on every addFilter; getFlatFilters returns this live list, so callers see later
     * rebuilds.
     */
    private val flatChildren = mutableListOf<GpuFilter>()

    /**
     * A duplicate filter is ignored, but the flat list is still rebuilt. -1 appends. Any other
     * value inserts at that index.
     */
    fun addFilter(filter: GpuFilter, order: Int = -1) {
        if (!children.contains(filter)) {
            if (order == -1) {
                children.add(filter)
            } else {
                children.add(order, filter)
            }
        }
        updateFlatFilters()
    }

    override fun getFlatFilters(): List<GpuFilter> {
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
        // The group has no program of its own, so calling onDraw on it throws.
        throw Exception("FilterGroup不能调用onDraw方法")
    }

    override fun onInit() {
        // No program is built for the group itself; children compile theirs here, and
        // ensureInitialized then calls onInitialized for the group.
        children.forEach { it.ensureInitialized() }
        initialized = true
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
        children.forEach { it.onOutputSizeChanged(width, height) }
    }

    override fun onFrameIndex(frameIndex: Int) {
        flatChildren.forEach { it.onFrameIndex(frameIndex) }
    }

    fun updateFlatFilters() {
        flatChildren.clear()
        var temp = mutableListOf<GpuFilter>()
        children.forEach {
            val currentFilters = when (it) {
                is FilterGroup -> {
                    it.updateFlatFilters()
                    // Reads the nested group's private list directly, which Kotlin allows within
                    // the same class.
                    it.flatChildren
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
}
