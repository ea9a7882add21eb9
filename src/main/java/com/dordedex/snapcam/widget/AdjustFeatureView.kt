/*
 * Lays out one feature as a vertical column, with a small orange dot above a title. The host shows
 * selection with updateFeatureState, which sets the view's selected state and turns the title
 * white. The dot is toggled separately with setDotVisible.
 */
package com.dordedex.snapcam.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adjust.AdjustType

/**
 * One adjust feature of the adjust page: its name (the view's contentDescription) and a dot that
 * shows the feature has been changed.
 */
class AdjustFeatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val dot = View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#FFB155")) }
        // INVISIBLE keeps the dot's space, so the title does not shift when the dot is shown.
        visibility = View.INVISIBLE
    }
    private val title = TextView(context).apply { setTextColor(Color.GRAY) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The dot is a 6dp square, for example 18 px at density 3.
        val size = (6 * resources.displayMetrics.density).toInt()
        addView(dot, LayoutParams(size, size))
        // contentDescription is read once here, from the XML attributes the LinearLayout
        // constructor applied; later changes do not reach the title.
        title.text = contentDescription
        addView(title)
    }

    fun updateFeatureState(selected: Boolean, type: AdjustType) {
        isSelected = selected
        title.setTextColor(if (selected) Color.WHITE else Color.GRAY)
    }

    fun setDotVisible(visible: Boolean) {
        dot.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
