package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

/**
 * Passes a price scheme chosen in the price dialog on to SaleRowEditor2.selectPriceSchemeOf for
 * the row that opened the dialog.
 */
public class PriceSelectListener implements BasePriceDialog.OnSelectListener {
    public final SaleRowEditor2 owner;

    public PriceSelectListener(SaleRowEditor2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSelect(Row row) {
        SaleRowEditor2.selectPriceSchemeOf(owner, row);
    }
}
