/*
 * The shader samples base and overlay and computes a blended colour by mixtureType. It then mixes
 * the base toward that colour by overlay alpha times mixturePercent. The output keeps the base
 * alpha except in mode 1. onInit adds the location of the mixtureType uniform to the handles
 * already set up for the program.
 */
package app.gpu.filter

import android.opengl.GLES20

/**
 * Blends the second input (the overlay) over the first (the base) by the mode in mixtureType
 * (the flags of MixtureElement.MixtureType: 0, 1 and 7 lay the overlay on as it is) and the
 * overlay's alpha times mixturePercent.
 */
class BlendMixture : MixtureFilter(
    """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            varying highp vec2 textureCoordinate2;
            uniform sampler2D inputImageTexture;
            uniform sampler2D inputImageTexture2;
            uniform lowp float mixturePercent;
            uniform int mixtureType;

            void main()
            {
                vec4 base = texture2D(inputImageTexture, textureCoordinate);
                vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);
                vec3 blended = overlay.rgb;
                float alpha = base.a;
                if (mixtureType == 1) {
                    // normal: the overlay's alpha is composited too
                    alpha = base.a + overlay.a * mixturePercent * (1.0 - base.a);
                } else if (mixtureType == 2) {
                    blended = 1.0 - (1.0 - base.rgb) * (1.0 - overlay.rgb);
                } else if (mixtureType == 3) {
                    blended = base.rgb * overlay.rgb;
                } else if (mixtureType == 4) {
                    blended = min(base.rgb / max(1.0 - overlay.rgb, 0.001), 1.0);
                } else if (mixtureType == 5) {
                    blended = 1.0 - min((1.0 - base.rgb) / max(overlay.rgb, 0.001), 1.0);
                } else if (mixtureType == 6) {
                    blended = mix(2.0 * base.rgb * overlay.rgb,
                        1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - overlay.rgb),
                        step(0.5, overlay.rgb));
                }
                gl_FragColor = vec4(mix(base.rgb, blended, overlay.a * mixturePercent), alpha);
            }"""
) {
    override fun onInit() {
        super.onInit()
        // Any mode outside 1 to 6 leaves blended as the overlay colour. Example for mode 3: base
        // 0.5, overlay 0.8, overlay alpha 1 and mixturePercent 0.5 give blended 0.4, and the
        // output is 0.5 + (0.4 − 0.5) × 0.5 = 0.45.
        putHandle("mixtureType", GLES20.glGetUniformLocation(getHandle("program"), "mixtureType"))
    }
}
