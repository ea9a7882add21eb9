/*
 * Text view that loads five Avenir weights from assets and applies one, chosen at inflation by the
 * first CommonTextView XML attribute, or later by setTextStyle.
 */
package com.dordedex.snapcam.common

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import app.common.FontWeight
import com.dordedex.snapcam.R

/*
* 通用文本视图，使用Avenir系列字体
* */
open class CommonTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : androidx.appcompat.widget.AppCompatTextView(context, attrs, defStyle) {
    /*
     * 使用预设样式
     * */
    fun setTextStyle(fontWeight: FontWeight) {
        // In edit mode the typeface fields stay null, so this assigns null rather than
        // Typeface.DEFAULT.
        typeface = when (fontWeight) {
            FontWeight.ROMAN -> romanTypeface
            FontWeight.BOOK -> bookTypeface
            FontWeight.BLACK -> blackTypeface
            FontWeight.MEDIUM -> mediumTypeface
            FontWeight.HEAVY -> heavyTypeface
        }
    }

    var romanTypeface: Typeface? = null
    var bookTypeface: Typeface? = null
    var blackTypeface: Typeface? = null
    var mediumTypeface: Typeface? = null
    var heavyTypeface: Typeface? = null
    var fontStyle = 0

    init {
        // Layout previews in edit mode skip asset loading and fall back to Typeface.DEFAULT below.
        if (!isInEditMode) {
            romanTypeface = Typeface.createFromAsset(context.assets,
                    "fonts/AvenirLTStd-Roman.otf")
            bookTypeface = Typeface.createFromAsset(context.assets, "fonts/AvenirLTStd-Book.otf")
            blackTypeface = Typeface.createFromAsset(context.assets, "fonts/AvenirLTStd-Black.otf")
            mediumTypeface = Typeface.createFromAsset(context.assets, "fonts/Avenir Medium.ttf")
            heavyTypeface = Typeface.createFromAsset(context.assets, "fonts/Avenir Heavy.ttf")
        }
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonTextView)
            // Index 0 is the first attribute of the styleable; when it is absent the value is 0,
            // which selects the black weight.
            fontStyle = typedArray.getInt(0, 0)
            typedArray.recycle()
        }
        // Example: an XML value of 3 picks mediumTypeface; any value outside 0 to 4 picks
        // Typeface.DEFAULT.
        typeface = when (fontStyle) {
            0 -> blackTypeface ?: Typeface.DEFAULT
            1 -> bookTypeface ?: Typeface.DEFAULT
            2 -> romanTypeface ?: Typeface.DEFAULT
            3 -> mediumTypeface ?: Typeface.DEFAULT
            4 -> heavyTypeface ?: Typeface.DEFAULT
            else -> Typeface.DEFAULT
        }
    }
}
