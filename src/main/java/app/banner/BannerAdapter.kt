/*
 * Binds a looping banner strip: the item count is the data size times loopMultiplier, and each
 * adapter position maps back to a data entry by modulo, so the same entries repeat along the list.
 * On bind, a holder plays a raw-resource video when resId is positive, plays the item's resUri
 * when it is set, or otherwise shows the still image. Each bound holder is recorded in viewHolders
 * by adapter position. Each click goes through BannerClickListener to the adapter's listener with
 * the data index rather than the adapter position.
 */
package app.banner

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.BannerVideoView
import com.dordedex.snapcam.widget.GradientStrokeTextView
import java.util.concurrent.ConcurrentHashMap

class BannerAdapter(private val context: Context, val dataList: List<BannerItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Item height is width divided by this, e.g. width 489 gives 489 / 0.6009852 = 813.67,
     * truncated to 813.
     */
    private val scaleRatio = 0.6009852f
    /**
     * With 3 entries getItemCount reports 1500 positions.
     */
    val loopMultiplier = 500
    /**
     * Keyed by adapter position and overwritten when a position is bound again; nothing here
     * removes entries.
     */
    val viewHolders = ConcurrentHashMap<Int, BannerViewHolder>()
    /**
     * While null, clicks on banners do nothing.
     */
    var listener: OnBannerClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as BannerViewHolder
        // dataList is never empty here because getItemCount returns 0 for an empty list; e.g.
        // position 7 with 3 entries gives index 1.
        val index = position % dataList.size
        val bannerItem = dataList[index]
        // A positive resId selects a raw-resource video.
        val itemId = bannerItem.resId!!

        // video
        if (itemId > 0) {
            // The centre title and subtitle are made visible only in the raw-video branch.
            holder.centerTitle.visibility = View.VISIBLE
            holder.centerSubtitle.visibility = View.VISIBLE
            val videoView = holder.videoView
            if (videoView != null) {
                var uri = Uri.parse(StringBuilder("android.resource://")
                        .append(context.packageName)
                        .append("/raw/")
                        .append(itemId)
                        .toString())
                videoView.play(context, true, uri)
            }
            holder.bannerImage.visibility = View.GONE
        } else if (bannerItem.resUri != null) {
            holder.centerTitle.visibility = View.GONE
            holder.centerSubtitle.visibility = View.GONE
            val videoView = holder.videoView
            if (videoView != null) {
                videoView.play(context, true, bannerItem.resUri!!)
            }
            holder.bannerImage.visibility = View.GONE
        } else {
            // Neither URI is available, so only the image is made visible; the video view and
            // titles are left as they are.
            holder.bannerImage.visibility = View.VISIBLE
        }

        // The captured index is the data index, so the listener sees the same value for every
        // repeated copy of an entry.
        holder.container.setOnClickListener(BannerClickListener(this, index))
        viewHolders[position] = holder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.banner_item, parent, false)

        (view.layoutParams as RecyclerView.LayoutParams)
                .also { lp ->

                    //spread item at 0.68 of the screen width
                    val windowService = AppUtils.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val size = Point().also {
                        windowService.defaultDisplay.getSize(it)
                    }
                    // E.g. a 720 px wide screen gives 720 * 0.68 = 489.6, truncated to 489.
                    lp.width = (size.x * 0.68f).toInt()
                    lp.height = (lp.width / scaleRatio).toInt()

                    view.layoutParams = lp
                }

        return BannerViewHolder(view)
    }

    /**
     * An empty list must report 0, because onBindViewHolder takes position modulo the list size.
     */
    override fun getItemCount(): Int = when {
        dataList.isEmpty() -> 0
        else -> dataList.size * loopMultiplier
    }

    /**
     * Every position is its own view type, so RecyclerView's recycled pool only hands a holder
     * back to a position with the same number.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val bannerImage: ImageView = itemView.findViewById(R.id.iv_banner)
        /**
         * Nullable, so the bind code skips playback when the layout lacks this view.
         */
        val videoView: BannerVideoView? = itemView.findViewById(R.id.video_player)
        val container: ConstraintLayout = itemView.findViewById(R.id.container)
        val centerTitle: GradientStrokeTextView = itemView.findViewById(R.id.tv_ad_title)
        val centerSubtitle: GradientStrokeTextView = itemView.findViewById(R.id.tv_ad_desc)
    }

    /**
     * Receives the data index from BannerClickListener, not the adapter position.
     */
    interface OnBannerClickListener {
        fun onItemClick(position: Int)
    }
}
