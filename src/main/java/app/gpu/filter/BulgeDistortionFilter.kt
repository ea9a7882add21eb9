/*
 * Applies a bulge distortion around a center point: inside the radius, texture lookups are pulled
 * toward the center, which enlarges that area. Uniform locations are looked up once the base
 * program exists, and defaults are queued after initialization. The aspect ratio follows the
 * output size, and keyframe animation drives only the scale uniform.
 */
package app.gpu.filter

import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLES20.glGetError
import app.gpu.filter.anim.keyframe.KeyFrameProperty

/**
 * The fragment shader measures distance with y scaled about 0.5 by aspectRatio, but it samples
 * with the unscaled coordinate. With aspectRatio 2, radius 1 and scale 0.5, y = 0.75 maps to 1.0,
 * and dist from (0.5, 0.5) is 0.5. Then percent = (1 - 0.5 * 0.5)^2 = 0.5625, so the offset 0.25
 * shrinks to about 0.14 and the sample is taken at y ≈ 0.64.
 */
class BulgeDistortionFilter :
    AnimatedFilter(
        """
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
        """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            
            uniform highp float aspectRatio;
            uniform highp vec2 center;
            uniform highp float radius;
            uniform highp float scale;
            
            void main()
            {
                highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));
                highp float dist = distance(center, textureCoordinateToUse);
                textureCoordinateToUse = textureCoordinate;
                
                if (dist < radius)
                {
                textureCoordinateToUse -= center;
                highp float percent = 1.0 - ((radius - dist) / radius) * scale;
                percent = percent * percent;
                
                textureCoordinateToUse = textureCoordinateToUse * percent;
                textureCoordinateToUse += center;
                }
                
                gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    
            }"""
    ) {

    override fun onInit() {
        // This must run first, because it creates the program whose handle the lookups below use.
        super.onInit()
        val scaleUniform = GLES20.glGetUniformLocation(getHandle(HANDLE_KEY_PROGRAM), "scale")
        val radiusUniform = GLES20.glGetUniformLocation(getHandle(HANDLE_KEY_PROGRAM), "radius")
        val centerUniform = GLES20.glGetUniformLocation(getHandle(HANDLE_KEY_PROGRAM), "center")
        val aspectRatioUniform =
            GLES20.glGetUniformLocation(getHandle(HANDLE_KEY_PROGRAM), "aspectRatio")
        putHandle("scale", scaleUniform)
        putHandle("radius", radiusUniform)
        putHandle("center", centerUniform)
        putHandle("aspectRatio", aspectRatioUniform)
    }

    override fun onInitialized() {
        initialized = true
        setFloat("aspectRatio", 0.0f)
        setFloat("radius", 1.0f)
        setFloat("scale", 0.5f)
        runOnDraw(SetPointTask(this, "center", PointF(0.5f, 0.5f)))
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        // Height over width, e.g. 1920 / 1080 ≈ 1.78; the value is queued, so it reaches the
        // shader on the next draw.
        setFloat("aspectRatio", height.toFloat() / width)
        outputWidth = width
        outputHeight = height
    }

    override fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>) {
        // Sets the uniform immediately rather than queuing it, so it only affects this filter if
        // its program is current when called.
        GLES20.glUniform1f(
            getHandle("scale"),
            (keyFrameAnimProperty.getAnimValue() as Float?) ?: 0.0f
        )
        glGetError()
    }
}
