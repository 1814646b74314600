/*
 * Reacts to edits of a CollectMoneyPanel's discount field by splitting the entered charge into
 * discount, collected amount and remaining cash. A discount larger than the charge, or of the
 * opposite sign, is rejected: a dialog is shown and the field is restored to the last accepted
 * value. It reads and writes the panel's shared discountInput, discountTotal, paidAmount and
 * totalAmount fields.
 */
package app.receipt.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;

//优惠金额采集控件

public class DiscountAmountWatcher implements TextWatcher {
    public final CollectMoneyPanel tabPanel;

    public DiscountAmountWatcher(CollectMoneyPanel tabPanel) {
        this.tabPanel = tabPanel;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only typing counts here: setText calls made while another field has focus return at this
        // check, including the one in the reject branch below.
        if (!tabPanel.preferentialInput.hasFocus())
            return;

        BigDecimal discount = ValueHelper.parseEditDecimal(tabPanel.preferentialInput);
        // The discount is accepted when it is no larger in size than the charge and has the same
        // sign, or when either value is zero. For example, a charge of 100 with a discount of -10
        // is rejected.
        if (discount.abs().compareTo(tabPanel.discountInput.abs()) <= 0 &&
                discount.multiply(tabPanel.discountInput).compareTo(BigDecimal.ZERO) >= 0) {
            tabPanel.discountTotal = discount;

            // Example: charge 100, paid 30, discount 20 gives 100 > 50, so 50 is left as cash.
            // With discount 80, 100 > 110 fails, so paid becomes 20 and the cash field is cleared.
            if (tabPanel.discountInput.abs().compareTo(tabPanel.discountTotal.add(tabPanel.paidAmount).abs()) > 0) {
                tabPanel.totalAmount = tabPanel.discountInput.subtract(tabPanel.discountTotal).subtract(tabPanel.paidAmount);
                tabPanel.cashInput.setText(tabPanel.formatAmount(tabPanel.totalAmount));
            } else {
                tabPanel.paidAmount = tabPanel.discountInput.subtract(tabPanel.discountTotal);
                tabPanel.totalAmount = BigDecimal.ZERO;
                tabPanel.collectInput.setText(tabPanel.formatAmount(tabPanel.paidAmount));
                tabPanel.cashInput.setText("");
            }
        } else {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(tabPanel.host);
            builder.title = "注意";
            builder.message = "输入的优惠金额大于本次收取金额，请重新输入";
            builder.posButtonText = "确定";
            builder.cancelable = false;
            builder.onPosListener = dialog -> {
                UiHelper.focusEditText(tabPanel.preferentialInput, false);
            };
            builder.show();

            // Focus moves away before the text is reset, so the afterTextChanged call that setText
            // triggers exits at the focus check.
            tabPanel.chargeInput.requestFocus();
            tabPanel.preferentialInput.setText(tabPanel.formatAmount(tabPanel.discountTotal));
        }
    }
}
