/*
 * Carries one pass of a 9-tap blur: the vertex shader works out nine sample coordinates, and
 * GPUImage's Gaussian blur fragment shader weights and sums them. Sample i is taken at multiplier
 * i - 4, from -4 to +4 steps, so with texelWidthOffset 0.01 and texelHeightOffset 0 the taps run
 * from x - 0.04 to x + 0.04.
 */
package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter

/**
 * One pass of a 9-tap Gaussian blur: samples step by (texelWidthOffset, texelHeightOffset) in
 * texture units.
 */
open class TexelOffsetFilter : GpuFilter(
    """
            attribute vec4 position;
            attribute vec4 inputTextureCoordinate;

            const int GAUSSIAN_SAMPLES = 9;

            uniform float texelWidthOffset;
            uniform float texelHeightOffset;

            varying vec2 textureCoordinate;
            varying vec2 blurCoordinates[GAUSSIAN_SAMPLES];

            void main()
            {
                gl_Position = position;
                textureCoordinate = inputTextureCoordinate.xy;
                vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);
                for (int i = 0; i < GAUSSIAN_SAMPLES; i++)
                {
                    int multiplier = i - ((GAUSSIAN_SAMPLES - 1) / 2);
                    blurCoordinates[i] = inputTextureCoordinate.xy + float(multiplier) * singleStepOffset;
                }
            }""",
    GPUImageGaussianBlurFilter.FRAGMENT_SHADER
) {
    /**
     * Runs after super.onInit so the "program" handle it reads is in place; glGetUniformLocation
     * gives -1 for a name the linked program lacks.
     */
    override fun onInit() {
        super.onInit()
        putHandle("texelWidthOffset", GLES20.glGetUniformLocation(getHandle("program"), "texelWidthOffset"))
        putHandle("texelHeightOffset", GLES20.glGetUniformLocation(getHandle("program"), "texelHeightOffset"))
    }
}
