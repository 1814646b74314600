/*
 * Recycler adapter that shows the empty layout when its data table is null or has no rows, and
 * AttachmentItemView2 items otherwise. getItemViewType reports 1001 for the empty case and 1002
 * otherwise, and createItemViewHolder turns 1001 into the empty layout.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.ui.list.AttachmentItemView2;
import app.util.bind.ValueHelper;

public class EmptyAwareRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Handed to each AttachmentItemView2 when its holder is created, so assign it before holders
     * are made.
     */
    public RowClickListener listener = null;

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any type other than 1001 builds an item view, so 1002 and every other value give
        // AttachmentItemView2.
        if (viewType != 1001) {
            view = AttachmentItemView2.create(parent.getContext(), listener);
        } else {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        }
        DelayBindViewHolder holder = new DelayBindViewHolder(view);
        holder.clickListener = itemClickListener;
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on the table, never on position: with 0 rows every position gives 1001, and
        // with 5 rows every position gives 1002.
        if (data == null || data.getRowCount() < 1) {
            return 1001;
        }

        return 1002;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Callback that takes a Row; it is passed on to AttachmentItemView2.
     */
    public interface RowClickListener {
        void onRowClick(Row row);
    }
}
