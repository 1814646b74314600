/*
 * Builds or reuses a category list row. It binds the category name, a tip marker and a count from
 * the row, then paints the selected or unselected colors. The click target carries the row
 * position as its tag, so one shared listener can tell rows apart.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.data.Row;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

public class CategoryItemView3 extends LinearLayout {
    public CategoryItemView3(Context context) {
        super(context);
    }

    public TextView nameView;

    public TextView tipView;
    public TextView countView;
    public TextView clickView;

    public static CategoryItemView3 obtainView(Context context, View view, Row binder, int pos, boolean selected, View.OnClickListener click, String count) {
        CategoryItemView3 itemView = null;
        if (view == null) {
            itemView = new ProductCategoryOrderItemView(context);
            // The view is made in code rather than by a layout inflater, so onFinishInflate is
            // called here to set up its child views.
            itemView.onFinishInflate();
        } else {
            itemView = (CategoryItemView3) view;
        }

        if (binder != null) {
            ValueHelper.setViewFromField(binder.table, "CPLBMC", binder, itemView.nameView);
            itemView.clickView.setOnClickListener(click);
            itemView.clickView.setTag(pos);
            if (binder.getBoolean("tip")) {
                itemView.tipView.setVisibility(VISIBLE);
            } else {
                itemView.tipView.setVisibility(GONE);
            }

            ValueHelper.setViewFromField(binder.table, "count", binder, itemView.countView);
        }

        // When selected, a non-empty count replaces the bound count, so count must not be null
        // here. The unselected branch reads the row's id, so the row must be present there.
        if (selected) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            if (!count.equals("")) {
                itemView.countView.setText(count);
            }
            ValueHelper.setTextColorRes(context, R.color.white, itemView.nameView);
            ValueHelper.setTextColorRes(context, R.color.white, itemView.countView);
        } else {
            if (binder.getUuid("id").equals(AppConfig.uuidEpsilon)) {
                itemView.nameView.setTextColor(context.getResources().getColor(R.color.text_orangeList_background));
            } else {
                itemView.nameView.setTextColor(context.getResources().getColor(R.color.productName_black));

            }
            itemView.countView.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            // Zero is a fully transparent color, which clears a selected background left on a
            // reused view.
            itemView.setBackgroundColor(0);
        }

        return itemView;
    }
}
