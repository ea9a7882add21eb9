/*
 * Replaces a TextureSequenceFilter's textures with one new GL texture per bitmap, kept in list
 * order, and must run with the GL context current. Old ids are not deleted here; they are queued
 * in texturesToDelete for TextureDeleter to free.
 */
package app.gpu.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

class BitmapTextureLoader(
	val owner: TextureSequenceFilter,
	val bitmaps: List<Bitmap>
) : Runnable {
	override fun run() {
		// Moving the ids before clearing keeps them reachable for deletion. An empty bitmap list
		// leaves textureIds empty, so the filter draws nothing.
		owner.texturesToDelete.addAll(owner.textureIds)
		owner.textureIds.clear()
		
		bitmaps.forEach { bitmap ->
			val list = owner.textureIds
			val result = IntArray(1)
			GLES20.glGenTextures(1, result, 0)
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, result[0])
			GLES20.glTexParameterf(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR.toFloat()
			)
			GLES20.glTexParameterf(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR.toFloat()
			)
			GLES20.glTexParameterf(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE.toFloat()
			)
			GLES20.glTexParameterf(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE.toFloat()
			)
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
			list.add(result[0])
		}
	}
}
