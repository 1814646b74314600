/*
 * Fills a single-line select list row with the value of a caller-chosen field, reusing the given
 * view or creating an inflated StoreSelectItemView.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;

public class SelectProductItemView4 extends LinearLayout {
    public TextView nameText;

    public static SelectProductItemView4 bind(Context context, View convertView, Row currentRow, String fieldName) {
        SelectProductItemView4 itemView;
        if (convertView == null) {
            itemView = new StoreSelectItemView(context, null, R.attr.list_item_select_product);
            itemView.onFinishInflate();
        } else {
            itemView = (SelectProductItemView4) convertView;
        }

        if (currentRow != null){
            // fieldName picks the column at bind time, so one row class serves lists keyed on
            // different fields; a null row leaves the old text in place.
            itemView.nameText.setText(currentRow.getString(currentRow.table.getFieldIndex(fieldName)));
        }
        return itemView;
    }

    public SelectProductItemView4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
