/*
 * Copies the text of a clicked hot key into the owner's search box.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class StatusTextListener implements HotKeyView.OnHotKeyClickListener {
    public final SalesSummaryFragment owner;

    public StatusTextListener(SalesSummaryFragment salesSummaryFragment) {
        this.owner = salesSummaryFragment;
    }
    @Override
    public void onHotKeyClick(String text) {
        owner.searchEdit.setText(text);
    }
}
