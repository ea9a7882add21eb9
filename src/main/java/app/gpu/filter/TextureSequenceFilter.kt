/*
 * Cycles through the textures in textureIds, drawing the current one on a fixed QUAD_VERTICES quad
 * and advancing frameIndex once frameInterval has passed since the last switch.
 * BitmapTextureLoader fills the list, TextureDeleter frees replaced ids, and IndexSetter sets the
 * loop limit.
 */
package app.gpu.filter

import android.opengl.GLES20
import app.render.util.GlTextureUtils.QUAD_VERTICES
import app.render.util.GlTextureUtils.deleteTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 按帧间隔依次切换一组纹理进行绘制。
 */
class TextureSequenceFilter : MatrixFilter() {
	var quadBuffer: FloatBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.size * 4)
		.order(ByteOrder.nativeOrder())
		.asFloatBuffer()
		.apply { put(QUAD_VERTICES) }
	val textureIds: MutableList<Int> = mutableListOf()
	var lastFrameTime = 0L
	var frameInterval = 0L
	var frameIndex = 0
	var loopCount = 0
	var loopLimit = -1
	val texturesToDelete = mutableListOf<Int>()
	
	override fun draw() {
		if (textureIds.isNotEmpty()) {
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
			GLES20.glGetError()
		}
	}
	
	override fun destroy() {
		super.destroy()
		
		for (texture in textureIds) {
			deleteTexture(texture)
		}
		
		textureIds.clear()
	}
	
	override fun onDraw(
		textureId: Int,
		positionBuffer: FloatBuffer,
		textureCoordinateBuffer: FloatBuffer,
		presentTime: Long
	) {
		super.onDraw(textureId, positionBuffer, textureCoordinateBuffer, presentTime)
		
		// With three textures and loopLimit 2, frames run 0,1,2,0,1,2,0 and then stay on 0; -1
		// never stops. The size check also resets an index left past the end after a shorter list
		// is loaded.
		if (presentTime - lastFrameTime >= frameInterval) {
			if (textureIds.isNotEmpty()) {
				if (loopLimit == -1 || loopCount < loopLimit) {
					frameIndex++
				}
				if (frameIndex >= textureIds.size) {
					frameIndex = 0
					loopCount++
				}
			}
			lastFrameTime = presentTime
		}
	}
	
	override fun bindBuffers(positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
		super.bindBuffers(quadBuffer, textureCoordinateBuffer)
	}
	
	override fun bindTexture(textureId: Int) {
		// An index with no texture binds -1.
		super.bindTexture(textureIds.getOrNull(frameIndex) ?: -1)
	}
	
	override fun isEnabled(): Boolean {
		return false
	}
	
	override fun isGroup(): Boolean {
		return true
	}
}
