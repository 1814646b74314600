/*
 * Forwards a price row chosen in the base price dialog to SaleRowView3.pickPriceScheme for the
 * wrapped editor.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

public class DialogCallbackAdapter implements BasePriceDialog.OnSelectListener{
	public final SaleRowView3 editor;
	
	public DialogCallbackAdapter(SaleRowView3 editor) {
		this.editor = editor;
	}
	
	@Override
	public void onSelect(Row priceInfo) {
		SaleRowView3.pickPriceScheme(editor, priceInfo);
	}
}
