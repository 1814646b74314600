package app.checkout.on;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import g.a.b;
import g.a.h.a.a;

/**
 * Runs a search after the text has stopped changing, but only while the fragment's views exist.
 */
public class DelayedTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public final SalesFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable text) {
        // A null delete icon means the view is torn down or not yet bound, so nothing is updated.
        if (owner.deleteIcon == null)
            return;

        // Empty text starts no search, so the list keeps the results of the last search.
        if (text.toString().length() > 0) {
            owner.filterText = text.toString();
            // The query runs on a background scheduler and its result is delivered on the main
            // thread.
            b.a(new OrderListLoader(owner, owner.filterText))
                    .b(g.a.n.a.b_3)
                    .a(a.a())
                    .a(new OrderResultObserver(owner));

            owner.hideHint();
        }
    }

    public DelayedTextWatcher(SalesFragment owner) {
        this.owner = owner;
    }
}
