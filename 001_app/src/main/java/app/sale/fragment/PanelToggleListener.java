/*
 * When the confirm dialog reports a checked result, resets both the panel's current and pending
 * records, applies the sale type data to that same pair, and then pops the fragment; an unchecked
 * result does nothing.
 */
package app.sale.fragment;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

public class PanelToggleListener implements ConfirmListener {
    public final SaleItemFragment2 panel;

    public PanelToggleListener(SaleItemFragment2 panel) {
        this.panel = panel;
    }

    @Override
    public void onConfirm(boolean checked) {
        if (checked) {
            Row currentRow = panel.currentRecord;
            Row pendingRow = panel.pendingRecord;

            panel.resetRecord(currentRow);
            panel.resetRecord(pendingRow);

            panel.saleTypeData.applyBoth(currentRow, pendingRow);

            panel.activity.popFragment(false, null, true);
        }
    }
}
