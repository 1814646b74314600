/*
 * Adapts a price dialog's selection callback to a sale row editor by passing each picked row, with
 * the stored editor, to SaleRowEditor4.applySalePrice.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class ItemRefreshListener implements BasePriceDialog.OnSelectListener {
    public final SaleRowEditor4 confirmDialog;

    public ItemRefreshListener(SaleRowEditor4 confirmDialog1){
        super();
        confirmDialog = confirmDialog1;
    }

    /**
     * 更改项
     * @param selectedRow 选中行
     */
    @Override
    public void onSelect(Row selectedRow) {
        SaleRowEditor4.applySalePrice(confirmDialog, selectedRow);
    }
}
