/*
 * Receives the answer from the delete dialog opened in ProductSaleFragment: on Yes it clears the
 * editing row, passes it to the adapter and pops the fragment; on No nothing happens.
 */
package app.order.ui;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

/**
 * 删除确认回调：确认后清除当前编辑行并刷新
 */
public class ClearSaleConfirmListener implements ConfirmListener {

    public final SaleItemFragment fragment;

    public ClearSaleConfirmListener(SaleItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm(boolean btnYes) {
        if (!btnYes) {
            return;
        }
        Row editingRow = fragment.editingRow;
        fragment.clearRow(editingRow);
        fragment.clearRow((Row) null);
        fragment.adapter.applyBoth(editingRow, null);
        fragment.activity.popFragment(false, null, true);
    }
}
