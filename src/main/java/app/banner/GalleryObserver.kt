/*
 * Rebuilds the indicator strip each time a new group list arrives. A fresh IndicatorAdapter and
 * horizontal layout manager are set on rv_indicator, a ScrollToFirstTask is posted to run after 50
 * ms, and indicator clicks go to a BannerIndicatorCallback. The gallery's scroll and layout-change
 * listeners are then replaced by new ones tied to the new indicator adapter. The previous pair is
 * kept in fields, so repeated updates do not stack listeners. layoutManager, indicatorRef and
 * galleryRef are public properties that this class itself never reads.
 */
package app.banner

import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.HomeActivity
import kotlin.jvm.internal.Ref

class GalleryObserver<T>(val activity: HomeActivity, val layoutManager: LinearLayoutManager, val indicatorRef: Ref.ObjectRef<ArrayList<BannerItem>>, val galleryRef: Ref.ObjectRef<BannerAdapter?>) : Observer<T> {

    /**
     * Holds the listener added by the last onChanged call so the next call can remove it.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private var layoutListener: View.OnLayoutChangeListener? = null


    override fun onChanged(t: T) {
        // Unchecked cast: T must be an ArrayList<BannerGroup>, or this throws ClassCastException.
        val bannerItems = t as ArrayList<BannerGroup>

        val indicatorLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        val indicatorAdapter = IndicatorAdapter(bannerItems)

        activity.findViewById<RecyclerView>(R.id.rv_indicator).adapter = indicatorAdapter
        activity.findViewById<RecyclerView>(R.id.rv_indicator).layoutManager = indicatorLayoutManager

        // Posted on the indicator view, so the task runs on the main thread about 50 ms after the
        // adapter is set.
        activity.findViewById<RecyclerView>(R.id.rv_indicator).postDelayed(ScrollToFirstTask(indicatorAdapter), 50L)

        // Set after the adapter is attached; earlier indicator clicks have no callback.
        indicatorAdapter.itemClickListener = BannerIndicatorCallback(this, bannerItems, indicatorAdapter)

        // Listeners from the previous onChanged call are removed before new ones are added.
        val gallery = activity.findViewById<RecyclerView>(R.id.rv_gallery)
        scrollListener?.let { gallery.removeOnScrollListener(it) }
        layoutListener?.let { gallery.removeOnLayoutChangeListener(it) }
        val newScrollListener = BannerScrollListener(this, indicatorAdapter)
        val newLayoutListener = GalleryLayoutListener(this)
        gallery.addOnScrollListener(newScrollListener)
        gallery.addOnLayoutChangeListener(newLayoutListener)
        scrollListener = newScrollListener
        layoutListener = newLayoutListener
    }
}
