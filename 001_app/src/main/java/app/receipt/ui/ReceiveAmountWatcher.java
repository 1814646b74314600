/*
 * Recomputes the grand total whenever the charge field changes and reports it through the panel's
 * totalsListener. When the user is typing in that field, it also resets the panel's cash,
 * collected and discount state to match the new charge.
 */
package app.receipt.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.data.Row;
import app.util2.ConvertUtils;

import java.math.BigDecimal;

public class ReceiveAmountWatcher implements TextWatcher {
    public final CollectMoneyPanel tabPanel;

    public ReceiveAmountWatcher(CollectMoneyPanel tabPanel) {
        this.tabPanel = tabPanel;
    }

    public void onTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = tabPanel.chargeInput.getText().toString();
        // The entered charge is stored in discountInput, which DiscountAmountWatcher then treats
        // as the amount to split.
        tabPanel.discountInput = ConvertUtils.toBigDecimalOrZero((Object) text);
        BigDecimal total = BigDecimal.ZERO;

        // with a category selected or an amount entered, rows of the selected brand are left out;
        // the entered amount is added for them below
        for (Row row : tabPanel.table.rows) {
            // This condition does not depend on the row, so on any one pass either every row of
            // the selected brand is skipped or none is.
            if (tabPanel.categoryAdapter.selectedPosition > 0 || tabPanel.discountInput.compareTo(BigDecimal.ZERO) != 0) {
                if (!row.getUuid(row.table.getFieldIndex("brandId")).equals(tabPanel.selectedBrandId)) {
                    total = total.add(row.getDecimal(row.table.getFieldIndex("je"), -1)).
                            add(row.getDecimal(row.table.getFieldIndex("yhje"), -1)).
                            add(row.getDecimal(row.table.getFieldIndex("yisk"), -1));
                }
            } else {
                total = total.add(row.getDecimal(row.table.getFieldIndex("je"), -1)).
                        add(row.getDecimal(row.table.getFieldIndex("yhje"), -1)).
                        add(row.getDecimal(row.table.getFieldIndex("yisk"), -1));
            }
        }

        // Example: if the other brands' rows sum to 500 and the charge is 80, the listener
        // receives 580.
        total = total.add(tabPanel.discountInput);
        tabPanel.totalsListener.onTotalsChanged(total, 1, BigDecimal.ZERO);

        // The total above is reported on every change, but the resets below happen only while
        // typing. Clearing preferentialInput here leaves DiscountAmountWatcher idle, because that
        // field does not have focus.
        if (!tabPanel.chargeInput.hasFocus()) return;
        tabPanel.cashInput.setText(tabPanel.formatAmount(tabPanel.discountInput));
        tabPanel.collectInput.setText("");
        tabPanel.preferentialInput.setText("");


        tabPanel.paidAmount = tabPanel.discountTotal = BigDecimal.ZERO;
        tabPanel.totalAmount = tabPanel.discountInput;
    }

}
