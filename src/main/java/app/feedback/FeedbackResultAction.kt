/*
 * Shows the outcome of a feedback submission as a long Toast on the submitter's activity, and
 * closes that activity only on success.
 */
package app.feedback

import android.widget.Toast
import com.dordedex.snapcam.R
import com.dordedex.snapcam.settings.FeedbackActivity.FeedbackSubmitter.SubmitCallback

class FeedbackResultAction(private val callback: SubmitCallback, private val success: Boolean) : () -> Unit {
  override fun invoke() {
        if (this.success) {
            Toast.makeText(this.callback.submitter.activity, R.string.feedback_success, Toast.LENGTH_LONG).show()
            this.callback.submitter.activity.finish()
        } else {
            // On failure the activity stays open.
            Toast.makeText(this.callback.submitter.activity, R.string.feedback_fail, Toast.LENGTH_LONG).show()
        }
    }
}
