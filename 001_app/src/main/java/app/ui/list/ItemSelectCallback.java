/*
 * Adapts the price dialog's selection callback by passing the chosen row, together with the held
 * editor, to SaleRowEditor.showPriceScheme.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.BasePriceDialog;

/**
 * 将选中的行交给编辑器处理
 */
public class ItemSelectCallback implements BasePriceDialog.OnSelectListener {
    public final SaleRowEditor editor;

    public ItemSelectCallback(SaleRowEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onSelect(Row item) {
        SaleRowEditor.showPriceScheme(editor, item);
    }
}
