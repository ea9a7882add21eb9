/*
 * Base for TensorFlow Lite models: loads the model bytes into an Interpreter, optionally with a
 * GPU delegate, and leaves input and output buffers for subclasses.
 */
package ml.model

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

abstract class TfliteModel(device: Device, numThreads: Int, bytes: ByteArray) {
    enum class Device { CPU, GPU }

    lateinit var interpreter: Interpreter

    var inputBuffer: ByteBuffer? = null

    var outputBuffer: ByteBuffer? = null

    init {
        // The interpreter reads the model from a direct buffer in native byte order.
        val buffer = ByteBuffer.allocateDirect(bytes.size).apply {
            order(ByteOrder.nativeOrder())
            put(bytes)
        }
        val options = Interpreter.Options().apply {
            if (device == Device.GPU) {
                addDelegate(GpuDelegate())
            }
            setNumThreads(numThreads)
        }
        interpreter = Interpreter(buffer, options)
    }
}
