/*
 * Checks the amount typed into the panel's collectInput against discountInput and spreads what
 * remains over the panel's other fields. An accepted entry becomes paidAmount. Whatever is left
 * after discountTotal goes to cashInput; when nothing is left, discountTotal is cut down instead
 * and cashInput is cleared. A rejected entry raises a dialog and restores the last accepted
 * paidAmount.
 */
package app.receipt.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.util.bind.ValueHelper;
import app.util2.UiHelper;
import app.ui.dialog.ConfirmDialog;

import java.math.BigDecimal;

public class ReceivableWatcher
  implements TextWatcher
{
  public final CollectMoneyPanel owner;

  public ReceivableWatcher(CollectMoneyPanel paramCollectMoneyPanel) {this.owner=paramCollectMoneyPanel;}

  @Override
  public void afterTextChanged(Editable paramEditable)
  {
    // Only typing while collectInput has focus is handled, so text the panel writes into it from
    // elsewhere does not re-run these checks.
    if (!this.owner.collectInput.hasFocus())
      return;
    CollectMoneyPanel panel = this.owner;
    BigDecimal localBigDecimal = ValueHelper.parseEditDecimal(panel.collectInput);
    // the entered amount may not exceed the amount to collect and must have the same sign
    if ((localBigDecimal.abs().compareTo(panel.discountInput.abs()) <= 0) && (localBigDecimal.multiply(panel.discountInput).compareTo(BigDecimal.ZERO) >= 0))
    {
      panel.paidAmount = localBigDecimal;
      // Example with discountInput 100 and discountTotal 10: paying 30 gives 100 > 40, so
      // cashInput gets 60. Paying 95 gives 100 <= 105, so discountTotal drops to 5 and totalAmount
      // becomes zero.
      int i = panel.discountInput.abs().compareTo(panel.paidAmount.add(panel.discountTotal).abs());
      if (i > 0)
      {
        panel.totalAmount = panel.discountInput.subtract(panel.paidAmount).subtract(panel.discountTotal);
        panel.cashInput.setText(panel.formatAmount(panel.totalAmount));
      }
      else
      {
        panel.discountTotal = panel.discountInput.subtract(panel.paidAmount);
        panel.totalAmount = BigDecimal.ZERO;
        panel.preferentialInput.setText(panel.formatAmount(panel.discountTotal));
        panel.cashInput.setText("");
      }
    }
    else
    {
      ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this.owner.host);
      builder.title = "注意";
      builder.message = "输入的应收金额大于本次收取金额，请重新输入";
      builder.positiveText = "确定";
      builder.cancelable = false;
      builder.listener = dialog -> UiHelper.setKeyboardShown(this.owner.collectInput, false);
      builder.show();
      // Focus leaves collectInput before its text is restored, so the callback caused by that
      // setText returns at the focus check.
      this.owner.chargeInput.requestFocus();
      panel.collectInput.setText(panel.formatAmount(panel.paidAmount));
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }
}
