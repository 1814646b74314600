/*
 * Runs a keyword search once the delayed search box reports new text. It stores the text as the
 * owner's query, reloads page 1 and hides the hot-key panel. Empty text leaves the query and the
 * list unchanged.
 */
package app.inventory.stocktake;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

public class SearchDelayListener implements EditTextDelayOnChanged.OnTextChangedDelayListener
{
    public final RedFlushOrderFragment owner;

    public SearchDelayListener(RedFlushOrderFragment fragment)
    {
        owner=fragment;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {
        // Skips events that arrive before the owner's views are bound.
        if (owner.clearSearchIcon == null){
            return;
        }

        if (s.toString().length() > 0) {
            owner.queryText = s.toString();
            owner.pageIndex = 1;
            owner.loadOrderRows();
            //搜索热词条
            owner.hideFilterPanel();
        }
    }
}
