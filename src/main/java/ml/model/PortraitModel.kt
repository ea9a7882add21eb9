/*
 * Runs a TensorFlow Lite model on 256 by 256 bitmaps, reusing one input and one output buffer
 * across calls.
 */
package ml.model

import android.graphics.Bitmap
import app.image.BitmapEffects
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PortraitModel(device: TfliteModel.Device, numThreads: Int, buffer: ByteArray) :
    TfliteModel(device, numThreads, buffer) {

    init {
        // 256*256*12 bytes gives 12 bytes for each of the 65,536 input pixels; the output allows 4
        // bytes per pixel.
        inputBuffer = ByteBuffer.allocateDirect(256 * 256 * 12).order(ByteOrder.nativeOrder());
        inputBuffer?.rewind()
        outputBuffer = ByteBuffer.allocateDirect(256 * 256 * 4).order(ByteOrder.nativeOrder());
        outputBuffer?.rewind()
    }

    fun infer(bitmap: Bitmap) : ByteBuffer? {
        val input = inputBuffer!!
        BitmapEffects.bitmapToFloatBuffer(
            bitmap, input, 256, 256, 127.5f, 127.5f)
        inputBuffer = input
        interpreter.run(input, outputBuffer)
        // The same output buffer is returned each time, so the next infer call overwrites its
        // contents.
        return outputBuffer
    }

    val threads = 4
    val sizeCache = Pair(256, 256)

    fun close() {
        inputBuffer?.clear()
        outputBuffer?.clear()
        interpreter.close()
    }
}
