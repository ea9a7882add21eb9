/*
 * Wraps one OpenGL ES 2.0 program that draws a texture onto a quad. ensureInitialized compiles and
 * links the shaders and records attribute and uniform locations in a name-keyed map. onDraw then
 * binds the program, drains queued tasks, uploads the matrix, binds vertex buffers and the
 * texture, draws a four-vertex strip and unbinds everything. Uniform changes are queued as
 * Runnables so they run on the drawing thread while the program is current, and subclasses add
 * work through the open hooks in onDraw.
 */
package app.gpu.filter

import android.opengl.GLES20
import android.opengl.GLES20.glGetError
import androidx.annotation.WorkerThread
import app.render.util.GlTextureUtils
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils
import java.nio.FloatBuffer
import java.util.LinkedList
import java.util.Queue

open class GpuFilter constructor(
    open val vertexShader: String = """
            precision mediump float;
            uniform mat4 u_Matrix;
            attribute vec4 position;
            attribute vec4 inputTextureCoordinate;
            varying vec2 textureCoordinate;
            
            void main()
            {
                gl_Position = u_Matrix * position;
                textureCoordinate = inputTextureCoordinate.xy;
            }
        """,
    open val fragmentShader: String = """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            
            void main()
            {
                gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
            }
        """

) {
    protected var initialized = false
    var outputWidth = 0
    var outputHeight = 0
    /**
     * A private copy, so changes to one filter's matrix leave the shared identity constant and
     * other filters untouched.
     */
    protected var mvpMatrix = GlTextureUtils.IDENTITY_MATRIX.copyOf()
    var tag: String = ""
    /**
     * Drained in onDraw after glUseProgram, so uniform writes queued here land in this filter's
     * program; runOnDrawEnd is drained after the program is unbound.
     */
    private val runOnDraw: Queue<Runnable> = LinkedList()
    val runOnDrawEnd: Queue<Runnable> = LinkedList()
    private val uniformHandles = mutableMapOf<String, Int>()

    open fun getFlatFilters(): List<GpuFilter> {
        return listOf(this)
    }

    fun getHandle(key: String): Int {
        // Unknown keys give -1, a location that glUniform calls silently ignore, so a missing
        // uniform is skipped without an error.
        return uniformHandles[key] ?: HANDLE_INVALID
    }

    fun putHandle(key: String, handle: Int) {
        uniformHandles[key] = handle
    }

    /***
     * 确保已经初始化
     */
    @WorkerThread
    fun ensureInitialized() {
        // onInitialized runs after onInit, so overrides can queue defaults against handles that
        // now exist. The flag is set by onInitialized or by a group's onInit, not here.
        if (!initialized) {//如果没有初始化
            onInit()//初始化
            onInitialized()//已经初始化完成
        }
    }

    open fun isEnabled(): Boolean {
        return true
    }

    open fun isGroup(): Boolean {
        return false
    }

    /***
     * 销毁，background thread调用
     */
    @WorkerThread
    open fun destroy() {
        // The program is deleted only when onInit has stored a handle; the handle map and both
        // task queues are then emptied.
        if (getHandle(HANDLE_KEY_PROGRAM) != HANDLE_INVALID) {
            GLES20.glDeleteProgram(getHandle(HANDLE_KEY_PROGRAM))
        }
        uniformHandles.clear()
        synchronized(runOnDraw) {
            runOnDraw.clear()
        }
        synchronized(runOnDrawEnd) {
            runOnDrawEnd.clear()
        }
    }

    @WorkerThread
    open fun onDraw(
        textureId: Int, positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer,
        presentTime: Long
    ) {
        ensureInitialized()
        // Binding the program first is required: the queued tasks, the matrix upload and the hooks
        // below all write uniforms of the current program.
        GLES20.glUseProgram(getHandle(HANDLE_KEY_PROGRAM))
        // The error code is read and discarded, which only clears GL's error flag.
        glGetError()
        runAll(runOnDraw)
        onPresentTimeUpdate(presentTime)//更新时间
        onPreDraw()
        //更新一些属性之后
        GLES20.glUniformMatrix4fv(getHandle(HANDLE_KEY_MATRIX), 1, false, mvpMatrix, 0)
        glGetError()
        bindBuffers(positionBuffer, textureCoordinateBuffer)
        bindTexture(textureId)
        drawExtra(positionBuffer, textureCoordinateBuffer)
        draw()
        GLES20.glDisableVertexAttribArray(getHandle(HANDLE_KEY_POSITION))
        glGetError()
        GLES20.glDisableVertexAttribArray(getHandle(HANDLE_KEY_TEXTURE_COORD_INPUT))
        glGetError()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        glGetError()
        GLES20.glUseProgram(0)
        glGetError()

        // Runs after the program has been set back to 0, so these tasks see no program bound.
        runAll(runOnDrawEnd)
    }

    @WorkerThread
    protected open fun onInit() {
        // 创建Program
        val vertexShaderHandle = OpenGlUtils.loadShader(vertexShader, GLES20.GL_VERTEX_SHADER)
        // Stays 0 if either shader fails to compile or the link fails, and the location lookups
        // below then run against program 0.
        var programHandle = 0
        if (vertexShaderHandle != 0) {
            val pixelShaderHandle =
                OpenGlUtils.loadShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER)
            if (pixelShaderHandle != 0) {
                programHandle = GLES20.glCreateProgram()
                GLES20.glAttachShader(programHandle, vertexShaderHandle)
                GLES20.glAttachShader(programHandle, pixelShaderHandle)
                GLES20.glLinkProgram(programHandle)

                val linkStatus = IntArray(1)
                GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0)
                // 若链接失败则程序句柄为0
                if (linkStatus[0] <= 0) {
                    GLES20.glDeleteProgram(programHandle)
                    GLES20.glDeleteShader(vertexShaderHandle)
                    GLES20.glDeleteShader(pixelShaderHandle)
                    programHandle = 0
                } else {
                    // 释放着色器
                    GLES20.glDeleteShader(vertexShaderHandle)
                    // Attached shaders are only flagged for deletion and live until the program
                    // itself is deleted.
                    GLES20.glDeleteShader(pixelShaderHandle)
                }
            } else {
                GLES20.glDeleteShader(vertexShaderHandle)
            }
        }

        val positionPointer = GLES20.glGetAttribLocation(programHandle, "position")
        val inputTextureCoordinatePointer =
            GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate")
        val textureUniform = GLES20.glGetUniformLocation(programHandle, "inputImageTexture")
        val mvpMatrixUniform = GLES20.glGetUniformLocation(programHandle, "u_Matrix")
        putHandle(HANDLE_KEY_PROGRAM, programHandle)
        putHandle(HANDLE_KEY_POSITION, positionPointer)
        putHandle(HANDLE_KEY_TEXTURE_COORD_INPUT, inputTextureCoordinatePointer)
        putHandle(HANDLE_KEY_TEXTURE_INPUT, textureUniform)
        putHandle(HANDLE_KEY_MATRIX, mvpMatrixUniform)
    }

    @WorkerThread
    open fun onInitialized() {
        initialized = true
    }

    @WorkerThread
    open fun onOutputSizeChanged(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    protected open fun onPresentTimeUpdate(presentTime: Long) {

    }


    protected open fun onPreDraw() {

    }

    open fun draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        glGetError()
    }

    protected open fun bindBuffers(positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
        // Rewinding makes GL read from the first float. Each vertex is two tightly packed floats
        // (stride 0) and draw uses four, so each buffer needs at least 8 floats.
        positionBuffer.rewind()
        GLES20.glVertexAttribPointer(
            getHandle(HANDLE_KEY_POSITION),
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            positionBuffer
        )
        GLES20.glEnableVertexAttribArray(getHandle(HANDLE_KEY_POSITION))
        glGetError()
        textureCoordinateBuffer.rewind()
        GLES20.glVertexAttribPointer(
            getHandle(HANDLE_KEY_TEXTURE_COORD_INPUT),
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            textureCoordinateBuffer
        )
        glGetError()
        GLES20.glEnableVertexAttribArray(getHandle(HANDLE_KEY_TEXTURE_COORD_INPUT))
    }

    protected open fun bindTexture(textureId: Int) {
        // -1 means no input texture, and the current texture binding is left as it is.
        if (textureId != -1) {
            // Unit 1 is used, and the sampler uniform is set to 1 to match it; the active unit
            // stays TEXTURE1 afterwards.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            glGetError()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            glGetError()
            //纹理, 纹理id
            GLES20.glUniform1i(getHandle(HANDLE_KEY_TEXTURE_INPUT), 1)
            glGetError()
        }
    }

    private fun runAll(queue: Queue<Runnable>) {
        // Tasks run while the queue lock is held, so runOnDraw from another thread waits until the
        // drain ends. A task that enqueues on the same queue is also run in this pass, since the
        // lock is reentrant.
        synchronized(queue) {
            while (queue.isNotEmpty()) {
                queue.poll()?.run()
            }
        }
    }

    @WorkerThread
    protected open fun drawExtra(positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
    }

    fun runOnDraw(runnable: Runnable) {
        synchronized(runOnDraw) {
            runOnDraw.add(runnable)
        }
    }

    @WorkerThread
    open fun setFloat(location: String, floatValue: Float) {
        // The location name is resolved when the task runs, not when it is queued, so the task may
        // be queued before onInit registers the handle.
        runOnDraw(object : Runnable {
            override fun run() {
                GLES20.glUniform1f(getHandle(location), floatValue)
                glGetError()
            }
        })
    }

    open fun onFrameIndex(frameIndex: Int) {

    }

    companion object {
        /***
         * 没有初始化的标记
         */
        const val HANDLE_INVALID = -1
        /**
         * Keys into the handle map used by the base shaders; subclasses add their own uniform
         * names as keys.
         */
        const val HANDLE_KEY_PROGRAM = "program"
        const val HANDLE_KEY_POSITION = "position"
        const val HANDLE_KEY_TEXTURE_COORD_INPUT = "inputTextureCoordinate"
        const val HANDLE_KEY_TEXTURE_INPUT = "inputImageTexture"
        const val HANDLE_KEY_MATRIX = "matrix"
    }
}
