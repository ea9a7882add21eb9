/*
 * The first star counts as a low rating and reports onLowRating(1).
 */
package app.ui.dialog

import android.view.View

class RatingStar1Handler(private val dialog: RatingDialog) : (View) -> Unit {
  override fun invoke(it: View) {
        dialog.listener.onLowRating(1)
    }
}
