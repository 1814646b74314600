/*
 * On Yes clears SaleEntryFragment's currentRow and templateRow, hands both to
 * stockChecker.applyBoth and pops the fragment; No leaves everything untouched.
 */
package app.order.ui;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

/**
 * 确认回调：确认后清除当前编辑行与模板行并刷新
 */
public class SaveSaleConfirmListener implements ConfirmListener {

    public final SaleEntryFragment fragment;

    public SaveSaleConfirmListener(SaleEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm(boolean btnYes) {
        if (!btnYes) {
            return;
        }
        // Both rows are read first so clearRow and applyBoth get the same objects.
        Row editingRow = fragment.currentRow;
        Row record = fragment.templateRow;
        fragment.clearRow(editingRow);
        fragment.clearRow(record);
        fragment.stockChecker.applyBoth(editingRow, record);
        fragment.activity.popFragment(false, null, true);
    }
}
