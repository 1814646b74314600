/*
 * Forwards a row picked in a BasePriceDialog to SaleRowEditor2.selectPriceSchemeOf, together with
 * the editor this listener was built for.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class ProductPickListener implements BasePriceDialog.OnSelectListener {
    public final SaleRowEditor2 owner;

    @Override
    public void onSelect(Row item) {
        SaleRowEditor2.selectPriceSchemeOf(this.owner, item);
    }

    public ProductPickListener(SaleRowEditor2 editor) {
        this.owner = editor;
    }
}
