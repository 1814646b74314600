/*
 * Raw array adapter whose items are File objects. Each view is produced by FileItemView.bind from
 * the item and the recycled view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.ui.list.FileItemView;

import java.io.File;

public final class FileListAdapter extends ArrayAdapter {
    public Object data;

    public FileListAdapter(Context context, Object accessor) {
        super(context, 0);
        data = accessor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

       // The cast expects every added item to be a File; any other type throws ClassCastException
       // here.
       return FileItemView.bind(getContext(),convertView,(File) getItem(position));
    }
}
