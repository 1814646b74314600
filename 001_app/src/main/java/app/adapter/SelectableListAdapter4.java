/*
 * Adapts Row items to a list by passing each view to PromotionItemView5.bind and marking the row
 * at selectedIndex as selected.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView5;

public final  class SelectableListAdapter4 extends ArrayAdapter {
    /**
     * The default -1 leaves every row unselected. Changing this field does not redraw the list by
     * itself.
     */
    public int selectedIndex = -1;
    public Object data;
    public SelectableListAdapter4(Context context,Object data1)
    {
        super(context, 0);
        this.data = data1;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView2=convertView;
        boolean isSelected = (position == selectedIndex);
        convertView2 = PromotionItemView5.bind(getContext(), convertView, (Row) getItem(position), isSelected);
        return convertView2;
    }
}
