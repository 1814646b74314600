/*
 * Fills the owner's search box with the text of a clicked hot key; any text-change listeners on
 * that box then run.
 */
package app.receipt.ui;

import app.ui.list.HotKeyView;

public class StatusTextListener implements HotKeyView.OnHotKeyClickListener {

    public StatusTextListener(SfkListFragment owner) {
        super();
        this.owner = owner;
    }

    public final SfkListFragment owner;

    @Override
    public void onHotKeyClick(String keyText) {
        owner.searchEdit.setText(keyText);
    }
}
