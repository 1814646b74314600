/*
 * Drives the customer list from the search box's delayed text-change callback. Empty text shows an
 * empty table, and any other text shows the rows from Customer.searchCustomers, replacing whatever
 * the selected categories had loaded.
 */
package app.customer.archive;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import app.data.Table;
import app.sales.Customer;

public class SearchTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {


	public SearchTextWatcher(CustomerChooseBaseFragment fragment) {
		this.fragment = fragment;
	}

	public final CustomerChooseBaseFragment fragment;


	@Override
	public void onDelayedTextChanged(AppCompatEditText customEditText, Editable s) {
		if (s.length() <= 0) {
			fragment.customerAdapter.setData(new Table());
		} else {
			Table table = Customer.searchCustomers(s.toString());
			fragment.customerAdapter.setData(table);
		}
	}
}
