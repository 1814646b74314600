/*
 * Builds or recycles one promotion-type row. The name comes from the row's "LXMC" field, and a
 * highlight colour marks the selected row.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;

public class PromotionItemView10 extends LinearLayout {

    public TextView nameView;
    public TextView labelView;

    public static PromotionItemView10 bind(
            Context context,
            View convertView,
            Row row,
            boolean selected) {
        PromotionItemView10 view;

        if (convertView == null) {
            // TakePicItemView is assigned to this type, so it must extend it; a recycled
            // convertView is cast back the same way.
            TakePicItemView newView = new TakePicItemView(context, null, R.attr.list_item_promotion);
            newView.onFinishInflate();
            view = newView;
        } else {
            view = (PromotionItemView10) convertView;
        }

        // A null row leaves whatever name a recycled view already showed.
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "LXMC", row, view.nameView);
        }

        // The background is set in both states, so a recycled row never keeps a stale highlight.
        int cr = selected ?
                context.getResources().getColor(R.color.dialog_content_textColor_background)
                : Color.TRANSPARENT;

        view.setBackgroundColor(cr);

        return view;
    }


    public PromotionItemView10(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
