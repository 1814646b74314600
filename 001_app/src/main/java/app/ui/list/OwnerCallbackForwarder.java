/*
 * Connects the base-price dialog's selection to a row view by handing the chosen row and the
 * owning view to SaleRowView7.applyChoice.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class OwnerCallbackForwarder implements BasePriceDialog.OnSelectListener {
    public final SaleRowView7 owner;

    public OwnerCallbackForwarder(SaleRowView7 owner) {
        this.owner = owner;
    }

    @Override
    public void onSelect(Row value) {
        SaleRowView7.applyChoice(owner, value);
    }
}
