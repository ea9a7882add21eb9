/*
 * Runnable posted after a new list arrives; it shows the first item's title in both title views
 * and resolves its icon, so it needs a non-empty list.
 */
package app.banner

import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView

class BannerTitleUpdater(private val owner: BannerListObserver<*>) : java.lang.Runnable{
    override fun run() {
        owner.activity.findViewById<CommonTextView>(R.id.tv_border).text = owner.items.element[0].title
        owner.activity.findViewById<CommonTextView>(R.id.tv_border1).text = owner.items.element[0].title
        owner.activity.viewModel.resolveItemIcon(owner.items.element[0])
    }
}
