/*
 * Answers the rating screen's feedback prompt. The result code is the same either way, so whoever
 * reads it cannot tell declining from choosing feedback.
 */
package rating

import android.content.Intent
import com.dordedex.snapcam.rating.RatingActivity
import com.dordedex.snapcam.settings.FeedbackActivity
import app.ui.dialog.ConfirmDialog

/**
 * Both choices return RESULT_NO_RATED (545) and finish; confirm opens feedback first.
 */
class FeedbackCallback(private val host: RatingActivity) : ConfirmDialog.ConfirmListener {
    override fun onCancel() {
        host.setResult(RatingActivity.RESULT_NO_RATED)
        host.finish()
    }

    override fun onConfirm() {
        host.startActivity(Intent(host, FeedbackActivity::class.java))
        host.setResult(RatingActivity.RESULT_NO_RATED)
        host.finish()
    }
}
