/*
 * Shows the seek bar progress as a percentage and applies it as the element's intensity. For an
 * ImageFilter it is saved under a parameter key, and for a LookupIntensityFilter it is set
 * directly. A frame is then rendered again.
 */
package app.speed

import android.widget.SeekBar
import app.art.ArtContext
import app.art.RenderFrameAction
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.LookupIntensityFilter
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView

class IntensityChangeListener(val owner: IntensityFragment) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        owner.requireView().findViewById<CommonTextView>(R.id.tv_intensity).text = "$progress%"
        val ele  = owner.element
        // Other element types get no parameter update, but RenderFrameAction below still runs.
        if(ele is ImageFilter) {
            ele.saveParam("foreground_intensity", progress)
        } else if(ele is LookupIntensityFilter) {
            ele.setIntensity(progress)
        }
        // This runs on every progress change, because fromUser is never checked.
        ArtContext.instance.withGpuImage(RenderFrameAction)

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
