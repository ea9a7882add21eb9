/*
 * Shows a rating prompt dialog and tells the caller, through the activity result, whether the time
 * spent in the store counts as rated. start launches it for REQUEST_RATING with entrance and
 * position extras. onCreate picks a star or feedback dialog from RatingHelper.dailyLimit, shows it
 * and records statistics. The dialog listeners receive this activity. jumpToStore opens the store
 * for REQUEST_GP, and its return in onActivityResult sets RESULT_RATED or RESULT_NO_RATED and
 * finishes.
 */
package com.dordedex.snapcam.rating

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.crash.AppUtils.uploadStatistics
import app.crash.Logger
import app.crash.SpHelper
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.base.BaseDialog
import rating.DialogShowListener
import rating.FeedbackCallback
import rating.GuideClickListener
import rating.RatingCallback
import rating.RatingHelper
import app.ui.dialog.ConfirmDialog
import app.ui.dialog.ExitDialog
import app.ui.dialog.RatingDialog
import app.statistics2.StatisticsBean
import app.subscribe.billing.SubscriptionManager
import app.unlock.subscribe.SubscribeManager
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseActivity

class RatingActivity : BaseActivity() {

    /**
     * Wall-clock time when the store was opened. onActivityResult subtracts it to get the time
     * spent away.
     */
    private var gpOpenTime = 0L
    var entrance: String? = null
    var position: String? = null
    /**
     * Assigned in onCreate, so jumpToStore must not run before it.
     */
    lateinit var dialog: BaseDialog

    companion object launcher {
        private const val KEY_ENTRANCE = "KEY_ENTRANCE"
        private const val KEY_POSITION = "KEY_POSITION"
        /**
         * Request code a caller matches in onActivityResult. RESULT_RATED is private, so callers
         * can only test for RESULT_NO_RATED by name.
         */
        const val REQUEST_RATING = 537
        private const val REQUEST_GP = 274
        private const val RESULT_RATED = 544
        const val RESULT_NO_RATED = 545

        fun start(activity: Activity, entrance: String, position: String) {
            val intent = Intent(activity, RatingActivity::class.java)
            intent.putExtra(KEY_ENTRANCE, entrance)
            intent.putExtra(KEY_POSITION, position)
            activity.startActivityForResult(intent, REQUEST_RATING)
        }
    }

    override val layoutId: Int
        get() = R.layout.activity_rating

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records when the guide was last triggered, each time this screen is created.
        SpHelper.instance.preferences.edit()
            .putLong("rating_guide_trigger_time", System.currentTimeMillis()).apply()
        entrance = intent.getStringExtra(KEY_ENTRANCE)
        position = intent.getStringExtra(KEY_POSITION)
        // The extras are read first because the lazy dialogs take their style from entrance on
        // first access here. A dailyLimit of 1 selects the feedback dialog, and any other value
        // selects the star dialog.
        dialog = if (RatingHelper.dailyLimit != 1) {
            starDialog
        } else feedbackDialog
        dialog.show()
        uploadStatistics(
            StatisticsBean(
                operationId = "f000_guide_show",
                entrance = entrance,
                extra = RatingHelper.dailyLimit.toString(),
                position = position,
                status = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus())
            )
        )
        RecordCounter.increase(EventType.RATING_GUIDE.key)
    }

    private val starDialog by lazy {
        ExitDialog(
            this, if (entrance == "1") R.style.AppBaseDialog_Exit else R.style.AppBaseDialog,
            GuideClickListener(this)
        ).apply {
            setCanceledOnTouchOutside(false)
        }
    }

    private val feedbackDialog by lazy {
        RatingDialog(this, if (entrance == "1") R.style.AppBaseDialog_Exit else R.style.AppBaseDialog, RatingCallback(this)).apply {
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Built on first access and reused after that. Its show event goes to DialogShowListener.
     */
    val guideDialog by lazy {
        ConfirmDialog(this, if (entrance == "1") R.style.AppBaseDialog_Exit else R.style.AppBaseDialog, FeedbackCallback(this)).apply {
            setCanceledOnTouchOutside(false)
            setOnShowListener(DialogShowListener(this@RatingActivity))
        }
    }

    fun jumpToStore() {
        dialog.dismiss()
        gpOpenTime = System.currentTimeMillis()
        Logger.logLongC("sub_upload", "跳转到GP界面")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$packageName")
        // Tries the market: link first, then the web page. If neither resolves, nothing opens, and
        // the dialog stays dismissed while the activity stays open.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_GP)
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, REQUEST_GP)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GP) {
            SpHelper.instance.putBoolean("rating_guide", true)
            val backTime = System.currentTimeMillis() - gpOpenTime
            // Time away above five minutes is reported as the text null, otherwise as whole
            // seconds. For example, 12345 ms gives 12.
            val time = if (backTime > 5 * 60 * 1000) "null" else (backTime / 1000).toString()
            val status = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus())
            uploadStatistics(
                StatisticsBean(
                    operationId = "t000_guide_gpback_time",
                    status = status,
                    extra = time
                )
            )
            // Being away at least five seconds counts as rated, so 4999 ms gives RESULT_NO_RATED
            // and 5000 ms gives RESULT_RATED. The activity finishes in both cases.
            if (backTime >= 5 * 1000L) {
                setResult(RESULT_RATED)
                finish()
            } else {
                setResult(RESULT_NO_RATED)
                finish()
            }
        }
    }
}
