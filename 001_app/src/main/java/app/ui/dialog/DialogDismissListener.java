/*
 * Click handler that dismisses a ProgressDialog2 and then, when one is set, notifies its
 * cancelListener, so tapping the view acts as cancelling the dialog.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
  private final ProgressDialog2 dialog;

  @Override
  public final void onClick(View view) {
    ProgressDialog2 dialog = this.dialog;
    dialog.dismiss();
    DialogInterface.OnCancelListener listener = dialog.cancelListener;
    if (listener != null) listener.onCancel(dialog);
  }

  public DialogDismissListener(ProgressDialog2 dialog) {
    this.dialog = dialog;
  }
}
