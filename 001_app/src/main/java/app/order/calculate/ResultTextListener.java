/*
 * Copies a tapped hot key's text into owner.searchInput, replacing its contents; the input is not
 * null-checked here.
 */
package app.order.calculate;

import app.ui.list.HotKeyView;

public class ResultTextListener implements HotKeyView.OnHotKeyClickListener {
    public final ProductSelectionFragment owner;
    public ResultTextListener(ProductSelectionFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onHotKeyClick(String text) {
        owner.searchInput.setText(text);
    }
}
