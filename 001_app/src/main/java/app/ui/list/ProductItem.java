/*
 * Binds a product row to a list cell. It reuses the recycled view or builds a PromotionGroupView,
 * fills the name from "cxmc", and shows one of two type labels depending on "LX".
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

public class ProductItem extends LinearLayout {
    public TextView nameText;
    public TextView typeLabelA;
    public TextView typeLabelB;
    public ProductItem(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public static ProductItem bind(Context context, View convertView, Row object) {
        ProductItem itemView;
        if (convertView == null) {
            // The view is built in code, not inflated from XML, so onFinishInflate is called by
            // hand to set up its child views.
            itemView = new PromotionGroupView(context, null, R.attr.list_item_select_product_nomax);
            itemView.onFinishInflate();  // 手动调用onFinishInflate初始化控件。
        } else {
            // The cast throws ClassCastException if the recycled view is not a ProductItem.
            itemView = (ProductItem) convertView;
        }

        Row row = object;
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "cxmc", row, itemView.nameText);
            // LX 1 shows typeLabelA and LX 0 shows typeLabelB; any other value leaves both labels
            // as a reused view last had them.
            if(row.getInt(row.table.getFieldIndex("LX"))==1){
                itemView.typeLabelA.setVisibility(View.VISIBLE);
                itemView.typeLabelB.setVisibility(View.GONE);
            }else if(row.getInt(row.table.getFieldIndex("LX"))==0) {
                itemView.typeLabelA.setVisibility(View.GONE);
                itemView.typeLabelB.setVisibility(View.VISIBLE);
            }

        }
        return itemView;
    }

}
