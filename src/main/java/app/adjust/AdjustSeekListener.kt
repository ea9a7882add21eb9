/*
 * Feeds seek bar progress into the selected adjustment. It stores the raw progress in the view
 * model and shows the shifted value as a percentage. It then sets that value on the
 * IntensityFilter tagged for the adjustment and renders a frame again.
 */
package app.adjust

import android.widget.SeekBar
import app.art.ArtContext
import app.art.RenderFrameAction
import app.art.edit.filter.IntensityFilter
import app.gpu.filter.GpuFilter
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView

class AdjustSeekListener(val owner: AdjustFragment) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, originValue: Int, fromUser: Boolean) {
        /**
         * before selection list item
         */
        if (owner.selectedFeature == null) {
            return
        }
        // The raw progress is stored, not the shifted value: for BRIGHTNESS, progress 70 stores 70
        // but displays and applies 20.
        owner.viewModel.values[owner.selectedFeature!!.second] = originValue
        val adjustedValue = owner.viewModel.adjustedValue(owner.selectedFeature!!.second, originValue)
        owner.requireView().findViewById<CommonTextView>(R.id.tv_progress).text = adjustedValue.toString() + "%"
        val adjustViewModel = owner.adjustViewModel
        val adjustFilter = adjustViewModel.getLayerFilter().findElement<IntensityFilter<*>>(
            adjustViewModel.toTag(owner.selectedFeature!!.second.des.toString())
        )
        // When no filter with that tag exists, nothing is applied or rendered.
        if (adjustFilter != null) {
            adjustFilter.setIntensity(adjustedValue)
            ArtContext.instance.withGpuImage(RenderFrameAction)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
