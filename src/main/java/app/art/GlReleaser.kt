/*
 * Tears down a render pipeline's GL objects when run: it clears filter and overlay layers, deletes
 * the framebuffer and both textures, clears the vertex buffers and destroys the base processor; a
 * null pipeline makes it a no-op.
 */
package app.art

import android.opengl.GLES20
import app.render.RenderPipeline
import app.render.util.GlTextureUtils

/**
 * GL 资源释放工具：统一处理 Renderer 中滤镜、FBO、纹理、缓冲区的释放。
 */
class GlReleaser(val renderer: RenderPipeline?) : Runnable {

    override fun run() {
        // Texture ids are reset to -1 after deletion, so a repeated run skips them; a framebuffer
        // id of 0 is treated as none.
        renderer?.also {
            it.clearFilterLayers()
            it.clearOverlayLayers()

            // 释放 FBO
            it.framebufferId.takeIf { id -> id != 0 }
                ?.let { id -> intArrayOf(id) }
                ?.let { arr -> GLES20.glDeleteFramebuffers(1, arr, 0) }

            // 释放纹理
            it.textureB.takeIf { tid -> tid != -1 }?.let { tid -> GlTextureUtils.deleteTexture(tid); it.textureB = -1 }
            // 释放纹理
            it.textureA.takeIf { tid -> tid != -1 }?.let { tid -> GlTextureUtils.deleteTexture(tid); it.textureA = -1 }

            // 释放缓冲区
            it.positionBuffer.clear()
            it.texCoordBuffer.clear()
            it.flippedTexCoordBuffer.clear()

            // 释放基础处理器
            it.baseProcessor.destroy()
        }
    }
}
