/*
 * Reloads the fragment's orders for its customer with the typed text as the keyword, then hides
 * the hot-key panel. Empty text is ignored, and so is any change once clearIcon is null.
 */
package app.sales.order;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

public class SearchTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public final OrderListFragment fragment;

    public SearchTextWatcher(OrderListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText v, Editable s) {
        if (fragment.clearIcon == null) return;
        if (s.toString().length() > 0) {
            fragment.scheduleOrderDetail(fragment.customerId.toString(), s.toString());
            fragment.hideHotKeyPanel();
        }
    }
}
