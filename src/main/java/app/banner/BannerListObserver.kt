/*
 * Rebuilds the banner gallery whenever a new item list arrives. It makes a fresh adapter, stores
 * the list in the shared items ref and starts the gallery in the middle loop copy so it can scroll
 * either way. It then selects the first item as the current resource, updates the titles 50 ms
 * later and attaches the click listener.
 */
package app.banner

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.HomeActivity
import app.crash.AppUtils
import kotlin.jvm.internal.Ref

// T  -  List<BannerItem>
class BannerListObserver<T>(val activity: HomeActivity,val items: Ref.ObjectRef<ArrayList<BannerItem>>, val adapterRef:Ref.ObjectRef<BannerAdapter?>,val layoutManager:LinearLayoutManager):Observer<T> {
    override fun onChanged(o: T) {
        val t = o as ArrayList<BannerItem>
        items.element.clear()
        adapterRef.element = BannerAdapter(activity,t)
        // E.g. 5 items and loopMultiplier 10 give position 25, the first item of copy 5.
        activity.currentPos = if (adapterRef.element != null) {
            adapterRef.element!!.dataList.size * (adapterRef.element!!.loopMultiplier / 2)
        } else {
            0
        }
        activity.itemCount = t.size
        items.element = t
        activity.findViewById<RecyclerView>(R.id.rv_gallery).adapter = adapterRef.element

        val point = Point()
        (AppUtils.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point)
        // Computed from the display width: 32% of point.x.
        val screenHeight = (point.x * 0.32f).toInt()
        // 44dp converted to pixels; the +0.5 rounds to nearest.
        val itemHeight = (44 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
        val offset = screenHeight - itemHeight
        val initPos =  if (adapterRef.element != null) {
            adapterRef.element!!.dataList.size * (adapterRef.element!!.loopMultiplier / 2)
        } else {
            0
        }
        // Half the leftover space is used as offset, so the start item is placed midway in that
        // span.
        layoutManager.scrollToPositionWithOffset(initPos, offset / 2)


        // An empty list skips selection and the delayed title update, which read index 0.
        if (t.size>0) {
            activity.resourceId = items.element[0].id
            activity.filterType = items.element[0].resourceType
            activity.findViewById<RecyclerView>(R.id.rv_gallery)
                .postDelayed(BannerTitleUpdater(this), 50)
        }
        adapterRef.element?.listener = BannerItemClickListener(this)
    }

}
