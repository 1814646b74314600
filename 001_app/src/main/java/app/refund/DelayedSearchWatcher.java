/*
 * Runs the product search for the delayed text-change callback of the search box. When the
 * presenter has finished setting up and the text is not empty, the search runs on an io thread and
 * its result comes back on the main thread, and the suggestion list is hidden.
 */
package app.refund;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged.OnTextChangedDelayListener;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


/**
 * 输入变化后筛选商品
 */
public class DelayedSearchWatcher implements OnTextChangedDelayListener {
    public final ReturnOrderFragment presenter;

    public DelayedSearchWatcher(ReturnOrderFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {

        // 是否已初始化
        if (presenter.voiceImage == null) {
            return;
        }
        if (s.toString().length() > 0) {

            // The keyword is stored before the query starts, so that ProductByCodeOnSubscribe can
            // compare it with this field and drop results that are stale.
            presenter.searchKeyword = s.toString();

            Observable.create(new ProductByCodeOnSubscribe(presenter, presenter.searchKeyword))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProductLoadObserver(presenter));

            presenter.hideSuggestions();
        }
    }
}
