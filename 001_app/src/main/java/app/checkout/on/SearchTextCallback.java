/*
 * A tapped hot key's text replaces the SalesFragment search box content; searchEdit must already
 * be bound, or this throws a NullPointerException.
 */
package app.checkout.on;

import app.ui.list.HotKeyView;

public class SearchTextCallback implements HotKeyView.OnHotKeyClickListener {

    public final SalesFragment owner;

    @Override
    public void onHotKeyClick(String text) {
        owner.searchEdit.setText(text);
    }

    public SearchTextCallback(SalesFragment owner) {
        this.owner = owner;
    }
}
