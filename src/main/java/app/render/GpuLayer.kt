package app.render

import android.opengl.GLES20
import app.gpu.filter.GpuFilter
import app.render.util.GlTextureUtils
import jp.co.cyberagent.android.gpuimage.util.Rotation
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.LinkedList
import java.util.Queue

/**
 * A layer of the pipeline: a chain of filters drawn through the pipeline's bound framebuffer into
 * the layer's two textures in turn. textureId holds the latest output and spareTextureId the one
 * before it, the input of the next filter.
 */
abstract class GpuLayer(val tag: String) {
    val filterList = FilterList()
    var filtersApplied = false
    var width = 0
    var height = 0
    var textureId = -1
    var spareTextureId = -1
    private val textures = intArrayOf(-1, -1)
    private val runOnDraw: Queue<Runnable> = LinkedList()

    private val positionBuffer = floatBufferOf(GlTextureUtils.QUAD_VERTICES)
    /**
     * Flipped, so every framebuffer texture keeps the first row at the top, like an uploaded
     * bitmap.
     */
    private val textureCoordinateBuffer =
        floatBufferOf(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true))

    /**
     * The filters added to the layer, and in filters the leaves to draw, with groups flattened.
     */
    inner class FilterList {
        private val added = mutableListOf<GpuFilter>()
        val filters = mutableListOf<GpuFilter>()

        /**
         * Rebuilds filters from the added list, so a group's current leaves are drawn.
         */
        fun reset() {
            filters.clear()
            added.forEach { filters.addAll(it.getFlatFilters()) }
        }

        fun add(filter: GpuFilter, index: Int) {
            if (index == -1) added.add(filter) else added.add(index, filter)
            filter.ensureInitialized()
            filter.onOutputSizeChanged(width, height)
            reset()
        }

        fun remove(filter: GpuFilter) {
            added.remove(filter)
            reset()
        }

        fun sizeChanged() {
            added.forEach { it.onOutputSizeChanged(width, height) }
        }

        fun clear() {
            added.clear()
            filters.clear()
        }
    }

    /**
     * -1 appends. Runs on the GL thread: the filter is initialized and sized to the layer.
     */
    fun addFilter(filter: GpuFilter, index: Int) {
        filterList.add(filter, index)
    }

    fun runOnDraw(runnable: Runnable) {
        synchronized(runOnDraw) {
            runOnDraw.add(runnable)
        }
    }

    /**
     * (Re)creates the two textures at the given size, and resizes the filters.
     */
    fun initialize(width: Int, height: Int) {
        releaseTextures()
        this.width = width
        this.height = height
        GLES20.glGenTextures(2, textures, 0)
        textures.forEach { GlTextureUtils.allocateTexture(it, width, height) }
        filterList.sizeChanged()
    }

    /**
     * Attaches the texture that did not hold the latest output to the bound framebuffer and clears
     * it. The input given to render is never drawn into.
     */
    fun bindNextFramebuffer() {
        val next = if (textureId == textures[0]) textures[1] else textures[0]
        spareTextureId = textureId
        textureId = next
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glGetError()
    }

    /**
     * Runs the queued tasks, then draws the chain starting from inputTexture. Afterwards textureId
     * is the layer's output when filtersApplied is true.
     */
    fun render(inputTexture: Int, presentTime: Long, callback: LayerCallback?) {
        synchronized(runOnDraw) {
            while (runOnDraw.isNotEmpty()) {
                runOnDraw.poll()?.run()
            }
        }
        textureId = inputTexture
        draw(inputTexture, presentTime, callback, positionBuffer, textureCoordinateBuffer)
    }

    abstract fun draw(preLayerTextureId: Int, presentTime: Long, callback: LayerCallback?, positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer)

    /**
     * Frees the textures and forgets the filters; the filters themselves are destroyed by their
     * elements.
     */
    fun release() {
        releaseTextures()
        filterList.clear()
        synchronized(runOnDraw) {
            runOnDraw.clear()
        }
    }

    private fun releaseTextures() {
        textures.forEachIndexed { i, id ->
            GlTextureUtils.deleteTexture(id)
            textures[i] = -1
        }
        textureId = -1
        spareTextureId = -1
    }

    private fun floatBufferOf(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
