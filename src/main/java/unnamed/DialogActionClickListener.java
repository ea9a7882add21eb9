/*
 * Dispatches the two ExitDialog buttons, where id 0 cancels and id 1 confirms.
 */
package unnamed;

import android.view.View;

import app.ui.dialog.ExitDialog;

public final class DialogActionClickListener implements View.OnClickListener {
  public final int actionId;
  public final Object host;

  public DialogActionClickListener(int actionId, Object host) {
    this.actionId = actionId;
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    switch (actionId) {
      // Each branch dismisses the dialog before notifying its listener, and any other id reaches
      // throw null, which raises a NullPointerException.
      case 0:
        ((ExitDialog) host).dismiss();
        ((ExitDialog) host).getListener().onCancel();
        return;
      case 1:
        ((ExitDialog) host).dismiss();
        ((ExitDialog) host).getListener().onConfirm();
        return;
    }
    throw null;
  }
}
