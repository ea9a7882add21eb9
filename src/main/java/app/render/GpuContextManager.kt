package app.render

import android.content.Context
import android.opengl.GLSurfaceView
import app.gpu.filter.GpuFilter

/**
 * Owns the render pipeline and the PipelineRenderer that draws it on the attached GL view, and
 * creates the layers and filters the scene asks for by class and tag.
 */
class GpuContextManager(val context: Context) : LayerHost {
    override val pipeline = RenderPipeline()
    val renderer = PipelineRenderer(pipeline)
    var glView: GLSurfaceView? = null

    /**
     * Receives every rendered layer and filter for the debug preview; null stops it.
     */
    var previewCallback: LayerCallback?
        get() = pipeline.previewCallback
        set(value) {
            pipeline.previewCallback = value
        }

    /**
     * The view renders continuously with an OpenGL ES 2 context; the renderer paces itself.
     */
    fun attachView(view: GLSurfaceView) {
        glView = view
        view.setEGLContextClientVersion(2)
        view.setRenderer(renderer)
    }

    /**
     * Asks the view for a frame, so scene changes show on screen. Without a view nothing happens.
     */
    fun renderFrame() {
        glView?.requestRender()
    }

    override fun <T : GpuLayer> getLayer(layerClass: Class<T>, tag: String): T {
        return layerClass.getDeclaredConstructor(String::class.java).newInstance(tag)
    }

    override fun <T : GpuFilter> getRenderer(processorClass: Class<T>, tag: String): T {
        return processorClass.getDeclaredConstructor().newInstance().apply { this.tag = tag }
    }
}
