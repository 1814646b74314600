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
        // index is also stored as printCount and saved with the header on confirm.
        host.selectedHeader = host.headerOptions.get(index);
        host.printCount = index;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (!confirmed) return;
        // The global ticket header changes only on confirm; a selection alone just updates the
        // host's fields.
        AppConfig.ticketHeader = host.selectedHeader;
        host.displayConfig.saveHeader(AppConfig.ticketHeader, host.printCount);
        host.titleView.setText(String.format("默认票头：%s", host.selectedHeader));
    }
}
