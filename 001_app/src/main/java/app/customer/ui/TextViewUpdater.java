/*
 * Hot-key click listener that writes the clicked hot-key text into StockFragment's search box,
 * filling the search field with the chosen suggestion.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class TextViewUpdater implements HotKeyView.OnHotKeyClickListener {
    public final StockFragment stockFragment;

    @Override // app.ui.list.HotKeyView.OnHotKeyClickListener
    public void onHotKeyClick(String str) {
        this.stockFragment.searchEdit.setText(str);
    }

    public TextViewUpdater(StockFragment stockFragment) {
        this.stockFragment = stockFragment;
    }
}
