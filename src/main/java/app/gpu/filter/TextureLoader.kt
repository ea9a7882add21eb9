/*
 * Uploads a non-null bitmap as the depth texture of a Fake3dFilter2, deleting the previous depth
 * texture first and storing the new id in depthTexture. The texture is linear-filtered and clamped
 * to edge, with unpack alignment 1, and the GL calls need the thread that owns the context.
 * TextureReleaser is the matching step that deletes it and resets the id to -1.
 */
package app.gpu.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.render.util.GlTextureUtils

class TextureLoader(
    private val filter: Fake3dFilter2,
    private val currentBitmap: Bitmap
) : Runnable {
    override fun run() {
        filter.depthTexture = currentBitmap.let {
            GlTextureUtils.deleteTexture(filter.depthTexture)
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
            val bitmap = currentBitmap
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            textures[0]
        }
    }
}
