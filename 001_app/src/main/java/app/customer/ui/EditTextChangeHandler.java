/*
 * Reacts to delayed text-change events from an edit box in a ReturnOrderFragment, hiding the
 * fragment's bottom bar once any text has been entered.
 */
package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

public class EditTextChangeHandler implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final ReturnOrderFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable param) {
        // Nothing happens until the fragment's closeIcon has been set. Empty text leaves the bar
        // as it is.
        if (owner.closeIcon == null) return;
        if (param.toString().length() > 0) {
            owner.hideBottomBar();
        }
    }

    public EditTextChangeHandler(ReturnOrderFragment paramReturnOrderFragment) {
        this.owner = paramReturnOrderFragment;
    }
}
