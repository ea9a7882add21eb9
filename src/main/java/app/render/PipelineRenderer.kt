/*
 * Drives a RenderPipeline from a GLSurfaceView or GLTextureView render thread. The constructor
 * queues GL setup that runs at the first onDrawFrame, because GL calls need the render thread.
 * Each frame drains eventQueue, renders every effect layer offscreen and merges the layers by the
 * pipeline's blend steps. It then runs the overlay layers and the overlay blend and draws the
 * result to the screen. With a preview callback it posts snapshots at each stage, and drawQueue
 * runs after every frame.
 */
package app.render

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import app.crash.Logger
import app.edit.obteren.ClearPreviewTask
import app.edit.obteren.MixtureTask
import app.edit.obteren.ShowResultTask
import app.render.util.FrameFlags
import app.render.util.GlTextureUtils
import app.render.timing.FrameLimiter
import app.render.timing.FrameRateLimiter
import com.dordedex.snapcam.edit.EditorPreviewWindowManager
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import jp.co.cyberagent.android.gpuimage.GLTextureView
import java.util.LinkedList
import java.util.Queue

class PipelineRenderer(@JvmField var layer: RenderPipeline) :
        GLSurfaceView.Renderer, GLTextureView.Renderer {

    var viewWidth: Int = 0
    var viewHeight: Int = 0
    /**
     * While true, onDrawFrame returns at once, so queued tasks wait and nothing is drawn.
     */
    var paused = false

    val eventQueue: Queue<Runnable> = LinkedList()
    val drawQueue: Queue<Runnable> = LinkedList()

    var frameClock: FrameLimiter = FrameRateLimiter(25)

    init {
        val runnable = Runnable {
            val layer = layer

            run {
                val buffer = IntArray(1)
                GLES20.glGenFramebuffers(1, buffer, 0)
                GLES20.glGetError()
                layer.framebufferId = buffer[0]
            }

            run {
                val buffer = IntArray(2)
                GLES20.glGenTextures(2, buffer, 0)
                for (i in 0..1) {
                    // Both textures get the pipeline's size at the time this task runs; they
                    // become the ping-pong pair textureA and textureB.
                    GlTextureUtils.allocateTexture(buffer[i], layer.width, layer.height)
                }
                layer.textureA = buffer[0]
                layer.textureB = buffer[1]
            }

            layer.baseProcessor.ensureInitialized()
            layer.mixRenderer.ensureInitialized()
            // Resize does nothing while the view size is still 0, leaving the pipeline at its
            // current size.
            this.layer.resize(viewWidth, viewHeight)
        }
        synchronized(eventQueue) {
            eventQueue.add(runnable)
        }
    }

    // ========== 按顺序执行队列 ==========
    fun drainQueue(queue: Queue<Runnable>) {
        // The lock is held while tasks run, so other threads adding to this queue block until it
        // is empty; a task queuing onto it from this thread runs in the same pass.
        synchronized(queue) {
            while (!queue.isEmpty()) {
                queue.poll()?.run()
            }
        }
    }

    // 用于绘制预览或图片
    override fun onDrawFrame(gl: GL10) {
        if (paused) {
            return
        }
        drainQueue(eventQueue)
        frameClock.waitForNextFrame()
        // 清空屏幕
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        with(layer) {
            // 当前帧的时间戳
            val presentTime = frameClock.getTotalInterval()

            // Only with a preview callback: restart item numbering and drop every pending message
            // on the preview handler, so snapshots from an earlier frame are not shown.
            if (previewCallback != null) {
                // 绘制开始
                Logger.logChunked("edit_preview", "开始绘制")
                EditorPreviewWindowManager.itemIndex = 0
                EditorPreviewWindowManager.handler.removeCallbacksAndMessages(null)
            }

            // 运行排队的 Runnable
            drainQueue(runQueue)

            inputTexture = -1
            // With no effect layers only the cleared default framebuffer is shown; blends and
            // overlays are skipped.
            if (filterLayers.isEmpty()) {
                // 没有效果图层时直接绑定默认帧缓冲
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                GLES20.glGetError()
            }
            else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
                GLES20.glGetError()
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glGetError()
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                GLES20.glGetError()

                // 迭代每个效果图层
                filterLayers.forEach { layer ->
                    layer.filterList.reset()  // 重置效果链
                    layer.hashCode()
                    layer.render(inputTexture, presentTime, previewCallback)
                }
                swapTexturesAndClear()  // 交换帧缓冲纹理（ping-pong机制）

                var first = true
                val steps = blendSteps.toList()
                steps.forEach { step ->
                    applyBlend(step, presentTime, first)
                    // Only the first step may copy a lone layer straight into the target; later
                    // steps blend onto the previous result.
                    first = false
                }

                if (previewCallback != null) {
                    val captureBitmap = GlTextureUtils.captureBitmap(width, height)
                    EditorPreviewWindowManager.handler.post(MixtureTask(captureBitmap))
                }

                // ----- 处理前景图层 -----
                val overlayLayers = overlayLayers.toList()
                if (overlayLayers.isNotEmpty()) {
                    // 依次渲染前景图层
                    var overlayInputTexture = textureA
                    overlayLayers.forEach { layer ->
                        layer.render(overlayInputTexture, presentTime, previewCallback)
                        if (layer.filtersApplied) {
                            overlayInputTexture = layer.textureId
                        }
                    }
                    // If any overlay drew, its output is copied back into the ping-pong target
                    // with the flipped coordinates; otherwise textureA already holds the result.
                    if (overlayInputTexture != textureA) {
                        swapTexturesAndClear()
                        baseProcessor.onDraw(overlayInputTexture, positionBuffer, flippedTexCoordBuffer, presentTime)
                    }
                }

                overlayTag?.let {
                    // Blends the effect layer tagged overlayTag onto the current result with
                    // mixRenderer as a non-first step, so an unknown tag draws nothing.
                    val tags = Pair(it, null)
                    val blendStep = Pair(tags,mixRenderer)
                    applyBlend(blendStep, 0, false)
                }

                if (previewCallback != null) {
                    val captureBitmap = GlTextureUtils.captureBitmap(width, height)
                    EditorPreviewWindowManager.handler.post(ShowResultTask(captureBitmap))
                }

                // 交换输出
                swapTexturesAndClear()
                // After the swap above, textureB holds the final image, which is drawn to the
                // default framebuffer with unflipped coordinates.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                GLES20.glGetError()
                baseProcessor.onDraw(textureB, positionBuffer, texCoordBuffer, 0)
            }

            drainQueue(afterDrawQueue)
            if (previewCallback != null) {
                // 绘制结束
                Logger.logChunked("edit_preview", "绘制结束")
                EditorPreviewWindowManager.handler.post(ClearPreviewTask)
            }
        }

        frameClock.logFps()
        drainQueue(drawQueue)

        // isRendered is true only for the one frame drawn after enabled was set, and this frame
        // clears enabled.
        if (FrameFlags.enabled) {
            FrameFlags.isRendered = true
            FrameFlags.enabled = false
        }
        else {
            FrameFlags.isRendered = false
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        GLES20.glViewport(0, 0, width, height)
        layer.resize(width, height)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Later clears use the pipeline's clearColor, because swapTexturesAndClear sets it on
        // every swap.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

}
