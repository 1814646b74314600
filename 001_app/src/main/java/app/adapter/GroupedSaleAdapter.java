/*
 * Feeds an expandable list whose groups are the rows of dataTable and whose children are product
 * rows queried per group. getChildrenCount loads a group's children on first use, keyed by the
 * group row's id, and caches them in childTables. getChild and getChildView read only that cache,
 * so they expect the count for that group to have been taken first. A child shows as checked only
 * when both selectedGroup and selectedChild match its position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.list.ProductItemView;
import app.ui.list.RemarkItemView;
import app.util.bind.ValueHelper;

import java.util.HashMap;
import java.util.UUID;

/**
 * 该适配器支持的视图是组合型。
 */
public final class GroupedSaleAdapter extends BaseExpandableListAdapter {

    /**
     * 上下文
     */
    public Context context = null;

    /**
     * 分组数据表
     */
    public Table dataTable = null;

    /**
     * 子项数据表，按分组主键缓存
     */
    public HashMap<UUID, Table> childTables = new HashMap<>();

    public BaseFragment childLoader = null;

    /**
     * Both values must match for a child to be checked, and -1 matches no position.
     */
    public int selectedChild = -1;
    public int selectedGroup = -1;

    public Object extra;

    public GroupedSaleAdapter(Context context, Object extra) {
        this.context = context;
        this.extra = extra;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Row groupRow = dataTable.rows.get(groupPosition);
        // Fetches the cached child table by the group row's id; getChildrenCount fills that entry.
        Table childTable = (Table) ValueHelper.lookupMapEntry(groupRow.table, "id", groupRow, childTables);
        return childTable.rows.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition,
                             int childPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        Row groupRow = dataTable.rows.get(groupPosition);
        Table childTable = (Table) ValueHelper.lookupMapEntry(groupRow.table, "id", groupRow, childTables);
        Row row = childTable.rows.get(childPosition);

        boolean isChecked = (childPosition == selectedChild && groupPosition == selectedGroup);

        return ProductItemView.bind(context, convertView, row, childPosition, isChecked);
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        Row groupRow = dataTable.rows.get(groupPosition);
        Table table;
        // A cached table is reused as it is, so the query below runs once per group id for as long
        // as the entry stays in childTables.
        if (childTables.containsKey(groupRow.getUuid(groupRow.table.getFieldIndex("id")))) {
            table = (Table) ValueHelper.lookupMapEntry(groupRow.table, "id", groupRow, childTables);
        } else {
            // Children are queried by the group's id and khid fields, with an empty string as the
            // third argument.
            table = SalesQueries.queryProductsWithDefaults(groupRow.getUuid(groupRow.table.getFieldIndex("id")),
                    groupRow.getUuid(groupRow.table.getFieldIndex("khid")),
                    "");

            for (Row item : table.rows) {
                int saleType = item.getInt(item.table.getFieldIndex("saleType"));
                String saleTypeName = "";
                // Only sale types above 1201 get a remark prefix. For example, type 1205 with
                // remark R turns product Tea into (R)Tea. A type of 1201 or below, or an empty
                // remark, leaves the name unchanged.
                if (saleType > 1201) {
                    saleTypeName = SalesQueries.getSystemRemark(saleType);
                }
                if (!saleTypeName.isEmpty()) {
                    String productName = item.getString(item.table.getFieldIndex("productName"));
                    String template = ValueHelper.concatFour("(", saleTypeName, ")", productName);
                    item.values[item.table.getFieldIndex("ProductName")] = template;
                }
            }

            // The table is cached after the names are rewritten, so each load applies the prefix
            // once.
            childTables.put(groupRow.getUuid(groupRow.table.getFieldIndex("id"))
                    , table);
        }

        return table.getRowCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataTable.rows.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return dataTable.getRowCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are their positions.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        Row groupRow = dataTable.rows.get(groupPosition);
        return RemarkItemView.bind(context, convertView, groupRow);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
