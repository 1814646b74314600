/*
 * ClickableListAdapter that also keeps an arbitrary payload object given at construction.
 */
package app.adapter;

import android.content.Context;

public final class TaggedContextHolder extends ClickableListAdapter {

  public Object payload;

  public TaggedContextHolder(Context context, Object payload) {
    super(context);
    this.payload = payload;
  }
}
