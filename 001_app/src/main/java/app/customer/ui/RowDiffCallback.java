package app.customer.ui;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Row;
import app.data.Table;

public class RowDiffCallback extends n.b {
    public final Table oldTable;
    public final Table newTable;

    @Override
    public boolean b(int i, int j) {
        return true;
    }

    @Override
    public int b() {
        Table table = this.oldTable;
        return table == null ? 0 : table.getRowCount();
    }

    @Override
    public int a() {
        return this.oldTable == null ? 0 : this.newTable.getRowCount();
    }

    @Override
    public boolean a(int i, int j) {
        Row row2 = this.newTable.rows.get(j);
        int i2 = row2.getInt(row2.table.getFieldIndex("rowtype"));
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
