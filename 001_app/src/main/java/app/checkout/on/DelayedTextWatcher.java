/*
 * Starts a product search once the search box text settles: the text is stored as the fragment's
 * keyword, OrderListLoader runs the query on the io scheduler, and OrderResultObserver receives
 * the table on the main thread.
 */
package app.checkout.on;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


public class DelayedTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public final SalesFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable text) {
        // No search runs while searchDeleteIcon is null, and empty text neither searches nor
        // clears earlier results.
        if (owner.searchDeleteIcon == null)
            return;

        if (text.toString().length() > 0) {
            owner.keyword = text.toString();
            Observable.create(new OrderListLoader(owner, owner.keyword))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new OrderResultObserver(owner));

            owner.hideHotKeys();
        }
    }

    public DelayedTextWatcher(SalesFragment owner) {
        this.owner = owner;
    }
}
