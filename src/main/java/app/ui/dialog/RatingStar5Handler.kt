/*
 * The fifth star counts as a high rating and reports onHighRating(5).
 */
package app.ui.dialog

import android.view.View

class RatingStar5Handler(private val dialog: RatingDialog) : (View) -> Unit {
  override fun invoke(it: View) {
        dialog.listener.onHighRating(5)
    }
}
