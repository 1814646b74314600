/*
 * Promotion list row for an adapter's getView. obtainView reuses the given convertView or builds a
 * new row, shows the row's type field in typeView, and sets the highlight for selection.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class PromotionListItemView extends LinearLayout {

    public TextView typeView;

    public static PromotionListItemView obtainView(Context context, View convertView, Row row, boolean isSelected) {
        PromotionListItemView view;
        // New rows are SelectProductCategoryView instances styled by the list_item_promotion
        // attribute and inflated by hand. A non-null convertView must already be a
        // PromotionListItemView, or the cast throws.
        if (convertView == null) {
            SelectProductCategoryView itemView = new SelectProductCategoryView(context, null, R.attr.list_item_promotion);
            view = itemView;
            itemView.onFinishInflate();
        } else {
            view = (PromotionListItemView) convertView;
        }
        // With a null row the old type text is left in place, but the background is still set
        // below.
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "type", row, view.typeView);
        }
        // Selected rows get the dialog content background color and all others a transparent one,
        // so a reused view never keeps an old highlight.
        view.setBackgroundColor(isSelected ? context.getResources().getColor(R.color.dialog_content_textColor_background) : Color.TRANSPARENT);
        return view;
    }

    public PromotionListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
