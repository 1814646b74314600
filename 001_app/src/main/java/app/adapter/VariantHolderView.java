/*
 * SaleCartAdapter subclass that only keeps one extra value passed to its constructor.
 */
package app.adapter;

import android.content.Context;

public final class VariantHolderView extends SaleCartAdapter {
   public Object value;

   public VariantHolderView(Context context, Object value) {
      super(context);
      this.value = value;
   }
}
