/*
 * Receives the result of the DYNAMIC cover request made by CoverObserver and, on the UI thread,
 * plays the returned video and hides the placeholder image.
 */
package app.edit.obteren

import android.view.View
import android.widget.ImageView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.output.OutputVideoView
import app.home.resource.BannerResource
import app.resource.ResourceUtils

class CoverResourceCallback(private val observer: CoverObserver) : ResourceUtils.ResourceListener {
    override fun onProgress(progress: Int) {
        
    }

    override fun onSuccess(resource: Any) {
        // Posts to the UI thread because views are touched below; results other than a
        // BannerResource with data change nothing.
        observer.activity.runOnUiThread {
            if (resource is BannerResource && resource.data != null) {
                observer.activity.findViewById<OutputVideoView>(R.id.vv_cover)
                    ?.setVideoURI(resource.data)

                observer.activity.findViewById<OutputVideoView>(R.id.vv_cover)
                    ?.start()

                observer.activity.findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
            }
        }
    }

    /**
     * Errors are ignored, leaving the placeholder image showing.
     */
    override fun onError(result: String?) {

    }
}
