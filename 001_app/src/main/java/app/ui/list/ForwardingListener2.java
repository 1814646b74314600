/*
 * Adapts a price-dialog selection by passing the chosen Row, together with the owning row view, to
 * SaleItemRowView2.selectPriceScheme.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class ForwardingListener2 implements BasePriceDialog.OnSelectListener {
    public final SaleItemRowView2 owner;

    public ForwardingListener2(SaleItemRowView2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSelect(Row item) {
        SaleItemRowView2.selectPriceScheme(this.owner, item);

    }
}
