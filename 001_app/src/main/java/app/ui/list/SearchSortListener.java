/*
 * Radio-group listener that sets a HotKeyView's search mode, saves it in preferences and reloads
 * the hot keys.
 */
package app.ui.list;

import android.widget.RadioGroup;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

public class SearchSortListener implements RadioGroup.OnCheckedChangeListener {
    
    public final HotKeyView mPanel;
    
    public SearchSortListener(HotKeyView panel) {
        mPanel = panel;
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The gjz button selects mode 1, and any other choice selects 0. The mode is set before
        // loadHotKeys so the reload uses it.
        mPanel.searchMode = checkedId == R.id.rg_sort_gjz ? 1 : 0;
        CurrentApplication.getAppComponent().preferences.edit().putInt("com_search_hot_default", mPanel.searchMode).apply();
        mPanel.loadHotKeys();
    }
}
