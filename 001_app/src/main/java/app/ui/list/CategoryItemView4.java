/*
 * Builds or recycles a category row with a name and a select button, highlighted when selected. A
 * new row is created as a subclass and inflated by hand. The list position is stored as the
 * button's tag, so one shared click listener can tell which row was pressed.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;

//类别库存item
public class CategoryItemView4 extends LinearLayout {

    public TextView categoryNameText;
    public TextView selectButton;

    public CategoryItemView4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //视图重用
    public static CategoryItemView4 obtainView(Context context, View convertView, Row category, boolean selected, View.OnClickListener onClickListener, int position) {
        CategoryItemView4 ret;
        if (convertView == null) {
            CategoryStockManageItemView temp = new CategoryStockManageItemView(context, null);
            ret = temp;
            temp.onFinishInflate();
        } else {
            // convertView must be a CategoryItemView4, otherwise this cast throws
            // ClassCastException.
            ret = (CategoryItemView4) convertView;
        }
        if (category != null) {
            ValueHelper.setViewFromField(category.table,"cplbmc",category,ret.categoryNameText);
            ret.selectButton.setTag(position);
            ret.selectButton.setOnClickListener(onClickListener);
        }
        // The name colour is set in both branches, so a reused row drops the previous highlight; 0
        // clears the background to transparent.
        if (selected) {
            ret.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            ret.categoryNameText.setTextColor(context.getResources().getColor(R.color.white));

        } else {
            ret.setBackgroundColor(0);
            ret.categoryNameText.setTextColor(context.getResources().getColor(R.color.productName_black));
        }

        return ret;
    }
}
