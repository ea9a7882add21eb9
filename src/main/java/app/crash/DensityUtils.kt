package app.crash

import app.base.application

object DensityUtils {
    /**
     * Value of dip(dp) to value of px
     */
    @JvmStatic
    fun dipToPx(dipValue: Int) : Int = application.resources.displayMetrics.run {
        (dipValue * density + 0.5f).toInt()
    }

    @JvmStatic
    fun dp2px(dipValue: Int): Int = dipToPx(dipValue)
}
