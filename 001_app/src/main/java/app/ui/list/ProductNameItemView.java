/*
 * Fills one row of a product name list: create reuses or builds the row view, writes the row's
 * "cplbmc" field into nameText, and colors it by highlight state.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class ProductNameItemView extends LinearLayout {

    public TextView nameText;

    public static ProductNameItemView create(Context context, View itemView, Row row, boolean isHighLight) {

        // With no view to reuse, a CategoryTwoStockView is built in code and its onFinishInflate
        // is called by hand, because only inflation from XML calls it.
        if (itemView == null) {
            itemView = new CategoryTwoStockView(context, null);
            ((CategoryTwoStockView) itemView).onFinishInflate();
        }
        ProductNameItemView typeItemView = (ProductNameItemView) itemView;
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "cplbmc", row, typeItemView.nameText);
        }
        // Both branches set the background and the text color, so a recycled view never keeps the
        // colors of its last use.
        if (isHighLight) {
            typeItemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            typeItemView.nameText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            typeItemView.setBackgroundColor(Color.TRANSPARENT);
            typeItemView.nameText.setTextColor(context.getResources().getColor(R.color.productName_black));
        }

        return typeItemView;

    }

    public ProductNameItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
