/*
 * Sets a vertical-only texel offset on a TexelOffsetFilter: the width offset is 0 and the height
 * offset is texelHeight / outputHeight, e.g. 2 / 1000 = 0.002.
 */
package app.gpu.filter

import android.opengl.GLES20

class TexelHeightSetter(
    private val filter: TexelOffsetFilter,
    private val texelHeight: Float
) : Runnable {
    override fun run() {
        GLES20.glUniform1f(filter.getHandle("texelWidthOffset"), 0.0f)
        GLES20.glGetError()
        GLES20.glUniform1f(filter.getHandle("texelHeightOffset"), texelHeight / filter.outputHeight)
        GLES20.glGetError()
    }
}
