/*
 * Base for filters that blend a second texture with the main input. onInit looks up the second
 * coordinate attribute and sampler. drawExtra then binds the texture in textureId to unit 2 and
 * feeds it the same coordinates as the first input, copied into a direct buffer the filter owns.
 * The default vertex shader applies no matrix to position.
 */
package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.util.Rotation
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

open class DualInputFilter(
    vertexShader: String = """
            precision mediump float;
            
            attribute vec4 position;
            attribute vec4 inputTextureCoordinate;
            attribute vec4 inputTextureCoordinate2;
             
            varying vec2 textureCoordinate;
            varying vec2 textureCoordinate2;
             
            void main()
            {
                gl_Position = position;
                textureCoordinate = inputTextureCoordinate.xy;
                textureCoordinate2 = inputTextureCoordinate2.xy;
            }""",
    fragmentShader: String
) : GpuFilter(vertexShader, fragmentShader) {
    /**
     * -1 means there is no second texture, and drawExtra then does nothing. OverlayTextureLoader
     * sets this value.
     */
    var textureId = -1
    private var textureCoordBuffer: FloatBuffer

    init {
        val rawTextureCoord = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)
        // The NORMAL rotation coordinates only size this native-order buffer (4 bytes per float);
        // each draw overwrites its contents.
        textureCoordBuffer = ByteBuffer.allocateDirect(rawTextureCoord.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(rawTextureCoord)
            }
    }

    override fun destroy() {
        super.destroy()
        textureId = -1
    }

    override fun drawExtra(positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
        if (textureId == -1) return

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glGetError()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glGetError()
        GLES20.glUniform1i(getHandle("inputImageTexture2"), 2)
        GLES20.glGetError()
        textureCoordinateBuffer.rewind()
        textureCoordBuffer.clear()
        // This copies the caller's coordinates. The caller's buffer must hold no more floats than
        // this buffer's capacity, or put throws BufferOverflowException.
        textureCoordBuffer.put(textureCoordinateBuffer)
        textureCoordBuffer.position(0)
        GLES20.glVertexAttribPointer(
            getHandle("inputTextureCoordinate2"), 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer
        )
        GLES20.glGetError()
        GLES20.glEnableVertexAttribArray(getHandle("inputTextureCoordinate2"))
        GLES20.glGetError()
    }

    override fun onInit() {
        super.onInit()
        putHandle(
            "inputTextureCoordinate2",
            GLES20.glGetAttribLocation(getHandle("program"), "inputTextureCoordinate2")
        )
        putHandle(
            "inputImageTexture2",
            GLES20.glGetUniformLocation(getHandle("program"), "inputImageTexture2")
        )
    }
}
