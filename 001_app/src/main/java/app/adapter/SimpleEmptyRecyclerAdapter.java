/*
 * Builds view holders for a DelayBindRecyclerView list: negative view types get the inflated
 * view_empty_layout, and other types get a YearMonthReportView created with dataSource. Holders
 * are created without a click listener, and onCreateViewHolder only delegates to
 * createItemViewHolder.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Agreement;
import app.ui.list.YearMonthReportView;
import app.util.bind.ValueHelper;

public class SimpleEmptyRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    /**
     * Read each time a non-empty item view is created, so it should be assigned before holders are
     * made.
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
      itemView = (View) YearMonthReportView.create(parent.getContext(), dataSource);
    }

    return new DelayBindViewHolder(itemView);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

}
