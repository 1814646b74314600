package app.customer.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Watches the customer search box: the clear icon shows only while there is text, and emptying
 * the box goes back from the result list to the history/hot-word panel.
 */
public class SearchInputWatcher implements TextWatcher {
    public final SearchFragment host;

    public SearchInputWatcher(SearchFragment host) {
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
        boolean empty = s.length() == 0;
        if (host.deleteImageView != null) {
            host.deleteImageView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (empty && host.historyLayout != null && host.resultLayout != null) {
            host.resultLayout.setVisibility(View.GONE);
            host.historyLayout.setVisibility(View.VISIBLE);
        }
    }
}
