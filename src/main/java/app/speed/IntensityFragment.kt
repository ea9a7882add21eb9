/*
 * Hosts the intensity slider for one filter element. On creation it resets the shared ArtContext
 * and saves an "adjust_operation" snapshot. It then loads the slider from the element's stored
 * intensity and attaches the listeners. Close and onDestroy both roll back to that snapshot, while
 * confirm clears state without a rollback.
 */
package app.speed

import android.os.Bundle
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import app.art.AnimatedElement
import app.art.ArtContext
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.LookupIntensityFilter
import app.base.BaseViewModelFragment
import app.edit.obteren.EditViewModel
import app.gpu.filter.GpuFilter
import app.base.setSafeClick
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView

class IntensityFragment(val element: AnimatedElement<out GpuFilter>) : BaseViewModelFragment<EditViewModel>() {
    override fun getLayoutId(): Int? {
        return if(element is LookupIntensityFilter || element is ImageFilter) {
            R.layout.fragment_intensity
        } else {
            R.layout.fragment_intensity
        }

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The snapshot is taken after the reset, so a rollback returns to the state resetToDefault
        // left.
        ArtContext.instance.resetToDefault()
        ArtContext.instance.saveSnapshot("adjust_operation")
        // Reads the stored intensity under the key each filter type uses; a missing value or any
        // other element type gives 0.
        val intensity = when  (val ele = element) {
            is ImageFilter -> {
                ele.getParam<Int>("foreground_intensity")?: 0
            }
            is LookupIntensityFilter -> {
                ele.getParam<Int>("look_up_intensity")?: 0
            }
            else ->{null}
        }?: 0
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress =  intensity
        requireView().findViewById<CommonTextView>(R.id.tv_intensity).text = "$intensity%"
        // The listener is attached only after the progress is set, so loading the slider's first
        // value triggers no render.
        requireView().findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(IntensityChangeListener(this))

        requireView().findViewById<AppCompatImageView>(R.id.iv_close).setSafeClick(CloseClick(this))
        requireView().findViewById<AppCompatImageView>(R.id.iv_confirm).setSafeClick(ConfirmClick(this))
    }


    override fun onDestroy() {
        viewModel.layersState.setValueWithTrace(null)
        ArtContext.instance.rollback("adjust_operation")
        ArtContext.instance.clearAll()
        super.onDestroy()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun isUseActivityViewModel(): Boolean = true
}
