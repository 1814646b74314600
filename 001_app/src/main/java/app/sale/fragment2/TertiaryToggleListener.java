/*
 * Confirmation callback that works only when the user agrees. It clears the fragment's draft
 * record, passes it to the entry handler, then navigates away.
 */
package app.sale.fragment2;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class TertiaryToggleListener implements ConfirmDialog.ConfirmListener {
    public final SaleItemFragment2 review;

    public TertiaryToggleListener(SaleItemFragment2 review) { this.review = review; }

    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            Row separator = review.draftRecord;
            // No second row exists here, so both clearRecord and applyBoth receive null in its
            // place.
            review.clearRecord(separator);  review.clearRecord((Row) null);
            review.entryHandler.applyBoth(separator, null);
            review.activity.navigate(false, null, true);
        }
    }
}
