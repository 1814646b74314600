/*
 * Recycler adapter that picks one of two item views by view type: a negative type gets the empty
 * placeholder layout and any other type gets an agreement item view. Every holder it creates
 * shares the adapter's item click listener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder;
import com.ixrilor.fenxiao.R;

import app.ui.list.AgreementItemView;
import app.util.bind.ValueHelper;

public class DelayBindAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType < 0)
            view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        else
            view = AgreementItemView.create(parent.getContext());

        DelayBindViewHolder holder = new DelayBindViewHolder(view);
        // Only the current reference is copied, so assigning a new listener to the adapter later
        // does not reach holders that already exist.
        holder.clickListener = this.itemClickListener;
        return holder;
    }
}
