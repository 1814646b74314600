/*
 * When a delete is confirmed, clears the values of the editor's current and draft records and has
 * the stock checker apply both. It then pops the editor fragment; a cancelled dialog does nothing.
 */
package app.sale.fragment2;

import app.ui.dialog.ConfirmListener;
import app.data.Row;

public class SwapDeleteConfirmListener implements ConfirmListener {

    public final SaleOrderEditor fragment;

    public SwapDeleteConfirmListener(final SaleOrderEditor fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm(boolean isOK) {
        if (isOK)
        {
            final SaleOrderEditor f = this.fragment;
            final Row record = f.currentRecord, backRecord = f.draftRecord;
            f.clearRecordValues(record);
            f.clearRecordValues(backRecord);
            // The records are cleared before applyBoth, so the stock checker sees both of them
            // already emptied.
            f.stockChecker.applyBoth(record, backRecord);
            f.activity.popFragment(false, null, true);
        }
    }
}
