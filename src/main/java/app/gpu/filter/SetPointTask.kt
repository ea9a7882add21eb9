/*
 * Writes a PointF as a vec2 uniform, x then y, into the program current when run;
 * BulgeDistortionFilter queues one for its center.
 */
package app.gpu.filter

import android.graphics.PointF
import android.opengl.GLES20

class SetPointTask(val filter: GpuFilter, private val location: String, private val point: PointF) : Runnable {
    override fun run() {
        "setPoint, location:$location, point:$point"

        GLES20.glUniform2fv(
            filter.getHandle(location),
            1,
            floatArrayOf(point.x, point.y),
            0
        )
        GLES20.glGetError()
    }
}
