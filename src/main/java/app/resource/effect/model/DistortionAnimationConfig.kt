/*
 * Distortion animation settings, reported as DISTORTION.
 */
package app.resource.effect.model

data class DistortionAnimationConfig(
    var start: Float? = null,
    var end: Float? = null,
    var startTime: Float? = null,
    var endTime: Float? = null,
    var speedType: SpeedType? = null,
) : AnimationConfig {
    override fun getConfig(): AnimationType {
        return AnimationType.DISTORTION
    }

    /**
     * Leaves start and end unchanged, unlike the blur config, which scales them tenfold.
     */
    override fun normalize(min: Float, max: Float) {

    }
}
