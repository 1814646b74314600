/*
 * Adapts Row items to a list by handing each item, its position and the recycled view to
 * MessageItemView.create; it keeps no selection state.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.MessageItemView;

public final  class IndexedItemAdapter3 extends ArrayAdapter {
    public Object data;

    public IndexedItemAdapter3(Context context,Object value1)
    {
        super(context, 0);
        this.data= value1;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView2=convertView;
        convertView2 = MessageItemView.create(getContext(), convertView,
                (Row) getItem(position),position);


        return convertView2;
    }

}
