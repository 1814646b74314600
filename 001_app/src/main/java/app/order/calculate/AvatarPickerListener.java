/*
 * Handles a single-choice dialog for the checkout fragment. Each selection stores the chosen entry
 * of pendingCodes and its index on the owner, and a confirmed dialog saves that pair, sets the
 * global ticket header and updates the title.
 */
package app.order.calculate;

import app.config.AppConfig;
import app.ui.dialog.SingleChoiceDialog;

public class AvatarPickerListener implements SingleChoiceDialog.ChoiceListener {

   public final CheckoutFragment owner;

   @Override
   public void onItemSelected(int idx) {
      owner.tempText = owner.pendingCodes.get(idx);
      owner.unusedCounter = idx;
   }

   @Override
   public void onConfirm(boolean confirmed) {
      if (confirmed) {
         AppConfig.ticketHeader = owner.tempText;
         owner.ticketConfig.saveTicketHead(owner.tempText, owner.unusedCounter);
         owner.titleView.setText(String.format( "默认票头：%s", owner.tempText));
      }
   }

   public AvatarPickerListener(CheckoutFragment owner) {
      this.owner = owner;
   }
}
