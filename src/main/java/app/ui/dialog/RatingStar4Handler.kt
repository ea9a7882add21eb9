/*
 * The fourth star counts as a high rating and reports onHighRating(4).
 */
package app.ui.dialog

import android.view.View

class RatingStar4Handler(private val dialog: RatingDialog) : (View) -> Unit {
  override fun invoke(it: View) {
        dialog.listener.onHighRating(4)
    }
}
