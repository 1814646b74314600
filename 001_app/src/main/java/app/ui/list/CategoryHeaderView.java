/*
 * Builds or recycles a category list row that shows a name, an optional count and an optional tip
 * marker, coloured by selection state. The static factory reuses the given row or creates a
 * subclass instance, fills it from the category Row, then applies either the highlighted or the
 * plain colours.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;

//头部分类view item
public class CategoryHeaderView extends LinearLayout {

    public TextView categoryNameText;
    public TextView countText;
    public TextView tipText;

    public CategoryHeaderView(Context context) {
        super(context);
    }

    //视图重用
    public static CategoryHeaderView obtainView(Context context, View convertView, Row category, boolean selected) {
        CategoryHeaderView ret;
        if (convertView == null) {
            // The new view is built in code rather than inflated by the framework, so
            // onFinishInflate is called here by hand before its text views are used.
            ProductCategoryMoveItemView temp = new ProductCategoryMoveItemView(context);
            ret = temp;
            temp.onFinishInflate();
        } else {
            ret = (CategoryHeaderView) convertView;
        }
        // With a null category the texts keep whatever the recycled row showed, and only the
        // colours below change.
        if (category != null) {
            int cout_index = category.table.getFieldIndex("count");

            int count = category.getInt(cout_index);
            // A count of 0 hides the count text, and any other value is shown as a number.
            if (count == 0) {
                ValueHelper.setViewFromField(category.table,"CPLBMC",category,ret.categoryNameText);
                ret.countText.setVisibility(View.GONE);
            } else {
                ret.countText.setVisibility(View.VISIBLE);
                ValueHelper.setViewFromField(category.table,"CPLBMC",category,ret.categoryNameText);
                ret.countText.setText(String.valueOf(count));
            }

            boolean tip = category.getBoolean("tip");
            if (tip) {
                ret.tipText.setVisibility(View.VISIBLE);
            } else {
                ret.tipText.setVisibility(View.GONE);
            }
        }
        if (selected) {
            ret.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            ValueHelper.setTextColorRes(context,R.color.white,ret.categoryNameText);
            ValueHelper.setTextColorRes(context,R.color.white,ret.countText);
        } else {
            ValueHelper.setTextColorRes(context,R.color.productname_black, ret.categoryNameText);
            ret.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            ret.setBackgroundColor(0);
        }
        return ret;
    }
}
