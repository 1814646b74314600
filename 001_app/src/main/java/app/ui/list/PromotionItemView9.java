/*
 * A list row that shows a name, a count and an optional tip, with a highlighted look for the
 * selected row. bind either reuses a given view or creates a new one, then fills it from a Row and
 * applies either the selected colors or the plain colors.
 */
package app.ui.list;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class PromotionItemView9 extends LinearLayout {
    public TextView nameText;

    public TextView countText;

    public TextView tipText;

    public PromotionItemView9(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public static PromotionItemView9 bind(final Context ctx, View view, final Row row, boolean selected) {
        PromotionItemView9 catView;
        if (view == null) {
            // A new row is an AssetCategoryTwoView instance. onFinishInflate is called by hand
            // because the view is not inflated from XML, and nameText, countText and tipText must
            // be non-null once it returns.
            catView = new AssetCategoryTwoView(ctx, null, R.attr.list_item_promotion);
            catView.onFinishInflate();
        } else {
            catView = (PromotionItemView9) view;
        }

        if (ctx != null) {

            ValueHelper.setViewFromField(row.table, "ZCLBMC", row, catView.nameText);
            ValueHelper.setViewFromField(row.table, "COUNT", row, catView.countText);
            // The tip is shown only when the row's tip column is true. When hidden it is GONE, so
            // it takes no space.
            catView.tipText.setVisibility(row.getBoolean("tip") ? View.VISIBLE : View.GONE);
            TextView fld = catView.nameText;
            Resources res = ctx.getResources();
            // Both branches set every color, so a reused view never keeps the previous row's
            // highlight. A background of 0 is fully transparent.
            if (selected)
            {
                fld.setTextColor(res.getColor(R.color.white));
                catView.countText.setTextColor(ctx.getResources().getColor(R.color.white));
                catView.setBackgroundColor(ctx.getResources().getColor(R.color.blue_main));
            }
            else
            {
                fld.setTextColor(res.getColor(R.color.productname_black));
                catView.countText.setTextColor(ctx.getResources().getColor(R.color.text_gary_background));
                catView.setBackgroundColor(0);
            }
        }

        return catView;
    }

}
