package ml.model

import java.nio.ByteBuffer
import java.nio.ByteOrder
import m.b.a.c
import org.tensorflow.lite.gpu.GpuDelegate

abstract class TfliteModel(device: Device, numThreads: Int, bytes: ByteArray) {
    enum class Device { CPU, GPU }

    lateinit var interpreter: c

    var inputBuffer: ByteBuffer? = null

    var outputBuffer: ByteBuffer? = null

    init {
        // Copies the model bytes into a direct, native-order buffer. Only this copy is handed to
        // the constructor.
        val buffer = ByteBuffer.allocateDirect(bytes.size).apply {
            order(ByteOrder.nativeOrder())
            put(bytes)
        }
        val options = c.a().apply {
            if (device == Device.GPU) {
                b.add(GpuDelegate())
            }
            a = numThreads
        }
        interpreter = c(buffer, options)
    }
}
