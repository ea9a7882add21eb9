/*
 * Blur animation settings, reported as BLUR.
 */
package app.resource.effect.model

data class BlurAnimationConfig(
    var start: Float? = null,
    var end: Float? = null,
    var startTime: Float? = null,
    var endTime: Float? = null,
    var speedType: SpeedType? = null,
) : AnimationConfig {
    override fun getConfig(): AnimationType {
        return AnimationType.BLUR
    }

    /**
     * Ignores min and max and multiplies each non-null bound by 10, so 0.5 becomes 5.0; null stays
     * null.
     */
    override fun normalize(min: Float, max: Float) {
        start?.let { start = it * 10 }
        end?.let { end = it * 10 }
    }
}
