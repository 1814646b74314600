/*
 * Passes the price scheme row picked in a price dialog to SaleRowView2.applyPriceScheme, together
 * with the sale row view that owns this listener.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class DataChangeListener implements BasePriceDialog.OnSelectListener {
    public final SaleRowView2 owner;

    public DataChangeListener(SaleRowView2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSelect(Row binder) {
        SaleRowView2.applyPriceScheme(owner, binder);
    }
}
