/*
 * Binds a category-name row into a list item with an action button, highlighting the selected item
 * with a blue background and white text. bind reuses the given view or builds and inflates a
 * BatchNumberCategoryRow. It then applies the colours, the cplbmc name and the position tag.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;

public class ProductNameView extends LinearLayout {

    public TextView nameText;

    public TextView actionButton;

    public ProductNameView(Context context) {
        super(context, null, 0);
    }

    public static ProductNameView bind(Context context, Row data, boolean showAction, View view, int position, View.OnClickListener actionListener) {
        ProductNameView itemView;
        if (view == null) {
            itemView = new BatchNumberCategoryRow(context);
            itemView.onFinishInflate();
            // The listener is attached only when the view is created. Reused views keep the
            // listener set at creation, so actionListener is not applied to them.
            itemView.actionButton.setOnClickListener(actionListener);
        } else {
            itemView = (ProductNameView) view;
        }
        itemView.setViewColor(showAction);
        ValueHelper.setViewFromField(data.getTable(), "cplbmc", data, itemView.nameText);
        // The tag is refreshed on every bind, so the shared listener reads the current position
        // even on a recycled view.
        itemView.actionButton.setTag(position);
        return itemView;
    }

    /**
     * Both branches set the background and the name colour, so a recycled view never keeps the
     * other state's colours.
     */
    private void setViewColor(boolean showAction) {
        if (showAction) {
            setBackgroundColor(getContext().getResources().getColor(R.color.blue_main));
            nameText.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            setBackgroundColor(getContext().getResources().getColor(R.color.white));
            nameText.setTextColor(getContext().getResources().getColor(R.color.productName_black));
        }
    }
}
