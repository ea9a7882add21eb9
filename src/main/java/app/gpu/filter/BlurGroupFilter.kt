/*
 * Chains three blur passes driven by one progress value, applied as deferred updates on each
 * pass's next draw.
 */
package app.gpu.filter

class BlurGroupFilter : AnimFilterGroup() {

    init {
        addFilter(CircleBlurFilter())
        addFilter(HorizontalBlurFilter())
        addFilter(TexelOffsetFilter())
    }

    fun setBlurProgress(progress: Float) {
        // The indexes assume the three children flatten to exactly these three filters in this
        // order; progress 5 gives the circle pass 0.5.
        val circleBlur = flatChildren[0] as CircleBlurFilter
        circleBlur.setFloat("progress", progress / 10.0f)

        val horizontalBlur = flatChildren[1] as HorizontalBlurFilter
        //水平
        horizontalBlur.runOnDraw(TexelOffsetSetter(horizontalBlur, progress))

        //垂直
        val verticalBlur = flatChildren[2] as TexelOffsetFilter
        verticalBlur.runOnDraw(TexelHeightSetter(verticalBlur, progress))
    }

    override fun onInitialized() {
        initialized = true
        setBlurProgress(0.0f)
    }
}
