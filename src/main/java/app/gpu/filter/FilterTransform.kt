package app.gpu.filter

import android.graphics.Matrix
import app.render.util.GlTextureUtils

/**
 * Mutable transform holder; matrixValues starts as its own copy of the identity matrix.
 */
class FilterTransform {
    var matrix: Matrix? = null
    var visible = false
    var scaleX = 0f
    var scaleY = 0f
    var translateX = 0f
    var translateY = 0f
    var matrixValues = GlTextureUtils.IDENTITY_MATRIX.copyOf()
    var program: GpuFilter? = null
}
