package app.render.gl

import app.render.util.GlTextureUtils

/**
 * Model transform (scale, rotation in turns, translation) and the camera (eye, aspect) of a
 * MatrixFilter, with the matrices built from them. dirty marks the projection and view for a
 * rebuild.
 */
class MatrixTransform {
    var scaleX = 1f
    var scaleY = 1f
    var rotation = 0f
    var translateX = 0f
    var translateY = 0f
    var eyeX = 0f
    var eyeY = 0f
    var aspect = 1f
    var dirty = true
    val matrix = GlTextureUtils.IDENTITY_MATRIX.copyOf()
    val projection = FloatArray(16)
    val view = FloatArray(16)
    val viewProjection = FloatArray(16)
    val mvp = GlTextureUtils.IDENTITY_MATRIX.copyOf()

    /**
     * A null argument leaves that axis unchanged.
     */
    fun setScale(x: Float? = null, y: Float? = null) {
        x?.let { scaleX = it }
        y?.let { scaleY = it }
    }

    fun setTranslate(x: Float? = null, y: Float? = null) {
        x?.let { translateX = it }
        y?.let { translateY = it }
    }

    /**
     * Moving the eye changes the view matrix, so it is marked for a rebuild.
     */
    fun setEye(x: Float? = null, y: Float? = null) {
        x?.let { eyeX = it }
        y?.let { eyeY = it }
        dirty = true
    }
}
