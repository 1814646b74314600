/*
 * Delayed search listener for the refresh screen. Non-empty text becomes the query and reloads the
 * report, while cleared text keeps the previous query.
 */
package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

public class SearchTextWatcher6 implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public final RefreshFragment owner;

    public SearchTextWatcher6(RefreshFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText et, Editable s) {
        if (owner.iconClear == null) {
            return;
        }
        if (s.toString().length() > 0) {
            owner.queryString = s.toString();
            owner.loadReport();
            owner.hideLoading();
        }
    }
}
