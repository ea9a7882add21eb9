/*
 * Dispatches two buttons for a ConfirmDialog host: id 0 dismisses the dialog and then calls
 * onCancel, and id 1 dismisses it and then calls onConfirm.
 */
package unnamed;

import android.view.View;

import app.ui.dialog.ConfirmDialog;

public final class DialogButtonClickListener implements View.OnClickListener {
  public final int actionId;
  public final Object host;

  public DialogButtonClickListener(int actionId, Object host) {
    this.actionId = actionId;
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    switch (actionId) {
      case 0:
        ((ConfirmDialog) host).dismiss();
        ((ConfirmDialog) host).getListener().onCancel();
        return;
      case 1:
        ((ConfirmDialog) host).dismiss();
        ((ConfirmDialog) host).getListener().onConfirm();
        return;
    }
    // Unknown ids end here, where throw null raises a NullPointerException.
    throw null;
  }
}
