/*
 * Debounces search input on the product search fragment: each edit resets the load flag, category
 * index and paging, then reschedules message 4 on the fragment's handler.
 */
package app.customer.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class SearchTextWatcher3 implements TextWatcher {

    public final ProductSearchFragment host;

    public SearchTextWatcher3(ProductSearchFragment host) {
        this.host = host;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        host.firstLoad = false;
        host.selectedCategoryIndex = 1;
        host.billRefresh.reset();
        // 输入停止一秒后再触发搜索
        host.handler.removeMessages(4);
        host.handler.sendEmptyMessageDelayed(4, 1000);
    }
}
