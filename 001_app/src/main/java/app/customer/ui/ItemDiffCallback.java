/*
 * Gives RecyclerView's DiffUtil a comparison over a single Table that serves as both the old and
 * the new list, so both sizes are its row count. A row counts as the same item only when its "ID"
 * field differs from the stored id, and contents always compare equal.
 */
package app.customer.ui;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Row;
import app.data.Table;

public class ItemDiffCallback extends DiffUtil.Callback {
    public final Table table;
    public final String id;
    public ItemDiffCallback(StaffListFragment owner, Table table, String id) {
        this.table = table;
        this.id = id;
    }
    @Override
    public int getNewListSize() {
        return this.table.getRowCount();
    }
    @Override
    public int getOldListSize() {
        return this.table.getRowCount();
    }
    // 判断旧的item和将显示的item是不是同一个item
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Row row = this.table.getRow(oldItemPosition);
        String currentId = row.getString(row.getTable().getFieldIndex("ID"));
        return !this.id.equals(currentId);
    }
    // 判断旧的item和新的item内容是否相同
    @Override
    public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        return true;
    }
}
