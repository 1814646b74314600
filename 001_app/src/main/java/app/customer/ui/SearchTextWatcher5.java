/*
 * Runs after the search box's delayed text-change callback: non-empty text, untrimmed, loads staff
 * matching it and then hides the loading view. Empty text does nothing, and nothing happens at all
 * once owner.clearIcon is null.
 */
package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

/**
 * 搜索文本框延迟输入监听
 */
public class SearchTextWatcher5 implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final StaffListFragment owner;

    public SearchTextWatcher5(StaffListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        if (owner.clearIcon == null) {
            return;
        }
        if (s.toString().length() > 0) {
            owner.loadStaff(s.toString());

            owner.hideLoading();
        }
    }
}
