/*
 * Backs a list or spinner with the rows of a Table. setDataTable replaces the adapter's contents
 * with the table's rows and keeps the table reference. The closed view marks the row at
 * selectedPosition as checked, while drop-down entries are bound without a checked flag.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.SimpleListItemView5;

/**
 * <p>
 * 为 ListView 提供数据表行的适配器，
 * 支持显示当前选中项。
 * </p>
 */
public class SelectableItemAdapter extends ArrayAdapter<Row> {
	public Table dataTable;
	public int selectedPosition = -1;
	public void setDataTable(Table table) {
		dataTable = table;
		/* 更新数据集合，放入数据表所有行数据 */
		this.clear();
		// Adds every row of the table in order, so an empty table leaves the adapter empty.
		this.addAll(table.rows);
	}

	/**
	 * 创建表行选择器适配器
	 * @param context 产生视图的上下文
	 */
	public SelectableItemAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getDropDownView(int position,
			View convertView,
			ViewGroup parent) {
		return SimpleListItemView5.bind(getContext(), convertView, getItem(position));
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return SimpleListItemView5.bind(getContext(),
				convertView,
				getItem(position),
				   selectedPosition ==  position);
	}
}
