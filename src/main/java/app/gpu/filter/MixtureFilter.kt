/*
 * Adds the mixturePercent uniform handle after the parent's init, stored under that name for later
 * lookup.
 */
package app.gpu.filter

import android.opengl.GLES20

abstract class MixtureFilter(fragmentShader: String) : DualInputFilter(fragmentShader = fragmentShader) {
	override fun onInit() {
		super.onInit()
		putHandle("mixturePercent", GLES20.glGetUniformLocation(getHandle("program"), "mixturePercent"))
	}
}
