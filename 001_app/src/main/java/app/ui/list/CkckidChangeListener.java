/*
 * Handles a warehouse pick made in the owning SaleRowEditor4. It writes the chosen id as text into
 * the row's "ckckid" field and copies only that field to the edit row. It then loads the warehouse
 * and shows its name after the prefix "换入" in the owner's warehouse view.
 */
package app.ui.list;

import android.widget.TextView;

import app.data.Row;
import app.data.Table;
import app.sales.Warehouse;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class CkckidChangeListener implements SaleRowEditor4.WarehouseSelectListener{
    public final SaleRowEditor4 owner;

    @Override
    public void onWarehouseSelected(UUID selectedid) {
        Row row = owner.row;
        Table table = row.table;

        String text = selectedid.toString();
        row.values[table.getFieldIndex("ckckid")] = text;
        owner.copyToEditRow(owner.row, new String[]{"ckckid"});
        Warehouse warehouse = Warehouse.loadById(selectedid);

        TextView warehouseView = owner.warehouseView;
        ValueHelper.appendAndShow(ValueHelper.newBuilder("换入"),
                warehouse.warehouseName,warehouseView);
    }

    public CkckidChangeListener(SaleRowEditor4 caller) {
        owner = caller;
    }
}
