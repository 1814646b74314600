/*
 * Puts recognized speech into the sales order search box after making the input visible; nothing
 * happens while the host's searchInput is null.
 */
package app.sales.order;

import app.ui.dialog.VoiceInputDialog;

public class ProductVoiceListener implements VoiceInputDialog.VoiceResultCallback {
    public final SalesOrderFragment host;

    public ProductVoiceListener(SalesOrderFragment host) {
        this.host = host;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onRecognized(String result) {
        if (host.searchInput != null) {
            host.showSearchInput();
            host.searchInput.setText(result);
        }
    }
}
