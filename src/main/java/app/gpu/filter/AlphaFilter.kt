/*
 * Fades its input by scaling each texel's alpha with the u_Alpha uniform and keeping RGB
 * unchanged. onInit looks up the uniform and onInitialized starts it fully opaque. The base class
 * animation then feeds new values through onAnimValueUpdate.
 */
package app.gpu.filter

import android.opengl.GLES20
import app.gpu.filter.anim.keyframe.KeyFrameProperty

class AlphaFilter : AnimatedFilter(
    fragmentShader = """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform lowp float u_Alpha;
            
            void main()
            {
                highp vec4 color = texture2D(inputImageTexture, textureCoordinate);
                gl_FragColor = vec4(color.rgb, u_Alpha * color.a);
            }
        """
) {
    override fun onInit() {
        super.onInit()
        putHandle("alpha", GLES20.glGetUniformLocation(getHandle("program"), "u_Alpha"))
    }

    override fun onInitialized() {
        initialized = true
        setFloat("alpha", 1.0f)
    }

    override fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>) {
        // A null animated value falls back to 0, which makes the output fully transparent.
        val alpha = (keyFrameAnimProperty.value as Float?) ?: 0f
        GLES20.glUniform1f(getHandle("alpha"), alpha)
        GLES20.glGetError()
    }
}
