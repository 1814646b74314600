/*
 * Handles the answer to the save confirmation. On a positive answer it clears fields in the
 * fragment's current and pending records, passes both records to saleListener.applyBoth, then pops
 * the fragment; a negative answer changes nothing.
 */
package app.sale.fragment2;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

public class SaveConfirmListener implements ConfirmListener {

    public final SaleEntryFragment3 fragment;

    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            Row currentRecord = fragment.currentRecord;
            Row pendingRecord = fragment.pendingRecord;
            // Fields are cleared before applyBoth, so the listener receives the already cleared
            // records.
            fragment.clearRecordFields(currentRecord);
            fragment.clearRecordFields(pendingRecord);
            fragment.saleListener.applyBoth (currentRecord, pendingRecord);
            fragment.activity.popFragment(false, null, true);
        }
    }

    public SaveConfirmListener(SaleEntryFragment3 fragment) {
        super();
        this.fragment = fragment;
    }
}
