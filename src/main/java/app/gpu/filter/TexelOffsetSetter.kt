/*
 * When run, sets the horizontal texel offset to offset / outputWidth, e.g. 2 on 1080 gives about
 * 0.00185, and sets the vertical offset to 0.
 */
package app.gpu.filter

import android.opengl.GLES20

class TexelOffsetSetter(
	val owner: TexelOffsetFilter,
	val offset: Float
) : Runnable {
	override fun run() {
		GLES20.glUniform1f(owner.getHandle("texelWidthOffset"), offset / owner.outputWidth)
		GLES20.glUniform1f(owner.getHandle("texelHeightOffset"), 0f)
	}
}
