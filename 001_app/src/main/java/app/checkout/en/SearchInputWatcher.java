/*
 * Reacts to debounced search-field text. Non-empty text becomes the current search prefix, starts
 * a background product query whose table SearchResultCallback shows, hides the history and shows
 * the search icon. Empty text only hides the icon.
 */
package app.checkout.en;

import android.text.Editable;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


public class SearchInputWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final SalesCartFragment owner;

    public SearchInputWatcher(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {
        // Does nothing at all while the icon view is absent.
        if (owner.searchIcon == null) return;

        if (s.toString().length() > 0) {
            // SearchQuerySubscriber compares its query against searchPrefix, so setting the prefix
            // before subscribing lets older queries drop their results.
            owner.searchPrefix = s.toString();
            String query = s.toString();
            if (query.length() != 0) {
                // Query the matching rows in the background and apply them on the main thread.
                Observable.create(new SearchQuerySubscriber(owner, query)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SearchResultCallback(owner));
            }
            owner.hideSearchHistory();
            owner.searchIcon.setVisibility(View.VISIBLE);
        } else {
            owner.searchIcon.setVisibility(View.GONE);
        }
    }
}
