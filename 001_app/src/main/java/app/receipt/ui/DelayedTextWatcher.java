/*
 * Reacts to a search box's debounced text change by storing non-empty text as the owner's query,
 * reloading the page and collapsing the filter panel.
 */
package app.receipt.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

public class DelayedTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public DelayedTextWatcher(SfkListFragment owner) {
        super();
        this.owner = owner;
    }

    public final SfkListFragment owner;

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {
        //监听延迟搜索输入
        if (owner.closeIcon == null) {
            return;
        }
        // Clearing the box to empty leaves the previous query and the loaded page as they were.
        if (s.toString().length() > 0) {
            owner.queryText = s.toString();
            owner.loadPage();
            // 每一次搜索完毕，就收起第一列（左边栏）
            owner.hideFilterPanel();
        }
    }
}
