/*
 * Starts a product search on the io scheduler whenever the search field's debounced text changes
 * to something non-empty, and delivers the result table on the main thread to SaveResultObserver,
 * which shows it.
 */
package app.cargo.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


public class EditTextChangeListener implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final CarOrderFragment activity;

    public EditTextChangeListener(CarOrderFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        if (activity.searchClearIcon == null) {
            return;
        }

        // Empty text starts no search; lastKeyword is set first so LoadOrderSubscriber can tell
        // whether its keyword is still current.
        if (editable.toString().length() > 0) {
            activity.lastKeyword = editable.toString();
            Observable.create(new LoadOrderSubscriber(activity, activity.lastKeyword))
            		  .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new SaveResultObserver(activity));
            activity.hideLoadingBar();
        }
    }
}
