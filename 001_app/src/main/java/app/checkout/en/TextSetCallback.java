/*
 * Copies a tapped hot-key label into the fragment's search field, replacing any text already
 * there.
 */
package app.checkout.en;

import app.ui.list.HotKeyView;

public class TextSetCallback implements HotKeyView.OnHotKeyClickListener {
    public final SalesCartFragment owner;

    public TextSetCallback(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onHotKeyClick(String label) {
        owner.searchEdit.setText(label);
    }
}
