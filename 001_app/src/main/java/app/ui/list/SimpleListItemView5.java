/*
 * Binds a one-line list row showing a Row's bjmc field. The three-argument bind adds selection
 * colours, while the two-argument one builds with the spinner dropdown style and leaves colours
 * alone.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class SimpleListItemView5 extends LinearLayout {
    public TextView nameText;

    public SimpleListItemView5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static SimpleListItemView5 bind(Context context, View convertView, Row row, boolean selected) {
        SimpleListItemView5 view;
        // A code-built SimpleListItem needs onFinishInflate called by hand before nameText is
        // used; a recycled convertView is cast back and reused.
        if (convertView == null) {
            SimpleListItem newView = new SimpleListItem(context, null, R.attr.list_item_select_product);
            view = newView;
            newView.onFinishInflate();
        } else {
            view = (SimpleListItemView5) convertView;
        }
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "bjmc", row, view.nameText);
        }
        // Both branches set background and text colour, so a recycled row never keeps the
        // highlight of a previously selected one.
        if (selected) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
            view.nameText.setTextColor(Color.WHITE);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.nameText.setTextColor(ContextCompat.getColor(context, R.color.productName_black));
        }
        return view;
    }
    /**
     * Same lookup as above but with the spinner_dropdown_list_item style attribute; a null row
     * leaves whatever text the view already shows.
     */
    public static SimpleListItemView5 bind(Context context, View convertView, Row row) {
        SimpleListItemView5 view;
        if (convertView == null) {
            SimpleListItem newView = new SimpleListItem(context, null, R.attr.spinner_dropdown_list_item);
            view = newView;
            newView.onFinishInflate();
        } else {
            view = (SimpleListItemView5) convertView;
        }
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "bjmc", row, view.nameText);
        }
        return view;
    }
}
