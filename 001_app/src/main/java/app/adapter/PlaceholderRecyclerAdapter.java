/*
 * Recycler adapter that builds the empty layout for negative view types and a PaymentItemView for
 * all others. Neither holder gets a click listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.PaymentItemView;

public class PlaceholderRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createItemViewHolder, so both entry points build the same views.
        return createItemViewHolder(parent, viewType);
    }

    //创建ViewHolder
    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        // Inflated with a null root, so the layout_ attributes on the XML root are not turned into
        // layout params; any negative type, for example -1, takes this branch.
        if (viewType < 0)
            view = LayoutInflater.from(context).inflate(R.layout.view_empty_layout, null, false);
        else view = PaymentItemView.create(context);

        DelayBindViewHolder holder = new DelayBindViewHolder(view);

        return holder;
    }

}
