/*
 * A spinner adapter built from parallel key and value arrays. Each pair is wrapped in a KeyValue
 * and added in array order, and both the closed view and the dropdown rows are built by
 * SpinnerItemView2 from the value's toString.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.config.KeyValue;
import app.ui.list.SpinnerItemView2;

import java.util.ArrayList;
import java.util.List;

public class KeyValueAdapter<K, V> extends ArrayAdapter<KeyValue<K, V>> {
	public KeyValueAdapter(Context context, K[] keys, V[] values) {
		super(context, 0);
		List<KeyValue<K, V>> list = new ArrayList<>();
		// The loop runs over keys.length, so a shorter values array throws
		// ArrayIndexOutOfBoundsException, while extra values are ignored.
		for (int i = 0, j = keys.length; i < j; i++) {
			KeyValue<K, V> kv = new KeyValue<>();
			kv.key = keys[i];
			kv.value = values[i];
			list.add(kv);
		}

		this.addAll(list);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A null value throws NullPointerException here when its row is drawn.
		final KeyValue<K, V> item = this.getItem(position);
		return SpinnerItemView2.obtainView(getContext(), convertView,
										   item.value.toString(), position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final KeyValue<K, V> item = this.getItem(position);
		View view = SpinnerItemView2.obtainDropDownView(getContext(), convertView,
														item.value.toString(), position);

		return view;
	}
}
