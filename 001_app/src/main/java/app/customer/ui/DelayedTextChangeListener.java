package app.customer.ui;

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
        if (owner.clearIcon == null) return;

        if (s.toString().length() <= 0) return;

        String keyword = s.toString();
        BaseFragment currentFragment = owner.tabFragments.get(owner.currentTab);
        if (currentFragment instanceof CustomerListFragment2)
        {
            // 按关键字重新查询当前页的客户
            CustomerListFragment2 listFragment = (CustomerListFragment2) currentFragment;
            listFragment.resetList();
            listFragment.searchText = keyword;
            listFragment.selectCategory(1);
            g.a.b.a(new CustomerSearchSource(listFragment, keyword)).b(g.a.n.a.b_3).a(g.a.h.a.a.a()).a(new CustomerSearchObserver(listFragment));
        }

        owner.hideSearchPanel();
    }

    public DelayedTextChangeListener(CustomerTabFragment owner)
    {
        this.owner = owner;
    }
}
