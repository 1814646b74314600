package app.customer.ui;

import app.ui.list.SplitAmountItemView;

public class ViewCallbackHolder implements SplitAmountItemView.OnAmountChangedListener {
    public final AmountDialog owner;
    public ViewCallbackHolder(AmountDialog amountDialog) {
        this.owner = amountDialog;
    }

}
