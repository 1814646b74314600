/*
 * Binds a category Row into a reusable list row. bind reuses or builds the view, fills name, count
 * and tip from the row, tags the click target with its position, then colours the row by selection
 * and by the row's id.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.config.AppConfig;

import java.util.UUID;

public class CategoryItemRow extends LinearLayout {
    public TextView nameView;
    public TextView countView;
    public TextView tipView;
    public TextView clickView;

    public CategoryItemRow(Context context) {
        super(context);
    }

    public static CategoryItemRow bind(Context context, View view, Row row,
                                int index, boolean selected, View.OnClickListener onClickListener,String count) {
        CategoryItemRow item;

        if (view == null) {
            item = new SelectProductCategoryItemView(context);
            item.onFinishInflate();
        } else item = (CategoryItemRow) view;
        if (row != null) {
            ValueHelper.setViewFromField(row.table,"CPLBMC",row,item.nameView);
            item.clickView.setOnClickListener(onClickListener);
            // The position travels in the tag so one shared listener can tell which row was
            // clicked.
            item.clickView.setTag(index);
            item.tipView.setVisibility(row.getBoolean("tip") ? View.VISIBLE : View.GONE);
            ValueHelper.setViewFromField(row.table,"count",row,item.countView);
        }

        if (selected) {
            item.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            // In the selected state a non-empty count argument replaces the count field's text;
            // count must be non-null here because equals is called on it.
            if (!count.equals(""))
                item.countView.setText(count);
            ValueHelper.setTextColorRes(context,R.color.white,item.nameView);
            ValueHelper.setTextColorRes(context,R.color.white,item.countView);
        } else {
            // The unselected branch reads the row's id with no null check, so row must be non-null
            // whenever selected is false; ids equal to either configured UUID get the orange name
            // colour, all others the black one.
            UUID id = row.getUuid(row.table.getFieldIndex("id"));
            if (id.equals(AppConfig.uuidEpsilon) || id.equals(AppConfig.uuidPsi)) {
                item.nameView.setTextColor(context.getResources().getColor(R.color.text_orangeList_background));
            } else {
                item.nameView.setTextColor(context.getResources().getColor(R.color.productName_black));
            }
            item.countView.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            item.setBackgroundColor(0);
        }
        return item;
    }
}
