/*
 * Handles a debounced edit of the customer search box. When clearIcon is bound and the text is
 * non-empty, the current tab is checked. If it is a CustomerListFragment2, its list is reset, the
 * keyword stored, category 1 selected, and a DataLoader run on an io thread. Results reach a
 * CustomerSearchObserver on the main thread. The search panel is hidden afterwards.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import app.dialog.BaseFragment;

public class DelayedTextChangeListener implements EditTextDelayOnChanged.OnTextChangedDelayListener
{

    public final CustomerTabFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s)
    {
        // Both early returns leave the search panel open; it is hidden only when a non-empty
        // keyword was processed.
        if (owner.clearIcon == null) return;

        if (s.toString().length() <= 0) return;

        String keyword = s.toString();
        // currentTab indexes tabFragments; tabs of other types are not searched but still get the
        // panel hidden.
        BaseFragment currentFragment = (BaseFragment) owner.tabFragments.get(owner.currentTab);
        if (currentFragment instanceof CustomerListFragment2)
        {
            // 按关键字重新查询当前页的客户
            CustomerListFragment2 listFragment = (CustomerListFragment2) currentFragment;
            listFragment.resetList();
            listFragment.searchText = keyword;
            listFragment.selectCategory(1);
            Observable.create(new DataLoader(listFragment, keyword)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomerSearchObserver(listFragment));
        }

        owner.hideSearchPanel();
    }

    public DelayedTextChangeListener(CustomerTabFragment owner)
    {
        this.owner = owner;
    }
}
