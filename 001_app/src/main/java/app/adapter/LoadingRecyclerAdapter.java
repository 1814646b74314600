/*
 * Recycler adapter that gives negative view types the shared empty layout. Every other type gets
 * an ImageItemView holder that carries the adapter's itemClickListener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.ImageItemView;
import app.util.bind.ValueHelper;

public class LoadingRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Any negative type counts as empty, for example -1 or -1001; 0 and above build image
        // items.
        if (viewType < 0) {
            View emptyView = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, null, false);
            // The empty holder is returned before the listener step, so it gets no click listener.
            return new DelayBindViewHolder(emptyView);
        }
        final ImageItemView itemView = ImageItemView.create(parent.getContext());
        DelayBindViewHolder holder = new DelayBindViewHolder(itemView);
        // Copied at creation, so holders keep whatever listener was set at that moment.
        holder.clickListener = itemClickListener;
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
