/*
 * Reacts to a tap on a banner by storing the tapped item's id and type on the activity.
 */
package app.banner

import android.Manifest
import app.common.EnterTracker.EnterType
import app.statistics2.StatisticsBean
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockType
import app.crash.AppUtils

class BannerItemClickListener(private val holder: BannerListObserver<*>): BannerAdapter.OnBannerClickListener {
    override fun onItemClick(index: Int) {
        holder.activity.resourceId = holder.items.element[index].id
        holder.activity.filterType = holder.items.element[index].resourceType
        // In the banner layout a tap opens the subscription unlock flow. Otherwise it sets the
        // function type to Banner, requests storage read permission and logs a click event
        // carrying the resource id.
        if (holder.activity.isBannerLayout){
            UnlockRouter.unlock(holder.activity, UnlockParam(UnlockType.Unlock_Subscribe,
                enterType = EnterType.HomeBanner))
            return
        }
        else{
            holder.activity.setFunType(BannerType.Banner)
            holder.activity.delegatePermissionRequest(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            AppUtils.logEvent(
                StatisticsBean(
                    "c000_hp_temp_cli",
                    tab = holder.activity.resourceId.toString()
                )
            )

        }

    }
}
