package app.refund2;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import g.a.b;
import g.a.h.a.a;

/**
 * 延迟表单变更监听
 */
public class DelayedSearchWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public final SalesOrderFragment owner;

    public DelayedSearchWatcher(SalesOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        // Ignored once the fragment's views are gone.
        if (owner.searchIcon == null) return;
        // Clearing the box starts no search, so the previous results stay.
        if (s.toString().length() > 0) {
            String keyword = s.toString();
            // Stored so a lookup can tell whether its keyword is still the current one.
            owner.searchText = keyword;
            b.a(new TicketLookupSubscriber(owner, keyword)).b(g.a.n.a.b_3).a(a.a()).a(new LoadResultObserver(owner));
            owner.hideLoading();
        }
    }


}
