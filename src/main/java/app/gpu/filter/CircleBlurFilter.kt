/*
 * Blurs the input by averaging 15 equally weighted samples: 14 taken on a circle around each texel
 * plus the texel itself, with alpha taken from the centre sample. onInit looks up the iResolution
 * and progress uniforms, and onOutputSizeChanged supplies the output size and a starting progress.
 * Animation updates then set progress, which scales the circle's radius.
 */
package app.gpu.filter

import android.opengl.GLES20
import app.gpu.filter.anim.keyframe.KeyFrameProperty

/**
 * In the shader, textureCoordinate is normalised, so pixelOffset = 1/iResolution converts one
 * texel into that space. The radius is 0.66*4*2 = 5.28 texels times progress. Circle spaces its 14
 * points 2π/14 apart, shifted by Start = 2/14 of a step.
 */
class CircleBlurFilter : AnimatedFilter(
    vertexShader = """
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
    fragmentShader = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform vec2 iResolution;
            uniform float progress;
            
            vec2 Circle(float Start, float Points, float Point)
            {
                float Rad = (3.141592 * 2.0 * (1.0 / Points)) * (Point + Start);
                return vec2(sin(Rad), cos(Rad));
            }
            
            void mainImage( out vec4 fragColor, in vec2 fragCoord )
            {
                vec4 imageColor = texture2D(inputImageTexture, fragCoord);
                vec2 uv = fragCoord.xy;
                vec2 pixelOffset = 1.0 / iResolution.xy;
                
                float Start = 2.0 / 14.0;
                vec2 Scale = 0.66 * 4.0 * 2.0 * pixelOffset.xy * progress;
                
                vec3 N0 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 0.0) * Scale).rgb;
                vec3 N1 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 1.0) * Scale).rgb;
                vec3 N2 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 2.0) * Scale).rgb;
                vec3 N3 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 3.0) * Scale).rgb;
                vec3 N4 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 4.0) * Scale).rgb;
                vec3 N5 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 5.0) * Scale).rgb;
                vec3 N6 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 6.0) * Scale).rgb;
                vec3 N7 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 7.0) * Scale).rgb;
                vec3 N8 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 8.0) * Scale).rgb;
                vec3 N9 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 9.0) * Scale).rgb;
                vec3 N10 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 10.0) * Scale).rgb;
                vec3 N11 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 11.0) * Scale).rgb;
                vec3 N12 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 12.0) * Scale).rgb;
                vec3 N13 = texture2D(inputImageTexture, uv + Circle(Start, 14.0, 13.0) * Scale).rgb;
                vec3 N14 = texture2D(inputImageTexture, uv).rgb;
                float W = 1.0 / 15.0;
                vec3 color = vec3(0,0,0);
                color.rgb = 
                   (N0 * W) +
                   (N1 * W) +
                   (N2 * W) +
                   (N3 * W) +
                   (N4 * W) +
                   (N5 * W) +
                   (N6 * W) +
                   (N7 * W) +
                   (N8 * W) +
                   (N9 * W) +
                   (N10 * W) +
                   (N11 * W) +
                   (N12 * W) +
                   (N13 * W) +
                   (N14 * W);
            
                fragColor = vec4(color.rgb, imageColor.a);
            }
            
            void main() {
                mainImage(gl_FragColor, textureCoordinate);
            }"""
) {
    override fun onInit() {
        super.onInit()
        // Stored under names that onOutputSizeChanged and onAnimValueUpdate look up again.
        putHandle("iResolution", GLES20.glGetUniformLocation(getHandle("program"), "iResolution"))
        putHandle("progress", GLES20.glGetUniformLocation(getHandle("program"), "progress"))
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        // The size fields are assigned here directly, since super is not called.
        outputWidth = width
        outputHeight = height
        // The resolution uniform is written by a queued SetFloatVec2Task rather than immediately.
        runOnDraw(SetFloatVec2Task(this, "iResolution", floatArrayOf(width.toFloat(), height.toFloat())))
        // This starting value of 10.0 is not divided by 10, so until the first animated update the
        // radius is 5.28 × 10 = 52.8 texels.
        setFloat("progress", 10.0f)
    }

    override fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>) {
        val progress: Float = (keyFrameAnimProperty.value as Float?) ?: 0f
        // Animated values are divided by 10, so a keyframe value of 10 gives progress 1.0 and a
        // radius of 5.28 texels. A null value gives 0, which collapses every sample onto the
        // centre and leaves the input unblurred.
        GLES20.glUniform1f(getHandle("progress"), progress / 10f)
        GLES20.glGetError()
    }
}
