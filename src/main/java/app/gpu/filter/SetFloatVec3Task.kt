/*
 * Writes the first three floats of arrayValue to a vec3 uniform of the filter; the program current
 * when run receives it.
 */
package app.gpu.filter

import android.opengl.GLES20
import android.opengl.GLES20.glGetError
import java.nio.FloatBuffer

class SetFloatVec3Task(
    val filter: GpuFilter,
    private val location: String,
    private val arrayValue: FloatArray
) : Runnable {
    override fun run() {
        "setFloatVec3, location:$location, arrayValue:$arrayValue"

        GLES20.glUniform3fv(filter.getHandle(location), 1, FloatBuffer.wrap(arrayValue))
        glGetError()
    }
}
