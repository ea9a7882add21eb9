// Stand-in for GPUImage's GPUImageNativeLibrary, whose YUV conversion is native code that cannot
// load here: the same conversion written in Kotlin.
package jp.co.cyberagent.android.gpuimage.stub

object GPUImageNativeLibrary {

    /**
     * Converts an NV21 frame (width*height luma bytes, then V and U interleaved at half
     * resolution) to ARGB pixels, one int per pixel, row by row into [out].
     */
    @JvmStatic
    fun YUVtoARBG(yuv: ByteArray, width: Int, height: Int, out: IntArray?) {
        out ?: return
        val frameSize = width * height
        for (row in 0 until height) {
            val uvRow = frameSize + (row shr 1) * width
            for (col in 0 until width) {
                val y = maxOf((yuv[row * width + col].toInt() and 0xff) - 16, 0)
                val uvIndex = uvRow + (col and 1.inv())
                val v = (yuv[uvIndex].toInt() and 0xff) - 128
                val u = (yuv[uvIndex + 1].toInt() and 0xff) - 128
                val y1192 = 1192 * y
                val r = (y1192 + 1634 * v).coerceIn(0, 262143)
                val g = (y1192 - 833 * v - 400 * u).coerceIn(0, 262143)
                val b = (y1192 + 2066 * u).coerceIn(0, 262143)
                out[row * width + col] = -0x1000000 or (r shl 6 and 0xff0000) or (g shr 2 and 0xff00) or (b shr 10 and 0xff)
            }
        }
    }
}
