/*
 * Click handler that reports onClose to the rating dialog's listener.
 */
package app.ui.dialog

import android.view.View

class RatingCloseHandler(private val dialog: RatingDialog) : (View) -> Unit {
  override fun invoke(it: View) {
    dialog.listener.onClose()
  }
}
