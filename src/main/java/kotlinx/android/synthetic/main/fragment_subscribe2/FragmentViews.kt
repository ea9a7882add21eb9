package kotlinx.android.synthetic.main.fragment_subscribe2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dordedex.snapcam.R
import com.dordedex.snapcam.unlock.subscribe.ui.widget.RightArrowButton

// Views of layout fragment_subscribe2, as the removed synthetic-views compiler plugin offered them
val Fragment.bottom_restore: TextView get() = requireView().findViewById<TextView>(R.id.bottom_restore)!!
val Fragment.sub_btn: RightArrowButton get() = requireView().findViewById<RightArrowButton>(R.id.sub_btn)!!
val Fragment.sub_price: View get() = requireView().findViewById<View>(R.id.sub_price)!!
val Fragment.iv_close: ImageView get() = requireView().findViewById<ImageView>(R.id.iv_close)!!
val Fragment.iv_selector: ImageView get() = requireView().findViewById<ImageView>(R.id.iv_selector)!!
val Fragment.tv_title: TextView get() = requireView().findViewById<TextView>(R.id.tv_title)!!
val Fragment.tv_small_title: TextView get() = requireView().findViewById<TextView>(R.id.tv_small_title)!!
