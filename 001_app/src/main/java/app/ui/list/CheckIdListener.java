/*
 * Stores a warehouse id picked for a SaleRowEditor in the row's ckckid field, copies that field to
 * the edit row, then shows the warehouse's name after 换入 in the editor's label.
 */
package app.ui.list;

import android.widget.TextView;

import app.sales.Warehouse;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class CheckIdListener implements SaleRowEditor.WarehouseCallback{
	
	public final SaleRowEditor page;

	public CheckIdListener(SaleRowEditor page) {
		this.page = page;
	}

	@Override
	public void onSelected(UUID id) {
		page.row.values[page.row.table.getFieldIndex("ckckid")] = id.toString();
		
		page.copyToEditRow(page.row, new String[]{"ckckid"} );
		
		Warehouse warab = Warehouse.loadById(id);
		
		TextView tv = page.returnWarehouseLabel;
		ValueHelper.appendAndShow(ValueHelper.newBuilder("换入"), warab.warehouseName, tv);

	}
	
	
}
