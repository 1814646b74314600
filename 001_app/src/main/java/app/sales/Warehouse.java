/*
 * Loads one warehouse's name and payment flag from xs_ck by id.
 */
package app.sales;

import android.database.Cursor;

import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.UUID;

public class Warehouse {
    public UUID warehouseId =  GuidHelper.emptyGuid();
    public String warehouseName = "";
    public boolean paymentEnabled = false;

    /**
     * Always returns a Warehouse carrying the given id; if no row matches, the name stays empty
     * and paymentEnabled stays false.
     */
    static public Warehouse loadById(UUID argWarehouseId) {
        Warehouse warehouse = new Warehouse();
        warehouse.warehouseId = argWarehouseId;
        Cursor data = DbUtils.rawQueryWithArgs("select id, ckmc, yxfkc from xs_ck where id = ?",
                new String[] {argWarehouseId.toString()});

        if ((data != null) && data.moveToFirst()) {
            // Indexes 1 and 2 follow the select order ckmc, yxfkc.
            if (!data.isNull(1))
                warehouse.warehouseName = data.getString(1);

            if (!data.isNull(2))
                warehouse.paymentEnabled = data.getInt(2) ==1;
        }

        if (data != null)
            data.close();

        return warehouse;
    }
}
