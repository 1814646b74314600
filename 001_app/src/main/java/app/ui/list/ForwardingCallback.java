/*
 * Forwards a row chosen in the base-price dialog to SaleItemEditor.selectPriceScheme for the
 * editor it was built with.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class ForwardingCallback
		implements BasePriceDialog.OnSelectListener {
	public final SaleItemEditor handler;

	@Override
	public void onSelect(Row row) {
		SaleItemEditor.selectPriceScheme(handler, row);
	}

	public ForwardingCallback(SaleItemEditor handler) {
		this.handler = handler;
	}
}
