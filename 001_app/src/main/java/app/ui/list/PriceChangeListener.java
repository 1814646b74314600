package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

/**
 * Passes a price scheme chosen in the price dialog on to SaleItemEditor.selectPriceScheme for the
 * row that opened the dialog.
 */
public class PriceChangeListener implements BasePriceDialog.OnSelectListener {
    public final SaleItemEditor editor;

    public PriceChangeListener(SaleItemEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onSelect(Row row) {
        SaleItemEditor.selectPriceScheme(editor, row);
    }
}
