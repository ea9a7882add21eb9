/*
 * Fills the settings screen once its view exists: a version line, three link rows set up by
 * bindRow, and a subscribe row shown only while the user is not subscribed. Clicks on the back
 * icon and the subscribe row come back to onClick, which tells them apart by comparing the clicked
 * view with the ones found in the layout. A result observer tied to the view's lifecycle hides or
 * shows the subscribe row as unlock results arrive.
 */
package app.banner

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import app.base.BaseFragment
import app.common.EnterTracker.EnterType
import app.statistics2.StatisticsBean
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import com.dordedex.snapcam.BuildConfig
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import app.crash.AppUtils
import unnamed.ActivityLauncherClickListener

class SettingsFragment : BaseFragment(), View.OnClickListener{
    override fun getLayoutId(): Int? = R.layout.fragment_setting

    /**
     * A null listener makes the go icon invisible and attaches no click handler, so the row does
     * nothing when tapped. INVISIBLE keeps the layout space in both the value and the listener
     * case.
     */
    private fun bindRow(row: View, title: String, value: String?, listener: View.OnClickListener?){
        //title
        row.findViewById<CommonTextView>(R.id.tv_title).text = title
        //value
        if (value == null) {
            row.findViewById<CommonTextView>(R.id.tv_message).visibility = View.INVISIBLE
        } else {
            row.findViewById<CommonTextView>(R.id.tv_message).text = value
        }
        //listener
        if (listener == null) {
            row.findViewById<View>(R.id.iv_go).visibility = View.INVISIBLE
        } else {
            row.setOnClickListener(listener)
        }
    }
    override fun onClick(view: View?) {
        //返回
        if ( view == requireView().findViewById<ImageView>(R.id.iv_back)) {
            activity?.onBackPressed()
        } else if (view == requireView().findViewById<LinearLayout>(R.id.item_sub)) {
            // Throws if the fragment is no longer attached, because context is forced non-null
            // here.
            UnlockRouter.unlock(context!!, UnlockParam(UnlockType.Unlock_Subscribe, EnterType.SETTINGS_SUB))
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //版本
        val version = AppUtils.getApplication().getString(R.string.setting_version, BuildConfig.VERSION_NAME)
        requireView().findViewById<CommonTextView>(R.id.tv_version).text = version

        //服务
        val serviceRow = requireView().findViewById<View>(R.id.item_service)
        // A null value hides the message, so only the title and arrow show. The click opens the
        // agreement page (AgreementActivity).
        bindRow(serviceRow, getString(R.string.settings_agreement), null, ActivityLauncherClickListener(0, this))
        //策略
        val  policeRow = requireView().findViewById<View>(R.id.item_policy)
        bindRow(policeRow, getString(R.string.settings_policy), null, ActivityLauncherClickListener(1, this))
        //反馈
        val feedbackRow = requireView().findViewById<View>(R.id.item_feedback)
        bindRow(feedbackRow, getString(R.string.settings_feedback), null, ActivityLauncherClickListener(2, this))

        AppUtils.setClickListener(requireView().findViewById<ImageView>(R.id.iv_back), this)

        //订阅
        AppUtils.setClickListener(requireView().findViewById<LinearLayout>(R.id.item_sub), this)
        // The row's visibility and the show event are chosen once here from the current state. The
        // event uses code 1 when subscribed and 2 otherwise, and an extra entrance event is sent
        // only in the unsubscribed case.
        if (UnlockRouter.isSubscribed()) {
            //已经订阅
            requireView().findViewById<LinearLayout>(R.id.item_sub).visibility = View.GONE

            AppUtils.trackEvent(StatisticsBean("f000_setting_show", "1"))
        } else {
            requireView().findViewById<LinearLayout>(R.id.item_sub).visibility = View.VISIBLE

            AppUtils.trackEvent(StatisticsBean("f000_setting_show", "2"))
            AppUtils.trackEvent(StatisticsBean(operateCode = "f000_sub_ent", entrance = "5", tab = "1"))
        }

        //订阅状态改变
        UnlockRouter.resultEvent.observe(viewLifecycleOwner, Observer<UnlockResult> { unlockResult ->
            if (unlockResult.unlockType == UnlockType.Unlock_Subscribe && unlockResult.isUnlock) {
                requireView().findViewById<LinearLayout>(R.id.item_sub).visibility = View.GONE
            } else if (!UnlockRouter.isSubscribed()) {
                requireView().findViewById<LinearLayout>(R.id.item_sub).visibility = View.VISIBLE
            }
        })
    }
}
