/*
 * Handles edits to the charge amount. After every change it reports a receivable total made up of
 * the other brands' saved amounts plus the typed charge. For a typed value inside the allowed
 * range, it sets the received, change and discount amounts, updates the remaining text and
 * schedules AllocateTask to split the amount over the brand's rows. Out-of-range values, or
 * missing data with no network, open a dialog and restore the last accepted amount.
 */
package app.receipt.ui;

import app.util2.ConvertUtils;
import android.text.Editable;
import android.text.TextWatcher;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DeviceUtils;
import app.util2.UiUtils;
import app.ui.dialog.ConfirmDialog;

import java.math.BigDecimal;
import java.util.Timer;

/**
 * 实收监听
 */
public class PaymentAmountWatcher implements TextWatcher {
    public final ReceivableFragment presenter;

    public PaymentAmountWatcher(ReceivableFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // 应收款
        var amount_receivable = ValueHelper.parseEditDecimal(presenter.chargeInput);

        // The saved rows of other brands add their je and yhje, and the charge typed for the
        // current brand is added at the end. Example: one other-brand row with je 50 and yhje 10,
        // plus a charge of 30, gives 90.
        BigDecimal amount_all = BigDecimal.ZERO;
        for (Row item : presenter.table.rows) {
            // 其他品牌
            if (!item.getUuid(item.table.getFieldIndex("brandId")).equals(presenter.selectedBrandId)) {
                amount_all = ValueHelper.sumDecimalWithField(item.table, "je", item, -1, amount_all);
                amount_all = ValueHelper.sumDecimalWithField(item.table, "yhje", item, -1, amount_all);
            }
        }
        amount_all = amount_all.add(amount_receivable);

        // 向外层更新应收合计
        presenter.totalsListener.onTotalsChanged(amount_all, 2, BigDecimal.ZERO);
        // The total is reported even for changes set from code. The checks and allocation below
        // run only for changes typed while the field has focus.
        if (!presenter.chargeInput.hasFocus()) {
            return;
        }

        // 判断是否有数据，无记录且网络异常
        if ((presenter.brandRows.containsKey(presenter.selectedBrandId) && presenter.brandRows.get(presenter.selectedBrandId).getRowCount() != 0) || DeviceUtils.isNetworkAvailable()) {

            // The amount is accepted when overdueTotal ≤ amount ≤ creditTotal. Accepting it clears
            // any discount, so the cash field equals the whole amount, and the remaining amount is
            // totalBalance minus the received amount.
            if (amount_receivable.compareTo(presenter.overdueTotal) >= 0 && amount_receivable.compareTo(presenter.creditTotal) <= 0) {
                presenter.receivedAmount = amount_receivable;
                presenter.changeAmount = amount_receivable;
                presenter.discountAmount = BigDecimal.ZERO;
                presenter.discountInput.setText("");
                presenter.cashInput.setText(UiUtils.formatDecimalDefault(presenter.changeAmount));
                presenter.remainText.setText(UiUtils.formatDecimalDefault(presenter.totalBalance.subtract(presenter.receivedAmount)));
                // 延迟分配实收金额，重新创建计时器
                if (presenter.refreshTimer != null) {
                    // The previous timer is cancelled so that only the last edit made within 200
                    // ms runs AllocateTask, and quick typing does not allocate once per keystroke.
                    presenter.refreshTimer.cancel();
                }
                // A new Timer is created because a cancelled Timer cannot schedule further tasks.
                presenter.refreshTimer = new Timer();
                presenter.refreshTimer.schedule(new AllocateTask(presenter), 200);
            } else {
                {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(presenter.host);
                    builder.setTitle("注意");
                    builder.setMessage("输入的金额大于当前客户总欠款金额，请重新输入");
                    builder.setPositiveButton("确定", dialog -> UiUtils.focusEditText(presenter.chargeInput, false));
                    builder.setCancelable(false);
                    builder.show();

                    // Focus moves away before the text is reset. The change made by setText then
                    // passes the focus check above and returns without showing the dialog again.
                    presenter.discountInput.requestFocus();
                    presenter.chargeInput.setText(presenter.receivedAmount.compareTo(BigDecimal.ZERO) != 0 ? presenter.receivedAmount.stripTrailingZeros().toPlainString() : "");
                    return;
                }
            }
        } else {
            // This branch is reached when there are no detail rows for the selected brand and no
            // network, so the amount cannot be allocated. The last accepted amount is put back in
            // the same way.
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(presenter.host);
            builder.setTitle("注意");
            builder.setMessage("网络状态差，在线获取应收款明细异常。");
            builder.setPositiveButton("确定", dialog -> UiUtils.focusEditText(presenter.chargeInput, false));
            builder.setCancelable(false);
            builder.show();

            presenter.discountInput.requestFocus();
            presenter.chargeInput.setText(presenter.receivedAmount.compareTo(BigDecimal.ZERO) != 0 ? presenter.receivedAmount.stripTrailingZeros().toPlainString() : "");
            return;
        }
    }
}
