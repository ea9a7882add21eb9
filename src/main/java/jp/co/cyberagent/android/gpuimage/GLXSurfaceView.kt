package jp.co.cyberagent.android.gpuimage

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import app.art.ArtContext

/**
 * The editor's GL view: a GLSurfaceView that GpuContextManager.attachView gives its renderer,
 * holding in artContext the scene it shows.
 */
class GLXSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs) {
    var artContext: ArtContext? = null
}
