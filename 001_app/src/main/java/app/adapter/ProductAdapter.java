/*
 * Creates holders for a delay-bind recycler list: negative view types get the ll_empty_gone
 * layout, and other types a PhotoItemView given the delete callback. Each holder takes the
 * adapter's itemClickListener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.PhotoItemView;
import app.util.bind.ValueHelper;

public class ProductAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Read when each photo view is created, so it must be set before views are built.
     */
    public DeleteListener callback;

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType < 0) {
            view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        } else {
            view = PhotoItemView.create(parent.getContext(), callback);
        }
        DelayBindViewHolder holder = new DelayBindViewHolder(view);
        holder.clickListener = itemClickListener;
        return holder;
    }

    public interface DeleteListener {
        /**
         * Receives the position of the item whose delete was triggered.
         */
        void onDelete(int position);
    }
}
