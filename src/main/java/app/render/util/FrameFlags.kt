package app.render.util

/**
 * Frame capture flags: enabled asks for the next frame, and isRendered is true for the frame
 * drawn right after that request.
 */
object FrameFlags {
    @JvmField
    var enabled = false

    @JvmField
    var isRendered = false
}
