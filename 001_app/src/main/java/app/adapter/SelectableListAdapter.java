/*
 * Draws each row as a promotion item through a bind-or-create helper and flags the row at
 * selectedIndex as selected.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView;

public final class SelectableListAdapter extends ArrayAdapter {
    public Object data;
    /**
     * -1 matches no position, so no row starts selected.
     */
    public int selectedIndex = -1;

    public SelectableListAdapter(Context context, Object data) {
        super(context, 0);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = (position == this.selectedIndex);
        return PromotionItemView.bindOrCreate(this.getContext(), convertView, (Row)this.getItem(position), selected);
    }
}
