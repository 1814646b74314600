/*
 * ProductRowBinder subclass that only stores one extra object as tag.
 */
package app.adapter;

import android.content.Context;

public final class TaggedRowBinder extends ProductRowBinder {

   public Object tag;
   public TaggedRowBinder(Context context, Object obj) {
      super(context);
      this.tag=obj;
   }
}
