/*
 * Reacts to debounced text changes in the search field. A non-empty keyword is stored on the
 * owning fragment and looked up on an io thread. Results come back on the main thread to a
 * LoadResultObserver, which loads them into the fragment's cart table.
 */
package app.refund2;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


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
        // Nothing happens until the fragment's search icon is bound, and empty text starts no
        // query.
        if (owner.searchIcon == null) return;
        if (s.toString().length() > 0) {
            String keyword = s.toString();
            // The same String instance goes into searchText and into the subscriber, which
            // compares the two by reference to drop results for an outdated keyword.
            owner.searchText = keyword;
            Observable.create(new TicketLookupSubscriber(owner, keyword)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoadResultObserver(owner));
            owner.hideLoading();
        }
    }


}
