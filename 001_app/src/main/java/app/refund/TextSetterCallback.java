/*
 * Copies the clicked hot-key keyword into the presenter's search field, replacing its text;
 * searchText must exist at that point.
 */
package app.refund;

import app.ui.list.HotKeyView;

/**
 * 筛选商品
 */
public class TextSetterCallback implements HotKeyView.OnHotKeyClickListener {
    public final ReturnOrderFragment presenter;

    public TextSetterCallback(ReturnOrderFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onHotKeyClick(String keyword) {
        presenter.searchText.setText(keyword);
    }
}
