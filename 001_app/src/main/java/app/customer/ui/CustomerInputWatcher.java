package app.customer.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the customer number input (txtKHBH): like the trading code field (CustomerCodeWatcher),
 * it may not start with a lone "0".
 */
public class CustomerInputWatcher implements TextWatcher {
	public final CustomerEditFragment owner;

	public CustomerInputWatcher(CustomerEditFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		//如果是0，不允许输入
		if (s.length() == 1 && s.toString().equals("0")) {
			s.delete(0, s.length());
		}
	}
}
