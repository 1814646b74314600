/*
 * Stores the item picked in a single-choice dialog on the owning CardPayment. On confirmation it
 * makes that item the default ticket header and shows it in the hint text.
 */
package app.checkout.en;

import app.config.AppConfig;
import app.ui.dialog.SingleChoiceDialog;

public class AvatarSelectCallback implements SingleChoiceDialog.ChoiceListener {
    public final CardPayment owner;

    public AvatarSelectCallback(CardPayment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(int idx) {
        owner.cardNo = owner.couponCodes.get(idx);
        owner.printCopies=idx;
    }

    @Override
    public void onConfirm(boolean ok) {
        if (ok) {
            AppConfig.ticketHeader = owner.cardNo;
            // Saves the chosen header together with the index that onItemSelected stored in
            // printCopies.
            owner.appConfig.saveTicketHead(AppConfig.ticketHeader,owner.printCopies);
            owner.hintText.setText(String.format("默认票头：%s", owner.cardNo));
        }
    }
}
