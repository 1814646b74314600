/*
 * Handles a single-choice dialog for a CardPayment host: selecting an item stores the chosen
 * coupon code and its index, and confirming saves them as the ticket header.
 */
package app.checkout.on;

import app.config.AppConfig;
import app.ui.dialog.SingleChoiceDialog;
import app.checkout.en.CardPayment;

public class AvatarPickerCallback implements SingleChoiceDialog.ChoiceListener {
    public final CardPayment host;

    public AvatarPickerCallback(CardPayment host) {
        this.host = host;
    }

    @Override
    public void onItemSelected(int index) {
        host.cardNo = host.couponCodes.get(index);
        host.printCopies = index;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (!confirmed) return;
        // Confirming uses whatever onItemSelected stored last, and cancelling leaves the saved
        // header and hint unchanged.
        AppConfig.ticketHeader = host.cardNo;
        host.appConfig.saveTicketHead(AppConfig.ticketHeader, host.printCopies);
        host.hintText.setText(String.format("默认票头：%s", host.cardNo));
    }
}
