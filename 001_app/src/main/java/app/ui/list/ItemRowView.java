/*
 * Row view with a single name field. bindOrCreate reuses a recycled view or builds a
 * SimpleListItemView4, then fills the name from the row's XLMC field.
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

public class ItemRowView extends LinearLayout {
    public TextView nameView;

    public ItemRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

     public static ItemRowView bindOrCreate(Context context, View target, Row data) {
        ItemRowView view;
        if(target == null) {
            SimpleListItemView4 itemView = new SimpleListItemView4(context, null, R.attr.list_item);
            // Called by hand because a view built in code is not inflated from XML, so the
            // framework never calls it and nameView would stay unbound.
            itemView.onFinishInflate();
            view = itemView;
        } else {
            view = (ItemRowView) target;
        }
        // A null row returns the view as it is, keeping any earlier text.
        if(data != null)
        {
            Table dataTable = data.table;
            ValueHelper.setViewFromField(dataTable, "XLMC", data,view.nameView);

        }
        return view;
    }
}
