/*
 * Draws outlined text by pairing this view with a private second CommonTextView whose paint both
 * fills and strokes the glyphs. Text, size, measure, layout and layout params are mirrored onto
 * that border view so both place identical glyphs in the same spot. onDraw paints the border copy
 * first and then lets this view draw its gradient-filled text on top. Colors and stroke width come
 * from styled attributes read once in the constructor.
 */
package com.dordedex.snapcam.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView

import app.crash.AppUtils

class GradientStrokeTextView : CommonTextView {

    // Stroked copy of the text, drawn underneath this view's own text
    private var borderTextView: TextView
    private var gradientStartColor: Int = Color.parseColor("#52F3BF");
    private var gradientEndColor: Int = Color.parseColor("#2CD1FF")
    private var borderStartColor: Int = Color.parseColor("#7B0800");
    private var borderEndColor: Int = Color.parseColor("#4D0000")
    /**
     * Zero means no solid outline color was given, and onDraw then gives the outline a gradient
     * shader instead.
     */
    private var textColor: Int = 0
    private val textBounds: Rect

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        borderTextView = CommonTextView(context, attrs)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientStrokeTextView)

        val resources = AppUtils.getApplication().resources
        // Default stroke is 2dp rounded to pixels, e.g. density 3.0 gives 2*3+0.5=6.5, truncated
        // to 6 px; attribute index 5 overrides it.
        var defStrokeSize = (2 * resources.displayMetrics.density + 0.5f).toInt()
        defStrokeSize = typedArray.getDimensionPixelSize(5, defStrokeSize)

        textColor = typedArray.getColor(2, 0)
        borderStartColor = typedArray.getColor(4, Color.parseColor("#7B0800"))
        borderEndColor = typedArray.getColor(3, Color.parseColor("#4D0000"))
        gradientStartColor = typedArray.getColor(1, Color.parseColor("#FFF8DA"))
        gradientEndColor = typedArray.getColor(0, Color.parseColor("#FFBA2C"))
        typedArray.recycle()

        borderTextView.paint.strokeWidth = defStrokeSize.toFloat()
        // FILL_AND_STROKE widens each glyph by the stroke width, so the border copy shows around
        // the narrower fill drawn over it.
        borderTextView.paint.style = Paint.Style.FILL_AND_STROKE
        if (textColor != 0) {
            borderTextView.setTextColor(textColor)
        }
        borderTextView.gravity = gravity
        textBounds = Rect()
    }

    @SuppressLint("NewApi", "DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        paint.getTextBounds(this.text.toString(), 0, this.text.toString().length, textBounds)

        // Horizontal gradient spanning the measured width, with CLAMP holding the end colors past
        // either edge; it is rebuilt on each draw so it follows width changes.
        val transGradient = LinearGradient(0f, 0f, measuredWidth * 1.0f, 0f, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP)
        paint.shader = transGradient
        if (textColor == 0) {
            val gradient = LinearGradient(0f, 0f, measuredWidth * 1.0f, 0f, borderStartColor, borderEndColor, Shader.TileMode.CLAMP)
            borderTextView.paint.shader = gradient
            borderTextView.alpha = 0.9f
        }

        // Order matters: the outline goes down first, then the super call paints the gradient text
        // over it.
        borderTextView.draw(canvas)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        borderTextView.layout(left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Copies the text before measuring so both views measure the same content; postInvalidate
        // schedules a redraw of the new outline.
        if (borderTextView.text == null || borderTextView.text != text) {
            borderTextView.text = this.text
            postInvalidate()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Same specs as this view, so the border copy gets matching dimensions.
        borderTextView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        borderTextView.layoutParams = params
    }

    fun setStrokeTextSize(id: Int) {
        // Both views take the same pixel dimension so stroke and fill glyphs stay the same size.
        borderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(id).toFloat())
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(id).toFloat())
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Called from the super constructor before the border view exists
        if (borderTextView != null) {
            borderTextView.setText(text, type)
        }
        super.setText(text, type)
    }
}
