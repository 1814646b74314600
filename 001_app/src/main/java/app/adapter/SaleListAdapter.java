/*
 * ArrayAdapter of Row items, each drawn by DownloadItemView.bind together with its position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.DownloadItemView;

import java.util.Iterator;
import java.util.List;

public final class SaleListAdapter extends ArrayAdapter {
	public Table dataList = null;
	public Object payload;

	public SaleListAdapter(Context context, Object object) {
		super(context, 0);
		payload = object;
	}

	/**
	 * dataList is replaced by a new Table filled through copyRow before the adapter's items are
	 * cleared and refilled from the same list, so the two only stay in step through this method; a
	 * non-Row entry fails at the cast before the adapter changes.
	 */
	public void setItems(List list) {
		dataList = new Table();
		Iterator iterator = list.iterator();

		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			dataList.copyRow(row);
		}

		this.clear();
		this.addAll(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Row dataRow = (Row)this.getItem(position);
		return DownloadItemView.bind(this.getContext(), convertView, dataRow, position);
	}


}
