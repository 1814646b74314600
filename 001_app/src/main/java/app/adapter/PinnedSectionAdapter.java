/*
 * Array adapter for a pinned-section list: each Row's "Type" field picks its view type, and type 1
 * rows stay pinned while type 0 rows scroll as normal items.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixrilor.android.control.PinnedSectionListView;

import app.data.Row;
import app.ui.list.InventoryItemView;

public class PinnedSectionAdapter extends ArrayAdapter<Row> implements PinnedSectionListView.PinnedSectionListAdapter {
    public PinnedSectionAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return InventoryItemView.bind(getContext(), convertView, getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        Row row = getItem(position);
        // The value must be 0 or 1, because getViewTypeCount reports two types and the list
        // recycles views by this index.
        return row.getInt(row.table.getFieldIndex("Type"));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only type 1 rows become pinned headers.
        return viewType == 1;
    }
}
