/*
 * Describes a straight-line move between two points over a time span. normalize rewrites the end
 * point as an offset from the start, divided by width and height.
 */
package app.resource.effect.model

data class TranslationAnimationConfig(
        var startX: Float? = null,
        var startY: Float? = null,
        var endX: Float? = null,
        var endY: Float? = null,
        var startTime: Float? = null,
        var endTime: Float? = null,
        var speedType: SpeedType? = null

):AnimationConfig {
    override fun normalize(width: Float, height: Float) {
        // Example: startX 100, endX 300, width 400 gives endX 0.5, then startX is reset to 0.
        endX = if(endX!=null) (endX!!-(startX?:0f))/width else endX
        endY = if(endY!=null) (endY!!-(startY?:0f))/height else endY
        startX = 0f
        startY = 0f
    }

    override fun getConfig(): AnimationType {
        return AnimationType.TRANSLATION
    }

}
