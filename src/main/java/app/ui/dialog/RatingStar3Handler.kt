/*
 * The third star counts as a low rating and reports onLowRating(3).
 */
package app.ui.dialog

import android.view.View

class RatingStar3Handler(private val dialog: RatingDialog) : (View) -> Unit {
  override fun invoke(it: View) {
        dialog.listener.onLowRating(3)
    }
}
