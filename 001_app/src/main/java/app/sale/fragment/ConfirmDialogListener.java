/*
 * Acts on a confirm dialog's answer for SaleEntryFragment. On a positive answer it clears the
 * edited row and then a null row, sends the row to applyBoth, and pops the fragment.
 */
package app.sale.fragment;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

public class ConfirmDialogListener implements ConfirmListener
{
    public final SaleEntryFragment fragment;

    public ConfirmDialogListener(SaleEntryFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm(boolean positive) {
        if (!positive) return;

        SaleEntryFragment f = fragment;
        Row row = f.editingRow;

        f.clearRow(row);
        f.clearRow((Row) null);
        f.saleListener.applyBoth(row, null);

        f.activity.popFragment(false, null, true);
    }
}
