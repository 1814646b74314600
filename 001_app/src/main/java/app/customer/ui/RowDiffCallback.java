/*
 * DiffUtil callback comparing two row tables for VisitReportFragment; a null table counts as an
 * empty list.
 */
package app.customer.ui;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Row;
import app.data.Table;

public class RowDiffCallback extends DiffUtil.Callback {
    public final Table oldTable;
    public final Table newTable;

    @Override
    public boolean areContentsTheSame(int i, int j) {
        // Always false, so every row matched as the same item is still rebound with fresh
        // contents.
        return false;
    }

    @Override
    public int getOldListSize() {
        Table table = this.oldTable;
        return table == null ? 0 : table.getRowCount();
    }

    @Override
    public int getNewListSize() {
        return this.newTable == null ? 0 : this.newTable.getRowCount();
    }

    @Override
    public boolean areItemsTheSame(int i, int j) {
        Row row2 = this.newTable.rows.get(j);
        int i2 = row2.getInt(row2.table.getFieldIndex("rowtype"));
        // New rows whose rowtype is 0 never match an old row, so DiffUtil treats them as removed
        // and reinserted. Other rows match when their ID UUIDs compare equal.
        if (i2 == 0) {
            return false;
        }
        Row row1 = this.oldTable.rows.get(i);
        return row1.getUuid(row1.table.getFieldIndex("ID")).compareTo(row2.getUuid(row2.table.getFieldIndex("ID"))) == 0;
    }

    public RowDiffCallback(VisitReportFragment visitReportFragment, Table table, Table table2) {
        this.oldTable = table;
        this.newTable = table2;
    }
}
