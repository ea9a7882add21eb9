package app.render

/**
 * How an image quad is fitted into the output: Null sizes it by the image-to-output ratio,
 * CenterCrop covers the output, CenterInside fits inside it.
 */
enum class ScaleType {
    Null,
    CenterCrop,
    CenterInside
}
