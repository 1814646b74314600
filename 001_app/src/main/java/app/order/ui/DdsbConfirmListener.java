/*
 * Confirm-dialog callback for SaleOrderEditFragment. On a positive answer it clears the owner's
 * product row and gift row, passes both rows to the owner's stock service through applyBoth, and
 * then asks the activity to refresh its state. A negative answer does nothing.
 */
package app.order.ui;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

/**
 * 确认对话框回调类
 */
public class DdsbConfirmListener implements ConfirmListener {
    /**
     * 外部类实例引用，用于访问外部类的成员变量和方法
     */
    public final SaleOrderEditFragment owner;

    /**
     * 构造函数
     * @param owner 外部类实例，用于访问外部类成员
     */

    public DdsbConfirmListener(SaleOrderEditFragment owner) {
        this.owner = owner;
    }

    /**
     * 确认回调方法
     * @param confirmed 用户是否确认了操作
     *
     */
    @Override
    public void onConfirm(boolean confirmed)
    {
        if (confirmed) {
            Row mainRow = owner.productRow;
            Row giftRow = owner.giftRow;
            // Both rows go through clearRow before applyBoth is called on them.
            owner.clearRow(mainRow);
            owner.clearRow(giftRow);
            owner.stockService.applyBoth(mainRow, giftRow);
            owner.activity.refreshState(false, null, true);
        }
    }
}
