/*
 * Watches the customer-code input. After each edit it copies the current text into the owner
 * fragment's input hint, and shows a fixed label when the text is empty. It erases the text when
 * it is exactly a single "0".
 */
package app.customer.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class CustomerCodeWatcher implements TextWatcher {
	public final CustomerEditFragment owner;
	
	public CustomerCodeWatcher(CustomerEditFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

	}

	@Override
	public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

	}

	@Override
	public void afterTextChanged(Editable p1) {
		if (p1.toString().isEmpty()) {
			owner.customerCodeInputEdit.setHint("客户编号");
		} else {
			String p2 = p1.toString();
			int np = p1.length();
			//如果是0，不允许输入
			if (np == 1 && p2.equals("0")) {
				// Editing the Editable here fires afterTextChanged again with empty text, so the
				// hint then falls back to the label.
				p1.delete(0, np);
			} else {
				owner.customerCodeInputEdit.setHint(p1.toString());
			}
		}
	}
}
