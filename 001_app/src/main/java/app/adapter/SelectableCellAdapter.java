/*
 * List adapter that draws each Row with UploadDataItemView5 and marks the one at selectedPosition
 * as selected. host only holds the constructor's object.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.UploadDataItemView5;

public final class SelectableCellAdapter extends ArrayAdapter {
   public int selectedPosition = -1;
   public Object host;

    public SelectableCellAdapter(Context context, Object o) {
      super(context, 0);
             host = o;
   }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      // selectedPosition starts at -1, which matches no index, so no row is selected until it is
      // set.
      return UploadDataItemView5.bind
        (this.getContext(), convertView, (Row)getItem(i), i == selectedPosition, i);
   }
}
