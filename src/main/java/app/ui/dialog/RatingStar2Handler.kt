/*
 * The second star counts as a low rating and reports onLowRating(2).
 */
package app.ui.dialog

import android.view.View

class RatingStar2Handler(private val dialog: RatingDialog) : (View) -> Unit {
  override fun invoke(it: View) {
        dialog.listener.onLowRating(2)
    }
}
