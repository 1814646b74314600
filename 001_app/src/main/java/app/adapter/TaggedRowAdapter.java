/*
 * SelectableRowAdapter subclass that adds a tag object set once in the constructor.
 */
package app.adapter;

import android.content.Context;

public final class TaggedRowAdapter extends SelectableRowAdapter {
   public Object tag;

   public TaggedRowAdapter(Context context, Object object) {
      super(context);
      tag = object;
   }
}
