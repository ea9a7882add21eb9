/*
 * Replaces the second input texture of a DualInputFilter and issues GL calls, so it must run where
 * the context is current. With a bitmap it deletes the old texture and uploads a new
 * linear-filtered, edge-clamped one. With null it deletes the old texture and stores -1, which
 * makes drawExtra skip the second input.
 */
package app.gpu.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.render.util.GlTextureUtils

class OverlayTextureLoader(
    private val filter: DualInputFilter,
    private val currentBitmap: Bitmap?
) : Runnable {
    override fun run() {
        filter.textureId = currentBitmap?.let {
            // Each branch releases the previous id before textureId is overwritten.
            GlTextureUtils.deleteTexture(filter.textureId)
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0)
            textures[0]
        } ?: run {
            GlTextureUtils.deleteTexture(filter.textureId)
            -1
        }
    }
}
