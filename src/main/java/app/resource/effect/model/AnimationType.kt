/*
 * Kinds of animation an AnimationConfig reports through getConfig.
 */
package app.resource.effect.model

enum class AnimationType {
    TRANSLATION,
    SCALE,
    ROTATE,
    OPACITY,
    BLUR,
    DISTORTION,

}
