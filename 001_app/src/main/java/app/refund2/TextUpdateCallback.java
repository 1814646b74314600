/*
 * Copies the text of a tapped hot key into the owning fragment's search input, replacing its
 * current contents.
 */
package app.refund2;

import app.ui.list.HotKeyView;

/**
 * 更新文本回调
 */
public class TextUpdateCallback implements HotKeyView.OnHotKeyClickListener {

    public final SalesOrderFragment owner;

    public TextUpdateCallback(SalesOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onHotKeyClick(String text) {
        owner.searchInput.setText(text);
    }
}
