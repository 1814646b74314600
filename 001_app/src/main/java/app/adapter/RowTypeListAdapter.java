/*
 * ArrayAdapter that draws each Row in one of two layouts: HorizontalItemView when the row's
 * rowtype value is 1, otherwise SelectProductItemView4, both given label. getItemViewType applies
 * the same test, so ListView recycles a convertView only into the layout it came from.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import app.data.Row;
import app.ui.list.HorizontalItemView;
import app.ui.list.SelectProductItemView4;

public final class RowTypeListAdapter extends ArrayAdapter {
    public Object payload;
    public String label;

    public RowTypeListAdapter(Context context, Object payload) {
        super(context, 0);
        // Defaults to "BJMC" and is passed to whichever row view draws the item.
        label= "BJMC";
        this.payload = payload;
    }

    @Override
    public int getItemViewType(int position) {
        Row item = (Row) getItem(position);
        // A null item, or a row whose table lacks the rowtype field, is type 0.
        if (item != null && item.getTable().getFieldNames().contains("rowtype")) {
            int index = item.getTable().getFieldIndex("rowType");
            int value = item.getInt(index);
            if (value == 1) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isHorizontal = false;
        Row item = (Row) this.getItem(position);
        if(item != null && item.getTable().getFieldNames().contains("rowtype")) {
            int fieldIndex = item.getTable().getFieldIndex("rowType");
            int rowtype = item.getInt(fieldIndex);
            if(rowtype == 1) isHorizontal=true;
        }

        LinearLayout layout;
        if (isHorizontal== true) {
            // priceMode is static, so setting it to -1 here affects HorizontalItemView as a whole,
            // not only this row.
            HorizontalItemView.priceMode=-1;
            layout = HorizontalItemView.bind(this.getContext(), convertView, (Row)this.getItem(position),this.label);
        } else {
            layout = SelectProductItemView4.bind(this.getContext(), convertView, (Row)this.getItem(position),this.label);
        }

        return layout;
    }
    @Override
    public int getViewTypeCount() {
        // Must cover the two values getItemViewType returns, 0 and 1, because ListView sizes its
        // recycling pools from this count.
        return 2; // 两种类型：普通行和横向行
    }
}
