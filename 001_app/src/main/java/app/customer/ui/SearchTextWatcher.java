/*
 * Connects a decimal-input watcher to the checkout fragment's card input, writing the replacement
 * text back and placing the cursor at the given length.
 */
package app.customer.ui;

import app.dialog.DecimalInputWatcher;

public class SearchTextWatcher extends DecimalInputWatcher {
    public final CheckoutFragment holder;

    public SearchTextWatcher(CheckoutFragment checkoutFragment) {
        this.holder = checkoutFragment;
    }

    @Override
    public void replaceText(CharSequence s, int length) {
        this.holder.cardInput.setText(s);
        this.holder.cardInput.setSelection(length);
    }
}
