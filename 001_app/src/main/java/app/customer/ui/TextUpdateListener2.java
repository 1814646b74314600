/*
 * Fills the owning fragment's search box with the text of whichever hot key was clicked, replacing
 * any text already there.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

/**
 * 设置文本
 */
public class TextUpdateListener2 implements HotKeyView.OnHotKeyClickListener {
    public final RefreshFragment owner;

    public TextUpdateListener2(RefreshFragment item) {
        owner = item;
    }

    @Override
    public void onHotKeyClick(String key) {
        owner.searchEdit.setText(key);
    }
}
