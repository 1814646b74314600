/*
 * ArrayAdapter that draws each item through SignInRecordItemView.bind; items must be Row
 * instances, and payload is stored but not read here.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.SignInRecordItemView;

public final class SimpleItemAdapter extends ArrayAdapter {
    public Object payload;

    public SimpleItemAdapter(Context context, Object payload) {
        super(context, 0);
        this.payload = payload;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = SignInRecordItemView.bind(this.getContext(), convertView, (Row)this.getItem(position));
        return convertView;
    }
}
