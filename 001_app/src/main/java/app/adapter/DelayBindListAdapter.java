/*
 * Builds view holders for a DelayBindRecyclerView list. Negative view types get an empty
 * placeholder layout, and all other types get a PhotoThumbItem wired to clickListener. Each holder
 * also receives the base adapter's itemClickListener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.ui.list.PhotoThumbItem;
import app.util.bind.ValueHelper;

public class DelayBindListAdapter extends DelayBindRecyclerView.RecyclerAdapter {



    public interface OnItemClickListener {
        void onItemClick(Row row);
    }



    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Negative view types mark the empty state and inflate view_empty_layout without attaching
        // it to the parent.
        if (viewType < 0) {
            itemView = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            itemView =PhotoThumbItem.create(parent.getContext(),clickListener);
        }
        RecyclerView.ViewHolder viewHolder = new DelayBindViewHolder(itemView);
        DelayBindViewHolder delayBindViewHolder = (DelayBindViewHolder) viewHolder;
        delayBindViewHolder.clickListener=itemClickListener;
        return delayBindViewHolder;
    }

    /**
     * It is read when each thumbnail holder is created, so reassigning it later reaches only
     * holders made after that.
     */
    public DelayBindListAdapter.OnItemClickListener clickListener=null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder( parent, viewType);
    }

}
