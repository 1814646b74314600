/*
 * Starts a product search each time the host's search text settles on a non-empty value. The text
 * is stored as sortRuleName and passed to ProductDataSource, which runs on the io scheduler and
 * delivers to ProductLoadObserver on the main thread. Storing the text first lets an older, still
 * running load detect that it is stale.
 */
package app.sales.order;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


public class SearchQueryWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final SalesOrderFragment host;

    public SearchQueryWatcher(SalesOrderFragment host) {
        this.host = host;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable editable) {
        if (host.clearIcon == null) return;
        if (editable.toString().length() > 0) {
            String query = host.sortRuleName = editable.toString();
            Observable.create(new ProductDataSource(host, query))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProductLoadObserver(host));
            host.hideSearchHints();
        }
    }
}
