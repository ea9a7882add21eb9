package app.gpu.filter

import android.graphics.Matrix
import app.render.util.GlTextureUtils

/**
 * Mutable transform holder; mv starts as its own copy of the identity matrix.
 */
class FilterTransform {
    var m: Matrix? = null
    var visible = false
    var sx = 0f
    var sy = 0f
    var tx = 0f
    var ty = 0f
    var mv = GlTextureUtils.IDENTITY_MATRIX.copyOf()
    var program: GpuFilter? = null
}
