/*
 * A decimal input watcher that writes the adjusted text into the fragment's amountInput and puts
 * the cursor at the given length.
 */
package app.receipt.ui;

import app.dialog.DecimalInputWatcher;

public class InputTextBinder extends DecimalInputWatcher {
    public final CashReceiptFragment myFragment;

    public InputTextBinder(CashReceiptFragment myFragment) {
        this.myFragment = myFragment;
    }

    @Override
    public void replaceText(CharSequence charSequence, int length) {
        myFragment.amountInput.setText(charSequence);
        myFragment.amountInput.setSelection(length);
    }
}
