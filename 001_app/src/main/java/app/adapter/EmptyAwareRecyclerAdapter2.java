/*
 * Builds view holders for a DelayBindRecyclerView list. Negative view types get the inflated
 * view_empty_layout, and any other type gets a GdzcImageItemView created from dataSource. Each
 * holder receives the adapter's item click listener when it is created, and onCreateViewHolder
 * only delegates to createItemViewHolder.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.sales.Agreement;
import app.ui.list.GdzcImageItemView;
import app.util.bind.ValueHelper;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

public class EmptyAwareRecyclerAdapter2 extends DelayBindRecyclerView.RecyclerAdapter {

    /**
     * Read each time a non-empty item view is created, so it should be assigned before the list
     * starts creating holders.
     */
    public Agreement dataSource;

  @Override
  public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View itemView;
    // viewType 小于 0 时显示空布局
    if (viewType < 0) {
      itemView = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
    } else {
      // 创建正常的 item view
      itemView = (View) GdzcImageItemView.create(parent.getContext(), dataSource);
    }

    DelayBindViewHolder holder = new DelayBindViewHolder(itemView);
    // The listener reference is copied at creation, so assigning itemClickListener later does not
    // reach holders that already exist.
    holder.clickListener = EmptyAwareRecyclerAdapter2.this.itemClickListener;
    return holder;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }
}
