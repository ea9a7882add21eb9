package kotlinx.android.synthetic.main.stick_cutout_view

import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dordedex.snapcam.R
import com.dordedex.snapcam.widget.CutOutView

// Views of layout stick_cutout_view, as the fragment showing it finds them.
val Fragment.cutout_view: CutOutView get() = requireView().findViewById(R.id.cutout_view)
val Fragment.iv_undo: ImageView get() = requireView().findViewById(R.id.iv_undo)
val Fragment.iv_redo: ImageView get() = requireView().findViewById(R.id.iv_redo)
val Fragment.iv_add: ImageView get() = requireView().findViewById(R.id.iv_add)
val Fragment.iv_erase: ImageView get() = requireView().findViewById(R.id.iv_erase)
val Fragment.iv_close: ImageView get() = requireView().findViewById(R.id.iv_close)
val Fragment.iv_confirm: ImageView get() = requireView().findViewById(R.id.iv_confirm)
val Fragment.seek_bar: SeekBar get() = requireView().findViewById(R.id.seek_bar)
val Fragment.tv_add: TextView get() = requireView().findViewById(R.id.tv_add)
val Fragment.tv_erase: TextView get() = requireView().findViewById(R.id.tv_erase)
val Fragment.tv_zoom_size_value: TextView get() = requireView().findViewById(R.id.tv_zoom_size_value)
