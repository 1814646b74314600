/*
 * Grid cell view that renders a GridItem as a title, icon, colored bar, subtitle and arrow.
 * bindItem reuses the view it is given or builds a NineGridItemView, then copies the item's values
 * into the child views and keeps the item.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.fenxiao.R;

import app.location.GridItem;
import app.util2.UiHelper;

public class GridItemView extends LinearLayout
{
    public LinearLayout colorBar;
    public ImageView iconView;
    public TextView titleView;
    public SingleLineZoomTextView subtitleView;
    public ImageView arrowView;

    public GridItem item = null;

    /**
     * v must be null or a GridItemView. A null item leaves a new view blank, and a reused view
     * keeps its old content.
     */
    public static GridItemView bindItem(Context context, View v, GridItem item)
    {
        GridItemView self;
        if (v == null) {
            self = new NineGridItemView(context, null, R.attr.main_grid_item);
            self.onFinishInflate();
        } else {
            self = (GridItemView) v;
        }
        if (item != null) {
            self.titleView.setText(item.title);
            self.iconView.setImageResource(item.iconRes);
            self.colorBar.setBackgroundColor(self.getResources().getColor(item.colorRes));
            // Three subtitle cases: a blank subtitle is shown as it is; with no altText, the
            // subtitle is used as a format pattern for amount and the text after the colon is
            // tinted; otherwise altText is shown.
            if (item.subtitle.trim().isEmpty())
                self.subtitleView.setText(item.subtitle);
            else if (item.altText.isEmpty()) {
                String amountText = String.format(item.subtitle, item.amount);
                // indexOf gives -1 when there is no full-width colon, so the tint then starts at 0
                // and covers everything. E.g. 余额：%s with amount 5 gives 余额：5, and the tint starts
                // at index 3.
                int startIndex = amountText.indexOf("：") + 1;
                self.subtitleView.setText(UiHelper.createColorSpan(amountText, startIndex, amountText.length(), self.getResources().getColor(item.colorRes)));
            } else
                self.subtitleView.setText(item.altText);
            // INVISIBLE keeps the arrow's space in the layout when it is hidden.
            self.arrowView.setVisibility(item.showIcon ? View.VISIBLE : View.INVISIBLE);
            self.item = item;
        }
        return self;
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
