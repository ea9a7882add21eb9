/*
 * Hosts the subscription fragments and sends screen events to them. onCreate gives the view model
 * this activity and a DialogViewModels host, then reads the launch extras and calls
 * openSubscription. Permission results and activity results go to the attached fragments. A back
 * press is offered to visible BackPressHandler fragments first, then to the back stack, and only
 * then closes the screen after a report. The companion keeps a process-wide subscribe style that
 * other screens read, such as CSubscribeResultActivity.
 */
package com.dordedex.snapcam.unlock.subscribe.ui

import android.content.Intent
import android.os.Bundle
import app.common.EnterTracker
import app.subscribe.fragment.SubscribeFragment
import app.subscribe.fragment.SubscribeScreenFragment
import app.subscribe.model.SubscribeEntry
import app.subscribe.plan.SubscribeViewModel2
import app.subscribe.purchase.DialogViewModels
import app.ui.base.callback.BackPressHandler
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils
import app.ui.loading.LoadingDialog
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity

class SubscribeActivity : BaseViewModelActivity<SubscribeViewModel2>() {

    /**
     * The base class handles the grant first, then every attached SubscribeFragment or
     * SubscribeScreenFragment receives the same permission array.
     */
    override fun onPermissionsGranted(permissions: Array<String>) {
        super.onPermissionsGranted(permissions)
        supportFragmentManager.fragments.forEach {
            if (it is SubscribeFragment) it.onPermissionsGranted(permissions)
            if (it is SubscribeScreenFragment) it.onPermissionsGranted(permissions)
        }
    }

    override fun onPermissionsDenied(permissions: Array<String>) {
        super.onPermissionsDenied(permissions)
        supportFragmentManager.fragments.forEach {
            if (it is SubscribeFragment) it.onPermissionsDenied(permissions)
            if (it is SubscribeScreenFragment) it.onPermissionsDenied(permissions)
        }
    }

    override val layoutId: Int = R.layout.activity_subscribe
    /**
     * currentStyle is shared across the process and lasts until the next setStyle call, so a
     * screen opened later still sees the style of the most recent entry.
     */
    companion object {
        var currentStyle: SubscribeEntry =
            SubscribeEntry.Other

        fun setStyle(style: SubscribeEntry) {
            currentStyle =
                style
        }

        /**
         * Each call overwrites the previous style. For example, HOME_FLOAT sets HomeFloat, and any
         * type not listed here, such as EDIT_SAVE, resets it to Other.
         */
        fun mapEnterTypeToStyle(enterType: EnterTracker.EnterType) {
            when (enterType) {
                EnterTracker.EnterType.SETTINGS_SUB -> setStyle(
                    SubscribeEntry.Settings_Sub
                )

                EnterTracker.EnterType.HOME_RIGHT_ICON -> setStyle(
                    SubscribeEntry.Home_Right
                )

                EnterTracker.EnterType.SPLASH_AD_FIRST_OPEN -> setStyle(
                    SubscribeEntry.Splash_First
                )

                EnterTracker.EnterType.SPLASH_AD -> setStyle(
                    SubscribeEntry.Splash
                )

                EnterTracker.EnterType.HOME_BANNER -> setStyle(
                    SubscribeEntry.HomeBanner
                )

                EnterTracker.EnterType.HOME_FLOAT -> setStyle(
                    SubscribeEntry.HomeFloat
                )

                EnterTracker.EnterType.COLLAGE_SAVE -> setStyle(
                    SubscribeEntry.Edit
                )

                else -> setStyle(
                    SubscribeEntry.Other
                )
            }
        }
    }

    /**
     * Every fragment receives every result whatever the request code, so each fragment must check
     * for its own codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        var handled = false
        // The loop runs from the last fragment in the list to the first, so the most recently
        // added fragment is asked first, and it stops at the first handler that returns true.
        for (i in fragments.size - 1 downTo 0) {
            val fragment = fragments[i]
            // Hidden fragments, and fragments whose userVisibleHint is false, never see the back
            // press.
            if (fragment != null && fragment.isVisible && fragment.userVisibleHint) {
                if (fragment is BackPressHandler && (fragment as BackPressHandler).onBackPressed()) {
                    handled = true
                    break
                }
            }
        }

        // If no fragment used the press, one back-stack entry is popped and the activity stays
        // open.
        if (!handled) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                handled = true
            }
        }

        // The unlock report is sent only when the activity is really about to close through the
        // back press.
        if (!handled) {
            SubscribeManager.reportUnlockSubscribe()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // AppUtils.beforeCreate runs before super.onCreate, so it acts before the base class sets
        // up the activity.
        AppUtils.beforeCreate(this)
        super.onCreate(savedInstanceState)

        // Both fields must be set before openSubscription below, because the view model needs this
        // activity and the fragment-manager host to show its content.
        viewModel.activity=this;
        viewModel.subscribeHost = DialogViewModels(this.supportFragmentManager)

        val subscribeStyle = intent.extras?.getString("subscribe_style") ?: ""
        val enterType = intent.extras?.getSerializable("enter_type") as EnterTracker.EnterType
        val enterResourceId = intent.extras?.getString("enter_resource_id") ?: ""

        // An absent or empty subscribe_style reaches the view model as null instead of an empty
        // string.
        if (subscribeStyle == "") {
            viewModel.openSubscription(null, enterType, enterResourceId)
        } else {
            viewModel.openSubscription(subscribeStyle, enterType, enterResourceId)
        }
    }

    override fun onDestroy() {
        // RESULT_OK is set on every destroy, whatever the user did on the screen.
        setResult(RESULT_OK)
        super.onDestroy()
    }

    /**
     * Created on first show and then reused, so repeated shows reuse one dialog instead of
     * stacking new ones.
     */
    private var loadingDialog: LoadingDialog? = null

    /** Shown while a purchase is in progress (SubscribeFragment2). */
    fun showLoadingDialog() {
        if (loadingDialog == null) loadingDialog = LoadingDialog(this) {}
        loadingDialog?.show()
    }

    /**
     * Does nothing if showLoadingDialog was never called.
     */
    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }
}
