/*
 * List row showing a count, a date and a PDR value. bindView either reuses a passed-in view or
 * builds a new one, then fills it from a row.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.DateUtils;

public class SelectProductItemView extends LinearLayout {
    public TextView countText;
    public TextView dateText;
    public TextView rateText;

    public static SelectProductItemView bindView(Context context, View view, Row row, int n) {
        SelectProductItemView fragment;
        if (view == null) {
            InventoryCheckSearchView search = new InventoryCheckSearchView(context,
                    (AttributeSet) null, R.attr.list_item_select_product_nomax);
            fragment = search;
            // onFinishInflate is called by hand because no XML inflater calls it for a view built
            // in code. A reused view must be a SelectProductItemView, or the cast fails.
            fragment.onFinishInflate();
        } else {
            fragment = (SelectProductItemView) view;
        }
        // A null row leaves the texts as they were. The count shows n, not a value from the row.
        if (row != null) {
            ValueHelper.setTextSum(n, 1, fragment.countText);
            fragment.dateText.setText(DateUtils.formatDateTime(row.getDate(row.table.getFieldIndex("RQ"))));
            TextView cell = fragment.rateText;
            ValueHelper.setViewFromField(row.table, "PDR", row, cell);
        }
        return fragment;
    }

    public SelectProductItemView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }
}
