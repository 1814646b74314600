/*
 * Recycler adapter that builds every holder around a fresh BatchItemView2, whatever the view type.
 * No click listener is attached to any holder. createItemViewHolder and onCreateViewHolder each
 * build the holder the same way.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.ui.list.BatchItemView2;

public class HolderRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    public HolderRecyclerAdapter(Context context) {
        super(context);
    }

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted, so every type, including any empty-state type the base class
        // reports, gets a BatchItemView2.
        BatchItemView2 itemView =BatchItemView2.create(parent.getContext());
        return new DelayBindViewHolder(itemView);
    }

    /**
     * Builds the holder directly, with the same result as createItemViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BatchItemView2 itemView =BatchItemView2.create(parent.getContext());
        return new DelayBindViewHolder(itemView);
    }
}
