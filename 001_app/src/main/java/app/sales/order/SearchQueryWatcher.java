package app.sales.order;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import g.a.b;
import g.a.h.a.a;

public class SearchQueryWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final SalesOrderFragment host;

    public SearchQueryWatcher(SalesOrderFragment host) {
        this.host = host;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable editable) {
        // Ignore callbacks after the view has been torn down.
        if (host.clearIcon == null) return;
        if (editable.toString().length() > 0) {
            // The query is stored on the host first, so an older search can see that it is stale.
            String query = host.sortRuleName = editable.toString();
            // Loading runs off the main thread and the result is delivered on the main thread.
            b.a(new ProductDataSource(host, query))
                    .b(g.a.n.a.b_3)
                    .a(a.a())
                    .a(new ProductLoadObserver(host));
            host.hideLoading();
        }
    }
}
