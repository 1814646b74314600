/*
 * Builds or reuses a salesman list row, shows the salesman name from the row and marks selection
 * with a light green background.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Row;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

public class SalesmanItemView extends LinearLayout {
    public TextView salesmanView;

    public SalesmanItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static SalesmanItemView obtainView(Context context, View view, Row binder, boolean selected) {
        SalesmanItemView itemView = null;

        if (view == null) {
            // The view is built with the select-product list item style attribute. Its left
            // padding of 20 pixels is set only here, so reused views keep it without resetting.
            itemView = new SimpleListItemView(context, null, R.attr.list_item_select_product);
            itemView.onFinishInflate();

            itemView.salesmanView.setPadding(20, 0, 0, 0);
        } else {
            itemView = (SalesmanItemView) view;
        }
        if (binder != null) {
            ValueHelper.setViewFromField(binder.table, "ywyxm", binder, itemView.salesmanView);
        }

        if (selected) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.bg_light_green));
        } else {
            // Zero is transparent, which clears a previous selection on a reused view.
            itemView.setBackgroundColor(0);
        }

        return itemView;
    }
}
