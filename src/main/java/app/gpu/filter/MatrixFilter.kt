/*
 * Builds a model-view-projection matrix from animated scale, rotation, translation and eye
 * position and hands it to the parent as mvpMatrix. onOutputSizeChanged marks the projection
 * stale. onPreDraw rebuilds the model matrix on every draw but rebuilds the projection and view
 * only when dirty.
 */
package app.gpu.filter

import android.opengl.Matrix
import app.gpu.filter.anim.keyframe.KeyFrameProperty
import app.render.util.GlTextureUtils.IDENTITY_MATRIX
import app.render.gl.MatrixTransform

open class MatrixFilter(
	vertexShader: String = """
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
	fragmentShader: String = """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            
            void main()
            {
                gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
            }
        """
) : AnimatedFilter(vertexShader, fragmentShader) {
	val transform = MatrixTransform()
	
	/**
	 * The parent is not called. The width/height aspect, e.g. 1080/1920 = 0.5625, is stored and
	 * the projection is flagged for rebuild.
	 */
	override fun onOutputSizeChanged(width: Int, height: Int) {
		outputWidth = width
		outputHeight = height
		transform.aspect = width.toFloat() / height
		transform.dirty = true
	}
	
	/**
	 * Order: scale, then rotate by rotation × 360 degrees (0.25 is a quarter turn), then multiply
	 * the x-basis column by aspect, then translate.
	 */
	override fun onPreDraw() {
		val modelMatrix = IDENTITY_MATRIX.copyOf()
		Matrix.scaleM(modelMatrix, 0, transform.scaleX, transform.scaleY, 1f)
		Matrix.rotateM(modelMatrix, 0, transform.rotation * 360f, 0f, 0f, 1f)
		modelMatrix[0] *= transform.aspect
		modelMatrix[1] *= transform.aspect
		Matrix.translateM(modelMatrix, 0, transform.translateX, transform.translateY, 0f)
		modelMatrix.copyInto(transform.matrix)
		
		if (transform.dirty) {
			// The eye sits 3 units out, equal to the near distance, so with eyeX and eyeY at 0 the
			// z=0 plane spans ±aspect by ±1, which the aspect factor above matches horizontally.
			Matrix.frustumM(
				transform.projection, 0,
				-transform.aspect, transform.aspect, -1f, 1f, 3f, 7f
			)
			Matrix.setLookAtM(
				transform.view, 0,
				transform.eyeX, transform.eyeY, 3f,
				0f, 0f, 0f,
				0f, 1f, 0f
			)
			Matrix.multiplyMM(transform.viewProjection, 0, transform.projection, 0, transform.view, 0)
			transform.dirty = false
		}
		
		Matrix.multiplyMM(transform.mvp, 0, transform.viewProjection, 0, transform.matrix, 0)
		mvpMatrix = transform.mvp
	}
	
	override fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>) {
		// A null value becomes 0; unlisted targets are ignored.
		val floatValue = keyFrameAnimProperty.value as Float? ?: 0f
		when (target) {
			"scaleX" -> transform.setScale(x = floatValue)
			"scaleY" -> transform.setScale(y = floatValue)
			"rotation" -> transform.rotation = floatValue
			"eyeX" -> transform.setEye(x = floatValue)
			"eyeY" -> transform.setEye(y = floatValue)
			"tranX" -> transform.setTranslate(x = floatValue)
			"tranY" -> transform.setTranslate(y = floatValue)
		}
	}
}
