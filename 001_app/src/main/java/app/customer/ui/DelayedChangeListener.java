/*
 * Reacts to the delayed text-change event of a SalesSummaryFragment's edit box. For non-empty text
 * it reloads the summary and then hides the content.
 */
package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

public class DelayedChangeListener implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final SalesSummaryFragment owner;

    public DelayedChangeListener(SalesSummaryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        // Nothing runs while the owner's search icon is null.
        if (owner.searchIcon == null) {
            return;
        }
        // Clearing the box to empty text leaves the current summary untouched.
        if (editable.toString().length() > 0) {
            owner.loadSummary();
            owner.hideContent();
        }
    }
}
