/*
 * Expandable list adapter whose groups are the rows of the group table and whose children are rows
 * queried per group by the group row's ID. getChildrenCount runs the query the first time a group
 * is seen and stores the resulting table in childCache under that ID. getChild and getChildView
 * read the table back through ValueHelper.lookupMapEntry, using the same ID field. Group views
 * come from ProductItem; child views come from ProductRowView2, which is also told whether the
 * child is the selected one.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProductItem;
import app.ui.list.ProductRowView2;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;

import java.util.HashMap;
import java.util.UUID;

public final class ExpandableSaleAdapter extends BaseExpandableListAdapter {
    public Context context = null;
    public Object listener;
    /**
     * Must be set before the adapter is used, because every group method reads group.rows with no
     * null check.
     */
    public Table group = null;
    /**
     * Keyed by the UUID in each group row's ID column. Entries are only added here, so children
     * loaded once for an ID are reused until a caller clears the map.
     */
    public HashMap<UUID, Table> childCache = new HashMap<>();
   /**
    * Both start at -1. A child is highlighted only when both match: group 2, child 0 needs
    * selectedGroup 2 and selectedChild 0.
    */
   public int selectedChild=-1,selectedGroup=-1;

    public ExpandableSaleAdapter(Context context, Object accessor) {
        this.context = context;
        listener = accessor;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Row r = group.rows.get(groupPosition);
        // The child table is found by the group row's ID field, which is looked up by name in the
        // row's own table.
        Table t = (Table) ValueHelper.lookupMapEntry(r.table, "ID", r, childCache);
        Row child = t.rows.get(childPosition);
        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids equal positions, so child 3 of any group has id 3.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Row r = group.rows.get(groupPosition);
        Table t = (Table) ValueHelper.lookupMapEntry(r.table, "ID", r, childCache);
        Row child = t.rows.get(childPosition);

        boolean selectProduct = childPosition == selectedChild && groupPosition ==selectedGroup ;

        return ProductRowView2.bind(context, convertView, child, childPosition,selectProduct);

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Row r = group.rows.get(groupPosition);
        Table t;
        // The cache key is the UUID read from the column named ID, resolved through the row's
        // table.
        if (childCache.containsKey(r.getUuid(r.table.getFieldIndex("ID")))) {
            t = (Table) ValueHelper.lookupMapEntry(r.table, "ID", r, childCache);
        } else {
            // Joins XS_CXCB to four other tables and keeps rows whose CXZBID equals this group's
            // ID and whose SFZF is '0'. The last join is a LEFT JOIN, and IFNULL turns its missing
            // JLDWMC into ''. Only the first table of the result is used.
            t = DbUtils.queryHelper("SELECT A.ID ID, A.CXZBID CXZBID, B.CPMC CPMC,DDW.JLDWMC ZJJLDWMC, IFNULL(ZDW.JLDWMC, '')ZJLDWMC, XDW.JLDWMC LSJLDWMC,A.SL SL, A.DJ DJ,B.ZLHSBL ZLHSBL, B.ZJHSBL ZJHSBL,A.SFZCP SFZCP, B.GGXH GGXH,C.LX LX FROM XS_CXCB A INNER JOIN XS_CPDA B ON A.CPID = B.ID INNER JOIN XS_CXZB C ON C.ID = A.CXZBID INNER JOIN XS_JLDW DDW ON DDW.ID = B.ZJJLDWID INNER JOIN XS_JLDW XDW ON XDW.ID = B.LSJLDWID LEFT JOIN XS_JLDW ZDW ON ZDW.ID = B.ZJLDWID WHERE A.CXZBID = ? AND A.SFZF = '0'",
                    new String[]{r.getUuid(r.table.getFieldIndex("ID")).toString()}).getTable(0);
            // Stored so later counts and child lookups for this group reuse the table instead of
            // querying again.
            childCache.put(r.getUuid(r.table.getFieldIndex("ID")), t);
        }

        return t.getRowCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return group.rows.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return group.getRowCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the group positions.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Row parentRow = group.rows.get(groupPosition);
        return ProductItem.bind(context, convertView, parentRow);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
