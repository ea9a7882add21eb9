/*
 * Holds the state of a multi-layer GPU render: effect and overlay layer lists, one framebuffer
 * with two textures swapped ping-pong, shared quad buffers, and the filters used for copying and
 * blending. The renderer reads these fields every frame. swapTexturesAndClear makes textureA the
 * cleared target and textureB the previous result, and applyBlend relies on that pair. Fields
 * holding GL names stay -1 or 0 until the renderer's setup task fills them.
 */
package app.render

import android.graphics.Color
import android.opengl.GLES20
import app.gpu.filter.BlendMixture
import app.gpu.filter.GpuFilter
import app.gpu.filter.SetIntTask
import app.render.util.GlTextureUtils
import jp.co.cyberagent.android.gpuimage.util.Rotation
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.Queue

/**
 * 管理多层 GPU 渲染的管线
 */
class RenderPipeline {
    // 画布宽度和高度
    var width = 0
    var height = 0

    /**
     * When set, each frame posts snapshot bitmaps of every stage to the preview window.
     */
    var previewCallback: LayerCallback? = null
    // FBO ID
    var framebufferId = 0

    /**
     * Tag of an effect layer blended on top after the overlay layers; null skips that blend.
     */
    var overlayTag: String? = null

    // 效果图层列表
    val filterLayers: MutableList<FilterLayer> = ArrayList()
    // 前景图层列表
    val overlayLayers: MutableList<PreviewLayer> = ArrayList()

    // 下一层的输入纹理 ID
    var inputTexture = -1

    // 要放在 GL 线程运行的 Runnable 队列
    val runQueue: Queue<Runnable> = LinkedList()
    // 要在一帧渲染结束后运行的 Runnable 队列
    val afterDrawQueue: Queue<Runnable> = LinkedList()

    /**
     * Each entry pairs a left and a right effect-layer tag with the mixture that merges them; a
     * null or unknown tag counts as a missing side.
     */
    var blendSteps: List<Pair<Pair<String?, String?>, BlendMixture>> = ArrayList()

    // 在屏幕上渲染背景纹理的渲染器
    val baseProcessor = GpuFilter().apply { tag = "origin" }

    // 在当前效果图层间混合的渲染器
    val mixRenderer = BlendMixture().apply {
        tag = "output_merge"
        runOnDraw(SetIntTask(this, "mixtureType", 7))
        setFloat("mixturePercent", 1.0f)
    }

    /**
     * Opaque black; swapTexturesAndClear uses only the RGB parts and forces alpha to 1.
     */
    var clearColor = 0xff000000.toInt()

    var textureA = -1
    var textureB = -1

    // 顶点坐标
    val positionBuffer = ByteBuffer.allocateDirect(GlTextureUtils.QUAD_VERTICES.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(GlTextureUtils.QUAD_VERTICES)
            }
    // 纹理坐标
    val texCoordBuffer = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false).let { coords ->
        ByteBuffer.allocateDirect(coords.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                    put(coords)
                }
    }

    // 翻转后的纹理坐标
    val flippedTexCoordBuffer = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true).let { coords ->
        ByteBuffer.allocateDirect(coords.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                    put(coords)
                }
    }

    /**
     * Only FilterLayer and PreviewLayer are stored, each once: a scene attached before its layers
     * are added hands them over both through LayerSync and through each add. The layer is
     * initialized at the current width and height, which stay 0 until resize gets a non-zero size.
     */
    fun addLayer(layer: GpuLayer) {
        if (layer in filterLayers || layer in overlayLayers) return
        when (layer) {
            is FilterLayer -> {
                filterLayers.add(layer)
                reindexLayers(filterLayers)
            }
            is PreviewLayer -> {
                overlayLayers.add(layer)
                reindexLayers(overlayLayers)
            }
        }
        // Runs for every layer passed in, including types that are stored in neither list.
        layer.filterList.reset()
        layer.initialize(width, height)
    }

    /**
     * 用于处理两个效果层之间的混合。
     */
    fun applyBlend(step: Pair<Pair<String?, String?>, BlendMixture>, presentTime: Long, first: Boolean) {
        val (tags, processor) = step
        val (leftTag, rightTag) = tags
        // With duplicate tags the first matching layer is used.
        val leftLayer  = filterLayers.firstOrNull { it.tag == leftTag }
        val rightLayer = filterLayers.firstOrNull { it.tag == rightTag }

        // If neither tag matches, nothing is swapped or drawn, so textureA keeps the previous
        // result.
        if (leftLayer != null || rightLayer != null) {
            swapTexturesAndClear()
            // Example: for step (a, b) with both found, a's texture is the input and b's is the
            // second texture; the previous result in textureB is not used.
            if (leftLayer != null && rightLayer != null) {
                // 当左右两侧都存在图层时，就将两侧合并
                processor.textureId = rightLayer.textureId
                processor.onDraw(leftLayer.textureId, positionBuffer, flippedTexCoordBuffer, presentTime)
            }
            else if (leftLayer != null) {
                // 左侧有图层时
                if (first) {
                    // A lone left layer on the first step is just copied into the target.
                    baseProcessor.onDraw(leftLayer.textureId, positionBuffer, flippedTexCoordBuffer, presentTime)
                }
                else {
                    // Later steps blend the left layer over the previous result, which the swap
                    // just moved into textureB.
                    processor.textureId = textureB
                    processor.onDraw(leftLayer.textureId, positionBuffer, flippedTexCoordBuffer, presentTime)
                }
            }
            else if (rightLayer != null) {
                // 右侧有图层时
                if (first) {
                    baseProcessor.onDraw(rightLayer.textureId, positionBuffer, flippedTexCoordBuffer, presentTime)
                }
                else {
                    // For a lone right layer the roles flip: the previous result is the input and
                    // the right layer is the second texture.
                    processor.textureId = rightLayer.textureId
                    processor.onDraw(textureB, positionBuffer, flippedTexCoordBuffer, presentTime)
                }
            }
        }
    }

    /**
     * 清空前景图层
     */
    fun clearOverlayLayers() {
        overlayLayers.forEach { it.release() }
        overlayLayers.clear()
        reindexLayers(overlayLayers)
    }

    /**
     * 清空效果图层
     */
    fun clearFilterLayers() {
        filterLayers.forEach { it.release() }
        filterLayers.clear()
        reindexLayers(filterLayers)
    }

    fun reindexLayers(list: List<GpuLayer>) {
        if (list.isNotEmpty()) {
            list.forEachIndexed { _, _ ->
                list.size - 1
            }
        }
    }

    /**
     * 当屏幕/窗口的大小发生变化时
     */
    fun resize(w: Int, h: Int) {
        // A zero width or height is ignored, keeping the last size for layers and filters.
        if (w != 0 && h != 0) {
            width = w
            height = h
            (filterLayers + overlayLayers).forEach {
                it.initialize(w, h)
            }
            baseProcessor.onOutputSizeChanged(w, h)
            mixRenderer.outputWidth = w
            mixRenderer.outputHeight = h
        }
    }

    fun drainQueue(queue: Queue<Runnable>) {
        synchronized(queue) {
            while (!queue.isEmpty()) {
                queue.poll()?.run()
            }
        }
    }

    /**
     * Tasks queued here run on the GL thread during the next drawn frame, before any layer
     * renders.
     */
    fun queueRunnable(runnable: Runnable) {
        synchronized(runQueue) {
            runQueue.add(runnable)
        }
    }

    fun swapTexturesAndClear() {
        val tmp = textureA
        textureA = textureB
        textureB = tmp

        // Needs the pipeline framebuffer to be bound, since the new textureA is attached to
        // whichever framebuffer is current.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureA, 0)
        GLES20.glGetError()
        GlTextureUtils.resetState()
        GLES20.glClearColor(Color.red(clearColor) / 255f, Color.green(clearColor) / 255f, Color.blue(clearColor) / 255f, 1f)
        GLES20.glGetError()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glGetError()
    }
}
