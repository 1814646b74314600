/*
 * Typed ArrayAdapter of Row items with two renderings: SubjectItemView.createSubjectItem builds
 * the collapsed view and createSubjectDropdownItem builds each entry of the open dropdown, both
 * reusing convertView.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.SubjectItemView;

public class ProductDropdownAdapter
        extends ArrayAdapter<Row> {

	public Table dataSource = null;

	public ProductDropdownAdapter(Context context) {
		super(context, 0);
	}

	/**
	 * Called for the expanded dropdown list; getView below serves the collapsed selected-item
	 * view.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup container) {
		Row dataRow = getItem(position);
		return SubjectItemView.createSubjectDropdownItem(getContext(), convertView, dataRow);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Row dataRow = getItem(position);
		return SubjectItemView.createSubjectItem(getContext(), convertView, dataRow);
	}
}
