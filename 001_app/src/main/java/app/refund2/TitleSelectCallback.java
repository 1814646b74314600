/*
 * Listener for the ticket-header choice dialog: each selection writes the title and index into the
 * fragment, and confirming makes that title the default, stores it, updates the label and rebuilds
 * the preview.
 */
package app.refund2;

import app.config.AppConfig;
import app.ui.dialog.SingleChoiceDialog;

/**
 * 票头选择回调 — 弹窗内选中 + 确认
 */
public class TitleSelectCallback implements SingleChoiceDialog.ChoiceListener {
    public final RefundToOrderFragment fragment;

    public TitleSelectCallback(RefundToOrderFragment frag) {
        this.fragment = frag;
    }

    @Override
    public void onItemSelected(int position) {
        // Only records the choice on the fragment. Nothing is saved until confirmation.
        fragment.selectedTitle = fragment.titleList.get(position);
        fragment.selectedIndex = position;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        // A cancelled dialog leaves the stored header unchanged, though the fragment keeps the
        // last highlighted title.
        if (confirmed) {
            AppConfig.ticketHeader = fragment.selectedTitle;
            fragment.titleStore.saveTicketHead(fragment.selectedTitle, fragment.selectedIndex);
            fragment.defaultTitleText.setText(String.format("默认票头：%s", fragment.selectedTitle));
            // Rebuilds the draft preview so it reflects the newly chosen header.
            fragment.loadPreview();
        }
    }
}
