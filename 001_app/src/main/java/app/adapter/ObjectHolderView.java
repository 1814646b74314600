/*
 * ProductSelectAdapter subclass that only keeps one extra object from its constructor.
 */
package app.adapter;

import android.content.Context;

public final class ObjectHolderView extends ProductSelectAdapter {
   public Object data2;

   public ObjectHolderView(Context context, Object o) {
      super(context);
      data2 = o;
   }
}
