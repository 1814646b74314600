/*
 * Handles a warehouse picked on a SaleRowView10. It writes the warehouse id into the view's
 * current row under ckckid and calls copyEditFields for that column. It then loads the Warehouse
 * and shows "换入" followed by its name in warehouseText.
 */
package app.ui.list;

import android.widget.TextView;

import app.sales.Warehouse;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class WarehouseSelectHandler implements SaleRowView10.SaleTypeListener {
    public final SaleRowView10 v;

    public WarehouseSelectHandler(SaleRowView10 v) {
        this.v = v;
    }

    @Override
    public void onSaleTypeSelected(UUID ckid) {
        // ckid must not be null, since its string form is written straight into the current row's
        // ckckid column.
        v.currentRow.values[v.currentRow.table.getFieldIndex("ckckid")] = ckid.toString();
        v.copyEditFields(v.currentRow, "ckckid");
        Warehouse warehouse = Warehouse.loadById(ckid);
        TextView tv = v.warehouseText;
        ValueHelper.appendAndShow(ValueHelper.newBuilder("换入"), warehouse.warehouseName, tv);
    }
}
