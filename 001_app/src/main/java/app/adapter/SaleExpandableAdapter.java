/*
 * Expandable list adapter with one group per row of dataSet and child rows taken from a per-group
 * detail table. getChildrenCount loads that detail table with SalesQueries.getReceivableHistory
 * using the group's "khid" and "ppid" and caches it by "ppid". getChild and getChildView only read
 * the cache, so for a given group they depend on getChildrenCount having run first. dataSet must
 * be assigned before the list asks for groups.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.ui.list.DataItemView;
import app.ui.list.UploadDataItemView6;
import app.util.bind.ValueHelper;

import java.util.HashMap;
import java.util.UUID;

public final class SaleExpandableAdapter extends BaseExpandableListAdapter {
    public Object tag;
    public Context context = null;
    public Table dataSet = null;
    /**
     * Keyed by the group row's "ppid"; entries are added lazily and never removed, so two groups
     * with the same "ppid" share one detail table.
     */
    public HashMap<UUID, Table> detailCache = new HashMap<>();

    public SaleExpandableAdapter(Context context, Object tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The lookup finds nothing unless getChildrenCount has already cached this group's table.
        Row row = dataSet.rows.get(groupPosition);
        // Looks the entry up by "ppid", the same key the cache is filled by.
        Table detailTable = (Table) ValueHelper.lookupMapEntry(row.table, "ppid", row, detailCache);
        Row row1 = detailTable.rows.get(childPosition);
        return row1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Row row = dataSet.rows.get(groupPosition);
        Table detailTable = (Table) ValueHelper.lookupMapEntry(row.table, "ppid", row, detailCache);
        Row row1 = detailTable.rows.get(childPosition);
        return DataItemView.obtainView(context, convertView, row1, childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Table detail = null;
        Row row = dataSet.rows.get(groupPosition);
        // A cache hit skips the database query; on a miss the table is loaded once and stored so
        // later calls for the same "ppid" reuse it.
        if (detailCache.containsKey(row.getUuid(row.table.getFieldIndex("ppid")))) {
            detail = (Table) ValueHelper.lookupMapEntry(row.table, "ppid", row, detailCache);
        } else {
            // The history is selected by the group row's "khid" together with its "ppid".
            detail = SalesQueries.getReceivableHistory(row.getUuid(row.table.getFieldIndex("khid")), row.getUuid(row.table.getFieldIndex("ppid")));
            detailCache.put(row.getUuid(row.table.getFieldIndex("ppid")), detail);
        }
        return detail.getRowCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataSet.rows.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return dataSet.getRowCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Row row1 = dataSet.rows.get(groupPosition);
        // Group rows are shown with UploadDataItemView6 and child rows with DataItemView, which
        // also receives the child index.
        return UploadDataItemView6.bind(context, convertView, row1);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
