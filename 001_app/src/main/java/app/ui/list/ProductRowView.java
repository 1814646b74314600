/*
 * Recycles or builds list rows that show a row's ch field, with an optional highlight background.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class ProductRowView extends LinearLayout {
    public TextView nameView;

    public static ProductRowView obtainView(Context context, View view, Row row, boolean z) {
        ProductRowView productRowView;
        // With no view to recycle, a SimpleListItemView2 is built in code and its onFinishInflate
        // is called by hand before nameView is used for the padding.
        if (view == null) {
            SimpleListItemView2 simpleListItemView2 = new SimpleListItemView2(context, null, R.attr.list_item_select_product);
            simpleListItemView2.onFinishInflate();
            productRowView = simpleListItemView2;
            productRowView.nameView.setPadding(20, 0, 0, 0);
        } else {
            // A recycled view must already be a ProductRowView, or the cast throws
            // ClassCastException.
            productRowView = (ProductRowView) view;
        }
        // A null row leaves whatever name the recycled view already showed.
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "ch", row, productRowView.nameView);
        }
        // The background is set on every call, to light green or to 0, which is transparent, so a
        // recycled view never keeps the previous row's highlight.
        if (z) {
            productRowView.setBackgroundColor(context.getResources().getColor(R.color.bg_light_green));
        } else {
            productRowView.setBackgroundColor(0);
        }
        return productRowView;
    }

    public ProductRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
