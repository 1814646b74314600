/*
 * A list row that shows one name taken from a Row; obtainView acts as its adapter-style factory
 * and either reuses the view passed in or builds a new one.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

public class ProductSelectItemView extends LinearLayout {

    public TextView nameView;

    public static ProductSelectItemView obtainView(Context context, View cvt, Row item) {
        ProductSelectItemView view;
        // With no view to reuse, it builds a CategoryKindItemView (a subtype, as the assignment
        // shows) with the given style attribute and calls onFinishInflate by hand, because no
        // layout inflater does that here.
        if (cvt == null) {
            CategoryKindItemView newView = new CategoryKindItemView(context, null,
                    R.attr.list_item_select_product);
            view = newView;
            newView.onFinishInflate();
        } else {
            // A reused view must be a ProductSelectItemView, or the cast throws.
            view = (ProductSelectItemView) cvt;
        }
        // A null item returns the view unchanged, so it keeps whatever it showed before.
        if (item == null)
            return view;
        TextView textView = view.nameView;
        Table table = item.table;
        // Fills nameView from the LXMC field of the item's own table.
        ValueHelper.setViewFromField(table, "LXMC", item, textView);
        return view;
    }

    public ProductSelectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
