/*
 * Deletes a Fake3dFilter2's depth texture and marks it absent with -1.
 */
package app.gpu.filter

import app.render.util.GlTextureUtils

class TextureReleaser(private val filter: Fake3dFilter2) : Runnable {
    override fun run() {
        GlTextureUtils.deleteTexture(filter.depthTexture)
        filter.depthTexture = -1
    }
}
