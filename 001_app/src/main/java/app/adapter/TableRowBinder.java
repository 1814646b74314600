/*
 * RecyclerView adapter that makes holders for an inspection list. View type -1 gives the empty
 * layout, and any other type gives an InspectionItemView built with dataTable. No click listener
 * is set on these holders.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Agreement;
import app.ui.list.InspectionItemView;
import app.util.bind.ValueHelper;

public class TableRowBinder extends DelayBindRecyclerView.RecyclerAdapter {
    public Agreement dataTable;

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        DelayBindViewHolder vh;
        View view;
        // Only exactly -1 selects the empty layout; other negative types still get an item view.
        if (viewType == -1) {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            view = InspectionItemView.made(parent.getContext(), dataTable);
        }
        vh = new DelayBindViewHolder(view);
        return vh;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       return this.createItemViewHolder(parent, viewType);
    }
}
