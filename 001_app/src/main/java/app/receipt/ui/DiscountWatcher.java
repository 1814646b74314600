/*
 * Checks each change to the discount field against the received amount. A valid discount is
 * stored, and received minus discount is written to the cash field. An invalid one opens a dialog
 * and puts the last accepted discount back in the field.
 */
package app.receipt.ui;

import app.util2.ConvertUtils;
import android.text.Editable;
import android.text.TextWatcher;

import app.util.bind.ValueHelper;
import app.util2.UiUtils;
import app.ui.dialog.ConfirmDialog;

import java.math.BigDecimal;

/**
 * 优惠监听
 */
public class DiscountWatcher implements TextWatcher {
    public final ReceivableFragment presenter;

    public DiscountWatcher(ReceivableFragment presenter) {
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
        // Only typed changes are checked. When the field's text is set from code while it lacks
        // focus, the change is ignored.
        if (!presenter.discountInput.hasFocus()) {
            return;
        }

        var amount = ValueHelper.parseEditDecimal(presenter.discountInput);

        // A discount is accepted when it is no larger in size than the received amount and has the
        // same sign, or is zero. With 100 received, 20 is accepted and the cash field becomes 80;
        // 120 and -5 are rejected.
        if (amount.abs().compareTo(presenter.receivedAmount.abs()) <= 0 && amount.multiply(presenter.receivedAmount).compareTo(BigDecimal.ZERO) >= 0) {
            presenter.discountAmount = amount;
            presenter.changeAmount = presenter.receivedAmount.subtract(presenter.discountAmount);
            presenter.cashInput.setText(UiUtils.formatDecimalDefault(presenter.changeAmount));

        } else {
            {
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(presenter.host);
                builder.setTitle("注意");
                builder.setMessage("输入的优惠金额超过了剩余分配金额，请重新输入");
                builder.setPositiveButton("确定", dialog -> UiUtils.focusEditText(presenter.discountInput, false));
                builder.setCancelable(false);
                builder.show();

                // Focus leaves the discount field before its text is reset, so the reset passes
                // the focus check above and is not checked again.
                presenter.chargeInput.requestFocus();
                presenter.discountInput.setText(presenter.discountAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : presenter.discountAmount.stripTrailingZeros().toPlainString());
            }
        }

    }
}
