/*
 * Recycler adapter for category rows: negative view types get an empty layout, every other type
 * gets an AssetItemView built around the shared rowsById map, and each holder receives the
 * adapter's item click listener.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.ui.list.AssetItemView;
import app.util.bind.ValueHelper;

public class CategoryRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {
	public androidx.collection.ArrayMap<String, Row> rowsById = new androidx.collection.ArrayMap<>();

	public CategoryRecyclerAdapter(Context context) {
		super(context);
	}

	@Override
	public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View _v;
		// Negative view types carry no content, so they get the ll_empty_gone layout instead of an
		// item view.
		if (viewType < 0) {
			_v = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
		} else {
			_v = AssetItemView.create(parent.getContext(), rowsById);
		}
		return new DelayBindViewHolder(_v, itemClickListener);
	}
}
