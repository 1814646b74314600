/*
 * Adapts a ListView: each item is cast to Row and bound through UploadItemView.bind, using the
 * adapter's context as an Activity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.UploadItemView;

public final class ActivityItemAdapter extends ArrayAdapter {
    public Object data;

    public ActivityItemAdapter(Context context, Object data) {
        super(context, 0);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The constructor's context must be an Activity, or this cast throws ClassCastException.
        return UploadItemView.bind((Activity) getContext(), convertView, (Row) getItem(position));
    }
}
