/*
 * Receives text recognized by the voice dialog, shows the order search input and writes the text
 * into it; this is skipped while searchInput is null, as after the view is destroyed.
 */
package app.sales.order;

import app.ui.dialog.VoiceInputDialog;

public class VoiceResultListener implements VoiceInputDialog.VoiceResultCallback {
    public final OrderListFragment fragment;

    public VoiceResultListener(OrderListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onRecognized(String result) {
        if (fragment.searchInput != null) {
            fragment.showSearchInput();
            fragment.searchInput.setText(result);
        }
    }
}
