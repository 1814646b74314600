/*
 * Backs an expandable list. Each row of groupData is a group drawn by UploadDetailItem.
 * childDataList holds one Table per group at the same index, and its rows are the group's
 * children, drawn by CustomerAmountItemView. Both fields must be set before the list draws, and
 * childDataList needs at least as many tables as groupData has rows. Ids are plain positions.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.data.Table;
import app.ui.list.UploadDetailItem;

import java.util.List;

public final class UploadListAdapter extends BaseExpandableListAdapter
{
	public Table groupData = null;
	public List<Table> childDataList = null;
	public UploadListAdapter(Context context, Object tag) {
	  this.context = context;
	  this.tag = tag;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The group position picks the child table and the child position picks the row within it.
		// For example, (1, 2) gives the third row of the second table.
		return childDataList.get(groupPosition).rows.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child's id is its index within its group, so children in different groups share the
		// same ids.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) {
	 View result = app.ui.list.CustomerAmountItemView.bind(context, convertView, childDataList.get(groupPosition).rows.get(childPosition), false);
	   return result;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with an empty table has no children to expand.
		return childDataList.get(groupPosition).getRowCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.rows.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupData.getRowCount();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
		View view, ViewGroup parent) {
	 // The expanded state is not passed to the group view.
	 return UploadDetailItem.bind(context, view, groupData.rows.get(groupPosition), false);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so child clicks reach the list's child click listener.
		return true;
	}
	

	/**
	 * The context given to the constructor is used for every group and child view.
	 */
	public Context context;
	public Object tag;
}
