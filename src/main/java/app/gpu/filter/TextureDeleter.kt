/*
 * Snapshots and clears the owner's queue before deleting, so the queue is already empty while
 * deletion runs.
 */
package app.gpu.filter

import app.render.util.GlTextureUtils.deleteTexture

/**
 * 删除被弃用的纹理。
 */
class TextureDeleter(
	val owner: TextureSequenceFilter
) : Runnable {
	override fun run() {
		val todo = owner.texturesToDelete.toList()
		owner.texturesToDelete.clear()
		
		for (texture in todo) {
			deleteTexture(texture)
		}
	}
}
