package app.gpu.filter

/**
 * The horizontal pass of BlurGroupFilter; TexelOffsetSetter gives it a width-only offset.
 */
class HorizontalBlurFilter : TexelOffsetFilter()
