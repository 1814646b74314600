/*
 * Creates or recycles spinner row views, with one factory for the closed item and one for the
 * drop-down entry. Each view is filled from a Row's name and iconID fields. A new view is a
 * PrinterListItem that is inflated at once; a recycled one is reused.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;

public class SpinnerItemView extends LinearLayout {
    public SpinnerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-null convertView must be a SpinnerItemView; a null row leaves a recycled view showing
     * its previous data.
     */
    public static SpinnerItemView getItemView(Context context, View convertView, Row spinnerItem) {
        SpinnerItemView item;
        if (convertView == null) {
            item = new PrinterListItem(context, null, R.attr.spinner_list_item);
            item.onFinishInflate();
        } else {
            item = (SpinnerItemView) convertView;
        }

        if (spinnerItem != null) {
            item.bindData(spinnerItem);
        }
        return item;
    }

    public void bindData(Row row) {
        nameView.setText(row.getString(row.table.getFieldIndex("name")));
        // iconID must hold a valid drawable resource id, or setImageResource cannot resolve it.
        iconView.setImageResource(row.getInt(row.table.getFieldIndex("iconID")));
    }

    /**
     * Differs from getItemView only in the style attribute used when a new view is created.
     */
    public static SpinnerItemView getDropDownItemView(Context context, View  convertView,  Row spinnerItem) {
        SpinnerItemView item;
        if (convertView == null) {
            item = new PrinterListItem(context, null, R.attr.spinner_dropdown_list_item);
            item.onFinishInflate();
        } else {
            item = (SpinnerItemView) convertView;
        }

        if (spinnerItem != null) {
            item.bindData(spinnerItem);
        }
        return item;
    }

    public TextView nameView;
    public ImageView iconView;
}
