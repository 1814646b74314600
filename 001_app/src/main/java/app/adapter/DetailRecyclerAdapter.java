/*
 * Recycler adapter on DelayBindRecyclerView that builds one of two holder views: the shared empty
 * layout for view type -1 and a FileItemView2 for every other type.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.FileItemView2;
import app.util.bind.ValueHelper;

public class DetailRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter{
    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        // This class does not override getItemViewType, so the base class decides which positions
        // report -1.
        if (viewType == -1) {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            view = FileItemView2.create(parent.getContext());
        }
        DelayBindViewHolder holder = new DelayBindViewHolder(view);
        // The listener reference is copied at creation, so reassigning itemClickListener later
        // does not reach holders already made.
        holder.clickListener = itemClickListener;
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
