/*
 * When the confirm dialog closes with its box checked, this resets the owning fragment's order
 * row. rowid becomes 0, quantity, PdZt, PdClm and bz are blanked, amount becomes 0.00 and the date
 * 2000-01-01. The row then goes to the presenter and the fragment is popped; an unchecked box does
 * nothing.
 */
package app.order.detail;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class ResetOnToggleListener implements ConfirmDialog.ConfirmListener {

    public final ProductEntryFragment owner;

    public ResetOnToggleListener(ProductEntryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(boolean isChecked) {
        if (isChecked) {
            Row r = owner.orderRecord;
            // 重置当前记录的数量、金额及附加信息
            if (r != null) {
                r.values[r.table.getFieldIndex("rowid")] = "0";
                r.values[r.table.getFieldIndex("quantity")] = "";
                r.values[r.table.getFieldIndex("amount")] = "0.00";
                r.values[r.table.getFieldIndex("ProduceDate")] = "2000-01-01";
                r.values[r.table.getFieldIndex("PdZt")] = "";
                r.values[r.table.getFieldIndex("PdClm")] = "";
                r.values[r.table.getFieldIndex("bz")] = "";
            }

            // applyBoth and the pop still run when orderRecord is null, passing null as the row.
            owner.presenter.applyBoth(r, null);

            owner.activity.popFragment(false, null, true);

        }
    }
}
