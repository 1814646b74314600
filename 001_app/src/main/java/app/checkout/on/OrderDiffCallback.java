/*
 * Lets DiffUtil compare a previous order table with the fragment's current orderRecords, matching
 * rows by ddzbid.
 */
package app.checkout.on;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Row;
import app.data.Table;

import java.util.UUID;

public class OrderDiffCallback extends DiffUtil.Callback {
    public final DistributionMapFragment fragment;
    public final Table oldItems;

    public OrderDiffCallback(DistributionMapFragment fragment, Table oldItems) {
        this.fragment = fragment;
        this.oldItems = oldItems;
    }

    // 界面当前订单记录数
    @Override
    public int getNewListSize() {
        // The new list is read from the fragment, so orderRecords must already hold the new rows
        // when the diff runs.
        return fragment.orderRecords.getRowCount();
    }

    // 传入订单表的记录数
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Always true, so matched rows never report content changes; only insertions, removals and
        // moves result from the diff.
        return true;
    }

    @Override
    public int getOldListSize() {
        return this.oldItems.getRowCount();
    }

    // 按 ddzbid 判断是否同一订单
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Row old = this.oldItems.rows.get(oldItemPosition);
        UUID oldID = old.getUuid(old.table.getFieldIndex("ddzbid"));
        Row newRow = fragment.orderRecords.rows.get(
            newItemPosition);
        // Two rows count as the same order when their ddzbid UUIDs compare equal.
        return oldID.compareTo(newRow.getUuid(newRow.table.getFieldIndex("ddzbid"))) == 0;
    }
}
