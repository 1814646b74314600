package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

/**
 * Passes a price chosen in the dialog on to SaleRowView4.showPriceScheme for the host row.
 */
public class ForwardingListener implements BasePriceDialog.OnSelectListener {
    public final SaleRowView4 host;

    public ForwardingListener(SaleRowView4 owner) {
        host = owner;
    }

    @Override
    public void onSelect(Row row) {
        SaleRowView4.showPriceScheme(host, row);
    }
}
