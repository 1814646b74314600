package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import g.a.b;
import g.a.h.a.a;

public class DelayedTextListener implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final StockFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        if (owner.closeButton == null) {
            return;
        }
        if (editable.toString().length() > 0) {
            String keyword = editable.toString();
            owner.lastSearch = keyword;
            b.a(new BindResultSubscriber(owner, keyword)).b(g.a.n.a.b_3)
                    .a(a.a())
                    .a(new SearchResultObserver(owner, keyword));
            owner.hideContent();
        } else {
            owner.searchKeyword = "";
        }
    }

    public DelayedTextListener(StockFragment owner) {
        this.owner = owner;
    }
}
