/*
 * Runs a stock product search for the owner's warehouse once typing in the search box settles.
 * When speech parsing left a unit and quantity and the search returns exactly one row, that unit
 * is attached to the row. The results are then bound to the owner and the detail panel is hidden.
 */
package app.stocktake;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.sales.GiftUnit;
import app.sales.query.SalesQueries;

//手动输入，延迟触发查询动作
public class SearchInputWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {

    public final StockCountFragment owner;

    public SearchInputWatcher(StockCountFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {
        // The callback does nothing once the owner's view is gone.
        if(owner.closeSearchIcon == null) return;
        // Empty text triggers no search and leaves both the current list and any pending unit
        // untouched.
        if (s.toString().length() > 0) {
            String keyword = s.toString();
            Table products = SalesQueries.queryStockProducts(keyword, GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), owner.warehouseId, true);
            //只有一条结果时，把识别出的单位数量信息挂到该行
            if (products.getRowCount() == 1 && owner.scanTask != null) {
                Row row = products.getRow(0);
                GiftUnit giftUnit = owner.scanTask;
                row.extras.put("yyxs", giftUnit);
            }
            // Unit and quantity from speech apply to one search only.
            owner.scanTask = null;
            owner.bindProducts(products);
            owner.hideDetailPanel();
        }
    }
}
