/*
 * Shows a category name from field cplbmc in a list row and colors it by selection: a blue
 * background with white text when selected, otherwise a white background with black text. bind
 * either creates a BatchNumberItemView2 and calls onFinishInflate on it so nameView exists, or
 * reuses root.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;

public class CategoryItemView6 extends LinearLayout {
    public CategoryItemView6(Context context) {
        super(context, null, 0);
    }

    /**
     * Unlike the other bind methods here, row is used without a null check.
     */
    public static CategoryItemView6 bind(Context context, Row row, boolean isSelected, View root) {
        CategoryItemView6 view;
        if (root == null) {
            BatchNumberItemView2 rowBinder = new BatchNumberItemView2(context);
            rowBinder.onFinishInflate();
            view = rowBinder;
        } else {
            view = (CategoryItemView6) root;
        }
        // Colors are applied before the text is bound. Both branches set the background and the
        // text color, so a recycled row loses its earlier selection look.
        view.setViewColor(isSelected);
        ValueHelper.bindValue(row.table, "cplbmc", row, view.nameView);
        return view;
    }

    private void setViewColor(boolean isSelected) {
        TextView temp;
        int colorId;
        if (isSelected) {
            this.setBackgroundColor(getContext().getResources().getColor(R.color.blue_main));
            temp = nameView;
            colorId = getContext().getResources().getColor(R.color.white);
        } else {
            this.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            temp = nameView;
            colorId = getContext().getResources().getColor(R.color.productName_black);
        }
        temp.setTextColor(colorId);
    }
    public TextView nameView;

}
