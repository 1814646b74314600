/*
 * List adapter that draws each Row with OrderLineItemView2 and passes the shared highlighted flag
 * to every row alike. host only holds the object given to the constructor.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.OrderLineItemView2;

public final class CheckableRowAdapter extends ArrayAdapter {
   public Object host;
   public boolean highlighted = false;
   public int selectedPosition = -1;

   public CheckableRowAdapter(Context context, Object obj) {
      super(context, 0);
      host = obj;
   }

   @Override
   public View getView(int i, View convertView, ViewGroup parent) {
      // convertView is passed on, so OrderLineItemView2 decides whether a recycled view is reused.
      return OrderLineItemView2.bind(getContext(), convertView, (Row)getItem(i), i, highlighted);
   }
}
