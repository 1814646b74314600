/*
 * Reacts to delayed text changes in the stock search box. A non-empty keyword is stored as the
 * fragment's last search and searched through an observable, with the observer fed on the main
 * thread. Empty text only clears the stored keyword.
 */
package app.customer.ui;

import io.reactivex.schedulers.Schedulers;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class DelayedTextListener implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final StockFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        // Nothing happens while the fragment's closeButton is null.
        if (owner.closeButton == null) {
            return;
        }
        if (editable.toString().length() > 0) {
            String keyword = editable.toString();
            owner.lastSearch = keyword;
            // subscribeOn puts the search on an IO thread and observeOn sends its results back to
            // the UI thread.
            Observable.create(new ProductSearchSubscriber(owner, keyword)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FileSaveObserver(owner, keyword));
            // The content is hidden right after subscribing, so this runs before any result
            // arrives.
            owner.hideContent();
        } else {
            // Only searchKeyword is cleared here; lastSearch keeps the previous keyword.
            owner.searchKeyword = "";
        }
    }

    public DelayedTextListener(StockFragment owner) {
        this.owner = owner;
    }
}
