/*
 * Acts on the answer to a delete confirmation for a SaleDetailFragment2: on yes it clears the
 * fragment's current line, passes that line to the stock checker and refreshes the activity; on no
 * it does nothing.
 */
package app.sale.fragment;

import app.data.Row;
import app.ui.dialog.confirm.ConfirmDialogListener;

public class DeleteConfirmListener implements ConfirmDialogListener {

    public final SaleDetailFragment2 fragment;

    public DeleteConfirmListener(final SaleDetailFragment2 fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onConfirm(final boolean didSelectYes) {
        if (didSelectYes) {
            SaleDetailFragment2 fragment = this.fragment;
            Row line = fragment.currentLine;
            // The line is captured first because clearLine(null) follows, and applyBoth still
            // needs the removed line.
            fragment.clearLine(line);
            fragment.clearLine((Row) null);
            fragment.stockChecker.applyBoth(line, null);
            this.fragment.activity.refresh(false, null, true);
        }
    }
}
