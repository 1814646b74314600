/*
 * Runs a product search once the edit text reports a delayed change. The query runs on the IO
 * scheduler through SearchOnSubscribe, and ResultObserver hands the resulting table to the
 * fragment on the main thread.
 */
package app.order.calculate;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


public class DelayedTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final ProductSelectionFragment owner;
    public DelayedTextWatcher(ProductSelectionFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        if (owner.clearIcon == null) {
            return;
        }
        // Empty text starts no search and leaves the history as it is.
        if (editable.toString().length() > 0) {
            String searchText = editable.toString();
            // remark is set before subscribing because SearchOnSubscribe checks it against its own
            // query before emitting.
            owner.remark = searchText;
            SearchOnSubscribe subscribe = new SearchOnSubscribe(owner, searchText);

            Observable.create(subscribe).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultObserver(owner));
            owner.hideHistory();
        }
    }
}
