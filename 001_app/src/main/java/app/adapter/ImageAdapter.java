/*
 * Creates holders for a delay-bind recycler list: negative view types get the empty-state layout
 * and other types an UploadFileItemView. Each holder takes the adapter's itemClickListener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.UploadFileItemView;
import app.util.bind.ValueHelper;

public class ImageAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Negative types mark the empty placeholder; e.g. -1 inflates view_empty_layout, while 0
        // builds a file item view.
        if (viewType < 0) {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            view = UploadFileItemView.create(parent.getContext());
        }
        DelayBindViewHolder holder = new DelayBindViewHolder(view);
        holder.clickListener = itemClickListener;
        return holder;
    }
}
