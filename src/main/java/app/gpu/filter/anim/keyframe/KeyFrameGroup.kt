package app.gpu.filter.anim.keyframe

/**
 * The keyframes that animate one target value of a filter, keyed by that target's name.
 */
class KeyFrameGroup(val key: String) {
    val keyFrames: MutableList<KeyFrameProperty<*, *>> = mutableListOf()

    fun getTarget(): String = key

    fun getProperties(): List<KeyFrameProperty<*, *>> = keyFrames
}
