/*
 * Replaces the foreground texture of a Fake3dFilter. It deletes the current texture, then uploads
 * the bitmap as a new linear-filtered, edge-clamped 2D texture and stores its id; a null bitmap
 * stores -1 instead. It issues GL calls directly, so it must run on the thread that owns the GL
 * context.
 */
package app.gpu.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.render.util.GlTextureUtils

class Fake3dTextureLoader(
    private val filter: Fake3dFilter,
    private val currentBitmap: Bitmap?
) : Runnable {
    override fun run() {
        GlTextureUtils.deleteTexture(filter.textureId)
        filter.textureId = currentBitmap?.let {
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
            // A row alignment of 1 accepts bitmaps whose row length is not a multiple of 4 bytes.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0)
            textures[0]
        } ?: -1
        val textureId = filter.textureId
    }
}
