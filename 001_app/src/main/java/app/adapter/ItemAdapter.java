/*
 * Draws each row as a promotion item and tells the binder whether it is the row at
 * selectedPosition.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView2;

public final class ItemAdapter extends ArrayAdapter {
    public Object data;
    /**
     * -1 matches no position, so no row is selected until this is set, and a redraw is needed for
     * a change to show.
     */
    public int selectedPosition = -1;

    public ItemAdapter(Context context, Object data) {
        super(context, 0);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = (position == this.selectedPosition);
        return PromotionItemView2.bind(this.getContext(), convertView, (Row)this.getItem(position), selected);
    }
}
