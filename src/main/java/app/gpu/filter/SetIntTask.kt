/*
 * Sets an int uniform of the filter in whatever program is current when run.
 */
package app.gpu.filter

import android.opengl.GLES20
import android.opengl.GLES20.glGetError

class SetIntTask(val filter: GpuFilter, private val location: String, private val value: Int) : Runnable {

	override fun run() {
		GLES20.glUniform1i(filter.getHandle(location), value)
		glGetError()
	}
}
