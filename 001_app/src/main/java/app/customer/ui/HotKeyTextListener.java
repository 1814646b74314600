/*
 * Copies the text of a tapped hot key into the return-order fragment's search field.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class HotKeyTextListener implements HotKeyView.OnHotKeyClickListener {
    public final ReturnOrderFragment host;

    public HotKeyTextListener(ReturnOrderFragment host) {
        this.host = host;
    }

    @Override
    public void onHotKeyClick(String text) {
        host.searchEdit.setText(text);
    }
}
