/*
 * Spreads the received amount over the selected brand's detail rows on a timer thread, and then
 * posts a refresh of the detail list to the UI thread. Rows are filled in table order. A row gets
 * its full "ye" while the remaining balance covers it, and gets whatever is left when the balance
 * does not. A row gets zero when its sign differs from the balance or the balance is used up. Each
 * result goes into the row's "ssje" field.
 */
package app.receipt.ui;

import app.data.Row;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.TimerTask;

/**
 * 分配任务
 */
public class AllocateTask extends TimerTask {
    public final ReceivableFragment presenter;

    public AllocateTask(ReceivableFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        // 剩余待分配金额
        var balance = presenter.receivedAmount;
        // The detail rows are keyed by the selected brand id. If there is no table or it has no
        // rows, nothing is written and no refresh is posted.
        var detailTable = presenter.brandRows.get(presenter.selectedBrandId);

        if (detailTable == null || detailTable.getRowCount() <= 0) {
            return;
        }

        // 计算实收
        for (Row detailRow : detailTable.rows) {
            BigDecimal ssje;
            BigDecimal ye = detailRow.getDecimal(detailRow.table.getFieldIndex("ye"), -1);

            // This tests presenter.receivedAmount, not the running balance, so when it holds it
            // holds for every row: each row takes its full "ye" and the balance may go past zero.
            if (presenter.receivedAmount.compareTo(presenter.totalBalance) == 0 && !ValueHelper.editIsEmpty(presenter.chargeInput)) {
                ssje = ye;
                balance = balance.subtract(ssje);
            } else if (balance.multiply(ye).compareTo(BigDecimal.ZERO) <= 0) {
                // 符号不一致，该行不分配
                ssje = BigDecimal.ZERO;
            } else {
                // Absolute values are compared so that negative balances work the same way.
                // Example: with balance 100 and rows of ye 30, 50 and 40, the rows get 30, 50 and
                // 20. Any later row gets 0, because balance times ye is 0.
                if (ye.abs().compareTo(balance.abs()) > 0) {
                    // 余额不足，剩余金额全部分配给该行
                    ssje = balance;
                    balance = BigDecimal.ZERO;
                } else {
                    // 全额分配该行，剩余金额转给下一行
                    ssje = ye;
                    balance = balance.subtract(ye);
                }
            }

            // The result is stored as plain text in the row's value array, for example 20 rather
            // than 2E+1.
            detailRow.values[detailRow.table.getFieldIndex("ssje")] = ssje.toPlainString();
        }

        // 切换到UI 线程更新ListView
        presenter.host.runOnUiThread(() -> {
            // The timer thread must not touch views, so the refresh runs through runOnUiThread.
            presenter.refreshDetailList();
        });
    }
}
