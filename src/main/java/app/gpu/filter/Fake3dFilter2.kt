/*
 * Draws an image texture with a depth-driven parallax shift: the fragment shader offsets each
 * sample along the offset uniforms by the depth value and mirrors coordinates that leave 0..1.
 * setImage uploads the image and flags the quad for refitting, bindBuffers rebuilds the vertices
 * for scaleType, and onPreDraw uploads an offset matrix applied after the parent's matrix. Uniform
 * handles found in onInit are read back by name in later calls.
 */
package app.gpu.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import app.gpu.filter.anim.keyframe.KeyFrameProperty
import app.render.ScaleType
import app.render.util.GlTextureUtils.IDENTITY_MATRIX
import app.render.util.GlTextureUtils.QUAD_VERTICES
import app.render.util.GlTextureUtils.deleteTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/**
 * Sample coordinates move by (depth.r^0.75 − 0.5) × offset: with offset 0.1, depth 1.0 shifts by
 * 0.05 and depth 0.5 by about 0.0095; mirrored maps 1.2 to 0.8 and −0.1 to 0.1.
 */
open class Fake3dFilter2(
	vertexShader: String = """
            precision mediump float;
            uniform mat4 u_Matrix;
            uniform mat4 u_OffsetMatrix;
            attribute vec4 position;
            attribute vec4 inputTextureCoordinate;
            varying vec2 textureCoordinate;
            
            void main()
            {
                gl_Position = u_OffsetMatrix * u_Matrix * position;
                textureCoordinate = inputTextureCoordinate.xy;
            }
        """,
	fragmentShader: String = """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D depthImageTexture;

            uniform highp float u_Fake3dOffsetX;
            uniform highp float u_Fake3dOffsetY;
            highp float gamaPower = 0.75;
            
            vec2 mirrored(vec2 v)
            {
                vec2 m = mod(v, 2.);
                return mix(m, 2.0 - m, step(1.0, m));
            }
            
            void main()
            {
                // 景深图像
                  highp vec4 depth = texture2D(depthImageTexture, textureCoordinate);
                  highp vec4 powerDepth = vec4(pow(depth.rgb, vec3(gamaPower)), depth.a);
                  highp vec2 fake3dCoordinate = vec2(
                          textureCoordinate.x + (powerDepth.r - 0.5) * u_Fake3dOffsetX, 
                          textureCoordinate.y + (powerDepth.r - 0.5) * u_Fake3dOffsetY);
                          
                gl_FragColor = texture2D(inputImageTexture, mirrored(fake3dCoordinate));
            }
        """
) : MatrixFilter(vertexShader, fragmentShader) {
	// -1 means no image; bindTexture binds this id in place of the one passed in.
	var imageTexture = -1
	// Set by setImage and cleared once bindBuffers has refit the quad.
	var needsVertexUpdate = false
	// Image size in output pixels, used to refit the quad.
	var imageWidth = 0
	var imageHeight = 0
	var scaleType: ScaleType = ScaleType.Null
	val baseVertices = QUAD_VERTICES.copyOf()
	var vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(baseVertices.size * 4)
		.order(ByteOrder.nativeOrder())
		.asFloatBuffer()
		.apply { put(baseVertices) }
	// -1 skips the depth sampler binding.
	var depthTexture = -1
	var transformHelper = FilterTransform()
	
	open fun setFake3dOffset(offsetX: Float? = null, offsetY: Float? = null) {
		offsetX?.let { setFloat("fake3dOffsetX", it) }
		offsetY?.let { setFloat("fake3dOffsetY", it) }
	}
	
	/**
	 * 不应该在GL线程外操作。
	 */
	fun uploadVertices(vertices: FloatArray) {
		// copyInto throws IndexOutOfBoundsException when vertices is longer than baseVertices; a
		// shorter array keeps the old trailing values.
		vertices.copyInto(baseVertices)
		vertexBuffer.clear()
		vertexBuffer.put(baseVertices)
	}
	
	// Maps 0..1 to −1..1 (0.5 gives 0); onPreDraw uses these as a translation while no matrix is
	// set.
	fun setOffsetScale(scaleX: Float, scaleY: Float) {
		transformHelper.scaleX = scaleX * 2f - 1f
		transformHelper.scaleY = scaleY * 2f - 1f
	}
	
	// Both branches defer their GL work through runOnDraw. Zero ratios use the bitmap's pixel
	// size; otherwise the size is output × ratio, e.g. 0.5 on a 1080-wide output gives 540.
	open fun setImage(bitmap: Bitmap?, widthRatio: Float, heightRatio: Float) {
		if (bitmap == null) {
			runOnDraw {
				deleteTexture(imageTexture)
				imageTexture = -1
			}
		} else {
			runOnDraw {
				if (widthRatio == 0f || heightRatio == 0f) {
					imageWidth = bitmap.width
					imageHeight = bitmap.height
				} else {
					imageWidth = (outputWidth * widthRatio).toInt()
					imageHeight = (outputHeight * heightRatio).toInt()
				}

				needsVertexUpdate = true
				deleteTexture(imageTexture)
				val result = IntArray(1)
				GLES20.glGenTextures(1, result, 0)
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, result[0])
				GLES20.glTexParameterf(
					GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR.toFloat()
				)
				GLES20.glTexParameterf(
					GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR.toFloat()
				)
				GLES20.glTexParameterf(
					GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
					GLES20.GL_CLAMP_TO_EDGE.toFloat()
				)
				GLES20.glTexParameterf(
					GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
					GLES20.GL_CLAMP_TO_EDGE.toFloat()
				)
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
				imageTexture = result[0]
			}
		}
	}
	
	// Resetting to -1 stops a second destroy from deleting the ids again.
	override fun destroy() {
		super.destroy()
		
		if (imageTexture != -1) {
			deleteTexture(imageTexture)
			imageTexture = -1
		}
		if (depthTexture != -1) {
			deleteTexture(depthTexture)
			depthTexture = -1
		}
	}
	
	// Setting program lets onPreDraw upload the offset matrix; until then that upload is skipped.
	override fun onInit() {
		super.onInit()
		val depthLocation = GLES20.glGetUniformLocation(getHandle("program"), "depthImageTexture")
		val fake3dOffsetXLocation = GLES20.glGetUniformLocation(getHandle("program"), "u_Fake3dOffsetX")
		val fake3dOffsetYLocation = GLES20.glGetUniformLocation(getHandle("program"), "u_Fake3dOffsetY")
		putHandle("depthTexture", depthLocation)
		putHandle("fake3dOffsetX", fake3dOffsetXLocation)
		putHandle("fake3dOffsetY", fake3dOffsetYLocation)
		transformHelper.program = this
		putHandle("offset_matrix", GLES20.glGetUniformLocation(getHandle("program"), "u_OffsetMatrix"))
	}
	
	// onPreDraw uses translateX/translateY as the aspect, e.g. 1080/1920 = 0.5625.
	override fun onOutputSizeChanged(width: Int, height: Int) {
		super.onOutputSizeChanged(width, height)
		transformHelper.translateX = width.toFloat()
		transformHelper.translateY = height.toFloat()
	}
	
	override fun bindBuffers(positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
		// In every branch a zero output or image size keeps the current vertices.
		if (needsVertexUpdate) {
			uploadVertices(when (scaleType) {
				// Sizes the quad to image/output per axis: 540 × 960 on 1080 × 1920 spans
				// −0.5..0.5.
				ScaleType.Null -> {
					if (outputWidth == 0 || outputHeight == 0 || imageWidth == 0 || imageHeight == 0) {
						baseVertices
					} else {
						val scaleX = imageWidth.toFloat() / outputWidth
						val scaleY = imageHeight.toFloat() / outputHeight
						floatArrayOf(
							-scaleX, -scaleY,
							scaleX, -scaleY,
							-scaleX, scaleY,
							scaleX, scaleY
						)
					}
				}
				else -> {
					if (outputWidth == 0 || outputHeight == 0 || imageWidth == 0 || imageHeight == 0) {
						baseVertices
					} else {
						when (scaleType) {
							// Keeps the image aspect and overflows one axis: 1000 × 2000 on 1080 ×
							// 1920 is taller, so y spans ±(1080/1000 × 2000/1920) = ±1.125 and the
							// excess is clipped.
							ScaleType.CenterCrop -> {
								val imageRatio = imageHeight.toFloat() / imageWidth
								val viewRatio = outputHeight.toFloat() / outputWidth
								when {
									imageRatio == viewRatio -> {
										floatArrayOf(
											-1f, -1f,
											1f, -1f,
											-1f, 1f,
											1f, 1f
										)
									}
									imageRatio > viewRatio -> {
										(outputWidth.toFloat() / imageWidth * imageHeight / outputHeight).let {
											floatArrayOf(
												-1f, -it,
												1f, -it,
												-1f, it,
												1f, it
											)
										}
									}
									else -> {
										(outputHeight.toFloat() / imageHeight * imageWidth / outputWidth).let {
											floatArrayOf(
												-it, -1f,
												it, -1f,
												-it, 1f,
												it, 1f
											)
										}
									}
								}
							}
							else -> {
								// Uses the larger fit ratio, then divides each x of QUAD_VERTICES
								// by scaleY and each y by scaleX: 500 × 500 on 1000 × 2000 gives
								// ratios 2 and 4, so the image becomes 2000 × 2000 with scaleX 2
								// and scaleY 1, and only y is halved.
								val widthRatio = outputWidth.toFloat() / imageWidth.toFloat()
								val heightRatio = outputHeight.toFloat() / imageHeight.toFloat()
								val minRatio = heightRatio.coerceAtLeast(widthRatio)
								val scaledWidth = (imageWidth.toFloat() * minRatio).roundToInt()
								val scaledHeight = (imageHeight.toFloat() * minRatio).roundToInt()
								val scaleX = scaledWidth.toFloat() / outputWidth.toFloat()
								val scaleY = scaledHeight.toFloat() / outputHeight.toFloat()
								
								QUAD_VERTICES.mapIndexed { index, value ->
									if (index % 2 == 0) {
										value / scaleY
									} else {
										value / scaleX
									}
								}.toFloatArray()
							}
						}
					}
				}
			})

			needsVertexUpdate = false
		}
		
		// put leaves the position at the end; without rewinding, the parent would read past the
		// vertices.
		vertexBuffer.rewind()
		super.bindBuffers(vertexBuffer, textureCoordinateBuffer)
	}

	// With no matrix, the offset is a translation by the setOffsetScale values. Otherwise, only
	// while visible is set, the 3x3 matrix becomes a column-major 4x4 with its translation and [3]
	// entry multiplied by width/height. visible is then cleared so the result is reused.
	override fun onPreDraw() {
		super.onPreDraw()
		
		transformHelper.run {
			val matrix = matrix
			if (matrix == null) {
				Matrix.translateM(
					matrixValues,
					0,
					IDENTITY_MATRIX,
					0,
					scaleX,
					scaleY,
					0f
				)
			} else {
				if (visible) {
					// A zero size keeps identity rather than dividing by zero.
					val modelMatrix = if (translateX == 0f || translateY == 0f) {
						IDENTITY_MATRIX.copyOf()
					} else {
						val matrixValues = FloatArray(9)
						matrix.getValues(matrixValues)

						val offset = translateX / translateY
						matrixValues[2] *= offset
						matrixValues[5] *= offset

						matrixValues[0] *= 1f
						matrixValues[3] *= offset

						floatArrayOf(
							matrixValues[0], matrixValues[3], 0.0f, 0.0f,
							matrixValues[1], matrixValues[4], 0.0f, 0.0f,
							0.0f, 0.0f, 1.0f, 0.0f,
							matrixValues[2], matrixValues[5], 0.0f, 1.0f
						)
					}
					
					modelMatrix?.let { it.copyInto(matrixValues) }
					visible = false
				}
			}
			
			program?.let {
				GLES20.glUniformMatrix4fv(it.getHandle("offset_matrix"), 1, false, matrixValues, 0)
				GLES20.glGetError()
			}
		}
	}
	
	// textureId is ignored; the depth texture goes on unit 3 and depthImageTexture is set to 3.
	override fun bindTexture(textureId: Int) {
		super.bindTexture(imageTexture)
		
		if (depthTexture != -1) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
			GLES20.glGetError()
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture)
			GLES20.glGetError()
			GLES20.glUniform1i(getHandle("depthTexture"), 3)
			GLES20.glGetError()
		}
	}
	
	// After the parent's targets, a null value becomes 0; a non-Float value throws
	// ClassCastException.
	override fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>) {
		super.onAnimValueUpdate(target, keyFrameAnimProperty)
		
		val floatValue = keyFrameAnimProperty.value as Float? ?: 0f
		when (target) {
			"fake3d_offset_x" -> {
				GLES20.glUniform1f(getHandle("fake3dOffsetX"), floatValue)
				GLES20.glGetError()
			}
			"fake3d_offset_y" -> {
				GLES20.glUniform1f(getHandle("fake3dOffsetY"), floatValue)
				GLES20.glGetError()
			}
		}
	}
	
	override fun isEnabled(): Boolean {
		return false
	}
	
	override fun isGroup(): Boolean {
		return true
	}
}
