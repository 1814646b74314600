/*
 * Listener for the ticket-header picker. Each tap stores the picked name and its index on the
 * fragment as pending state. A confirmed dialog makes the choice stick by copying it to
 * AppConfig.ticketHeader, saving name and index through dataHelper and updating the status line.
 */
package app.sales.order;

import app.config.AppConfig;
import app.ui.dialog.SingleChoiceDialog;

public class TicketHeadPickerListener implements SingleChoiceDialog.ChoiceListener {
    public final OrderSubmitFragment staticOrderSubmit;

    @Override
    public void onItemSelected(int i) {
        // Taps alone persist nothing, yet they change these fields, so a later unconfirmed close
        // leaves them at the last pick.
        this.staticOrderSubmit.pendingMessage = this.staticOrderSubmit.itemNames.get(i);
        this.staticOrderSubmit.printedCount = i;
    }

    @Override
    public void onConfirm(boolean z) {
        if (z) {
            AppConfig.ticketHeader = this.staticOrderSubmit.pendingMessage;
            this.staticOrderSubmit.dataHelper.saveTicketHead(this.staticOrderSubmit.pendingMessage, this.staticOrderSubmit.printedCount);
            this.staticOrderSubmit.statusText.setText(String.format("默认票头：%s", staticOrderSubmit.pendingMessage));
        }
    }

    public TicketHeadPickerListener(OrderSubmitFragment orderSubmitFragment) {
        this.staticOrderSubmit = orderSubmitFragment;
    }
}
