/*
 * Renders a depth-driven parallax of the base image with an optional foreground blended on top.
 * The fragment shader shifts each texture coordinate by the depth at that point and mirrors
 * coordinates that leave 0..1. It samples base and foreground there and mixes in the foreground by
 * its alpha times mixturePercent. textureId holds the foreground texture: Fake3dTextureLoader
 * fills it, and bindTexture binds it to unit 2 after the base class binds its own textures.
 */
package app.gpu.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import app.render.util.GlTextureUtils

/**
 * Depth is raised to the power 0.75 and centred on 0.5. A powered depth of 1.0 with
 * u_Fake3dOffsetX of 0.02 moves x by +0.01, while 0.5 leaves it in place. mirrored folds 1.2 to
 * 0.8 and -0.3 to 0.3.
 */
class Fake3dFilter : Fake3dFilter2(
    vertexShader = """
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
    fragmentShader = """
                precision mediump float;
                varying highp vec2 textureCoordinate;

                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform sampler2D depthImageTexture;
                
                uniform lowp float mixturePercent;
                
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
                
                  // 原图图像
                  highp vec4 textureColor = texture2D(inputImageTexture, mirrored(fake3dCoordinate));
                  // 前景图像
                  highp vec4 textureColor2 = texture2D(inputImageTexture2, mirrored(fake3dCoordinate));
                  
                  // 前景+原图合成图像
                  gl_FragColor = vec4(mix(textureColor.rgb, textureColor2.rgb, textureColor2.a * mixturePercent), textureColor.a);
                }"""
) {
    var textureId = -1

    /**
     * 设置底图图像
     */
    override fun setImage(bitmap: Bitmap?, offsetX: Float, offsetY: Float) {
        super.setImage(bitmap, offsetX, offsetY)
        // Clearing the base image also drops the foreground texture, queued through runOnDraw.
        if (bitmap == null) {
            runOnDraw(object : Runnable {
                override fun run() {
                    GlTextureUtils.deleteTexture(textureId)
                    textureId = -1
                }
            })
        }
    }

    override fun destroy() {
        super.destroy()
        // This deletes directly, unlike setImage, and resets to -1 so a second call does nothing.
        if (textureId != -1) {
            GlTextureUtils.deleteTexture(textureId)
            textureId = -1
        }
    }

    override fun onInit() {
        super.onInit()
        putHandle("inputImageTexture2", GLES20.glGetUniformLocation(getHandle("program"), "inputImageTexture2"))
        putHandle("mixturePercent", GLES20.glGetUniformLocation(getHandle("program"), "mixturePercent"))
    }

    override fun onInitialized() {
        // Marks the filter ready without calling super.
        initialized = true
    }

    override fun bindTexture(textureUnit: Int) {
        super.bindTexture(textureUnit)
        // Without a foreground, unit 2 keeps whatever binding it had.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
            GLES20.glGetError()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glGetError()
            GLES20.glUniform1i(getHandle("inputImageTexture2"), 2)
            GLES20.glGetError()
        }
    }
}
