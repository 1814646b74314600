/*
 * Copies a tapped hot-key text into the host's search input; the host's searchInput must not be
 * null when this runs.
 */
package app.sales.order;

import app.ui.list.HotKeyView;

public class SearchHintListener implements HotKeyView.OnHotKeyClickListener {
    public final SalesOrderFragment host;

    public SearchHintListener(SalesOrderFragment host) {
        this.host = host;
    }

    @Override
    public void onHotKeyClick(String text) {
        host.searchInput.setText(text);
    }
}
