package app.subscribe.purchase

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.dordedex.snapcam.R
import app.crash.DensityUtils
import app.ui.banner.BannerEventListener

class BannerIndicatorAdapter(val count: Int) : BannerEventListener {
    var selectedIndex = 0

    val indicators = ArrayList<ImageView>()


    override fun onItemSelected(position: Int) {
        selectedIndex = position
        indicators.forEachIndexed { index, it ->
            if (index == selectedIndex) {
                it.setImageResource(R.drawable.sub_indicator_selected)
            } else {
                it.setImageResource(R.drawable.sub_indicator_normal)
            }
        }
    }

    override fun onItemAttached(viewGroup: ViewGroup) {
        val indicatorContainer = LinearLayout(viewGroup.context).apply {
            this.orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        val param = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        param.addRule(RelativeLayout.CENTER_HORIZONTAL)
        param.setMargins(
            DensityUtils.dipToPx(23),
            0,
            DensityUtils.dipToPx(9),
            DensityUtils.dipToPx(16)
        )
        indicatorContainer.layoutParams = param
        for (index in 0 until count) {
            val imageView = ImageView(viewGroup.context)
            if (index == selectedIndex) {
                imageView.setImageResource(R.drawable.sub_indicator_selected)
            } else {
                imageView.setImageResource(R.drawable.sub_indicator_normal)
            }
            indicators.add(imageView)
            indicatorContainer.addView(imageView)
            val layoutParams = imageView.layoutParams as ViewGroup.MarginLayoutParams
            if (index != count - 1) {
                layoutParams.rightMargin = DensityUtils.dipToPx(5)
            }
        }
        viewGroup.addView(indicatorContainer)
    }
}
