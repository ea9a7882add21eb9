/*
 * Uploads the first two floats of arrayValue as a vec2 uniform of the filter, resolving the
 * location at run time, so the filter's program must be current.
 */
package app.gpu.filter

import android.opengl.GLES20
import java.nio.FloatBuffer

class SetFloatVec2Task(
    val filter: GpuFilter,
    private val location: String,
    private val arrayValue: FloatArray
) : Runnable {
    override fun run() {
        "setFloatVec2, location:$location, arrayValue:$arrayValue"
        GLES20.glUniform2fv(
            filter.getHandle(location),
            1,
            FloatBuffer.wrap(arrayValue)
        )
        GLES20.glGetError()
    }
}
