/*
 * List adapter with two row layouts chosen by each row's TYPE field. Type 0 draws a
 * SaleOrderItemView2, selected when the index equals selectedIndex. Any other type draws a
 * HorizontalItemView labelled by the KHMC field. The type comes from table.rows while the drawn
 * item comes from the adapter's own items, so both must hold the same rows in the same order.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.HorizontalItemView;
import app.ui.list.SaleOrderItemView2;

public final class TypedRowAdapter extends ArrayAdapter {
   public Object host;
   public int selectedIndex = -1;
   public Table table = null;

   public TypedRowAdapter(Context context, Object obj) {
      super(context, 0);
      host = obj;
   }

   @Override
   public int getItemViewType(int n) {
      Row row = table.rows.get(n);
      int type = row.getInt(row.table.getFieldIndex("TYPE"));
      // Every non-zero TYPE maps to 1, which keeps types within the two reported by
      // getViewTypeCount; TYPE 5, for example, gives 1.
      if ((type == 0)) {
         return 0;
      }
      else {
         return 1;
      }
   }

   @Override
   public View getView(int i, View convertView, ViewGroup parent) {
      View view = null;
      Row row = table.rows.get(i);
      int itemViewType = row.getInt(row.table.getFieldIndex("TYPE"));
      int viewType;
      if ((itemViewType == 0)) {
          viewType = 0;
      } else {
          viewType = 1;
      }
      if ((viewType) != 0) {
         if ((viewType) == 1) {
            // priceMode is static, so setting it here affects every HorizontalItemView, not only
            // this row.
            HorizontalItemView.priceMode = 2;
            view = HorizontalItemView.bind(getContext(), convertView, (Row)getItem(i), "KHMC");
         }
      } else {
         view = SaleOrderItemView2.bind(getContext(), convertView, (Row)getItem(i), i == selectedIndex);
      }
      return view;
   }

   @Override
   public int getViewTypeCount() {
      return 2;
   }
}
