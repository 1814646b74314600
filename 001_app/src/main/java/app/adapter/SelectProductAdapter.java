/*
 * Drives a recycler list of at most two items built from the inherited data table. When data has
 * rows, position 0 is a reminder view filled from its first three rows and position 1 is a
 * CustomerArrearsView; otherwise only the arrears view appears. The view type equals the position
 * when rows exist and is 1 otherwise, and onCreateViewHolder picks the layout by that type. The
 * reminder text is written only when the view is created, and bindItem only calls load on the
 * arrears view, so a recycled reminder view keeps its old text.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.Customer;
import app.ui.list.CustomerArrearsView;
import app.ui.list.RemindItemView;

public class SelectProductAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    public CustomerArrearsView.ArrearsListener listener;
    public Customer productInfo;

    @Override
    public int getItemCount() {
        // Example: data with 5 rows gives 2 items; null or empty data gives 1.
        return data != null && data.getRowCount() > 0 ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With rows, positions 0 and 1 map to types 0 and 1; without rows, the single position 0
        // maps to type 1, the arrears view.
        return data != null && data.getRowCount() > 0 ? position : 1;
    }

    @Override
    public void bindItem(DelayBindViewHolder holder, int position) {
        // Reminder views are skipped here; only the arrears view is loaded.
        if (!(holder.itemView instanceof CustomerArrearsView)) {
            return;
        }
        // Also skips the reminder slot at position 0 whenever rows exist.
        if (data != null && data.getRowCount() > 0 && position == 0) {
            return;
        }
        ((CustomerArrearsView) holder.itemView).load();
    }

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        if (viewType == 0) {
            // Built in code with a style attribute. onFinishInflate is called by hand because no
            // inflater calls it here, and the item's child fields are used right after.
            RemindItemView item = new RemindItemView(context, null, R.attr.list_item_select_product_nomax);
            item.onFinishInflate();
            if (data != null && data.getRowCount() > 0) {
                // The loop covers every row, but indices past 2 match no case and leave the view
                // unchanged.
                int count = data.getRowCount();
                // 只有前三行填入提醒视图
                for (int i = 0; i < count; i++) {
                    Row row = data.getRow(i);
                    String cf_title = row.getString(row.table.getFieldIndex("title"));
                    String cf_time = row.getString(row.table.getFieldIndex("time"));
                    String cf_context = row.getString(row.table.getFieldIndex("context"));
                    switch (i) {
                        case 0:
                            // Row 0 titled "拜访提醒" fills the first visit slot; any other title
                            // hides the terminal layout and shows the backstage one instead.
                            if ("拜访提醒".equals(cf_title)) {
                                item.dateOneView.setText(cf_time);
                                item.contentOneView.setText(cf_context);
                            } else {
                                item.terminalLayout.setVisibility(View.GONE);
                                item.backstageLayout.setVisibility(View.VISIBLE);
                                item.dateView.setText(cf_time);
                                item.contentView.setText(cf_context);
                            }
                            break;
                        case 1:
                            // Row 1 with that title reveals and fills the second visit slot;
                            // otherwise it writes the backstage fields, overwriting any text row 0
                            // put there.
                            if ("拜访提醒".equals(cf_title)) {
                                item.dateTwoView.setVisibility(View.VISIBLE);
                                item.contentTwoView.setVisibility(View.VISIBLE);
                                item.dateTwoView.setText(cf_time);
                                item.contentTwoView.setText(cf_context);
                            } else {
                                item.backstageLayout.setVisibility(View.VISIBLE);
                                item.dateView.setText(cf_time);
                                item.contentView.setText(cf_context);
                            }
                            break;
                        case 2:
                            // Row 2 always writes the backstage fields, whatever its title.
                            // Example: titles [拜访提醒, X, Y] put row 0 in slot one and row 1 in
                            // backstage, and then row 2 overwrites backstage with its own text.
                            item.backstageLayout.setVisibility(View.VISIBLE);
                            item.dateView.setText(cf_time);
                            item.contentView.setText(cf_context);
                            break;
                    }
                }
            }
            view = item;
        } else {
            // Receives productInfo and listener as they stand at creation time.
            view = CustomerArrearsView.create(context, productInfo, listener);
        }
        return new DelayBindViewHolder(view);
    }
}
