/*
 * SaleOrderRecyclerAdapter that also keeps an arbitrary payload object given at construction.
 */
package app.adapter;

import android.content.Context;

public final class TaggedContextWidget extends SaleOrderRecyclerAdapter {

  public Object payload;

  public TaggedContextWidget(Context context, Object payload) {
    super(context);
    this.payload = payload;
  }
}
