/*
 * Backs an expandable list from the public groups list of Table objects. Group headers are drawn
 * by PaymentRecordView and child rows by PaymentSummaryView. Counts, items and views are read from
 * groups on each call, so callers change the list by editing groups directly. IDs are simply the
 * group and child positions.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.data.Table;
import app.ui.list.PaymentRecordView;
import app.ui.list.PaymentSummaryView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each group is one Table, and its rows are the group's children.
 */
public final class DetailAdapter extends BaseExpandableListAdapter {
    public Context context;
    public Object data; // extra data field

    public List<Table> groups = new ArrayList<>();
    /**
     * Every bind receives viewContext, which the constructor sets to the same context; assign
     * another one to inflate with a different context.
     */
    public Context viewContext;

    public DetailAdapter(Context context, Object data) {
        this.context = context;
        this.data = data;
        this.viewContext = context;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getRowCount();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position serves as the ID, so it is unique only within its group.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, so they name the same item only while groups and rows keep their
        // order.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return PaymentRecordView.bind(viewContext, convertView, groups.get(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Tells the child view whether it is the last row of its group; e.g. with 3 rows,
        // childPosition 2 gives true and 0 or 1 give false.
        boolean lastRow = (childPosition == groups.get(groupPosition).getRowCount() - 1);
        return PaymentSummaryView.bind(viewContext, convertView, groups.get(groupPosition).rows.get(childPosition), childPosition, lastRow);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child clicks reach the list's listener.
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).rows.get(childPosition);
    }
}
