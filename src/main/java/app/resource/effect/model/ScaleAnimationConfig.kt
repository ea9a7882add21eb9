/*
 * Scale animation with separate X and Y start and end factors over a time range and speed curve.
 */
package app.resource.effect.model

data class ScaleAnimationConfig(
    var startX: Float? = null,
    var startY: Float? = null,
    var endX: Float? = null,
    var endY: Float? = null,
    var startTime: Float? = null,
    var endTime: Float? = null,
    var speedType: SpeedType? = null
) : AnimationConfig {
    /**
     * Divides every factor by 100, for example 150 becomes 1.5; the size arguments are unused,
     * null stays null, and each repeated call divides again.
     */
    override fun normalize(width: Float, height: Float) {
        startX = startX?.div(100)
        startY = startY?.div(100)
        endX = endX?.div(100)
        endY = endY?.div(100)
    }

    override fun getConfig(): AnimationType {
        return AnimationType.SCALE
    }
}
