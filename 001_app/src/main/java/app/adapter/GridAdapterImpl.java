/*
 * A GridAdapter that also stores a caller-supplied tag object.
 */
package app.adapter;

import android.content.Context;

public final class GridAdapterImpl extends GridAdapter
{
	public Object tag;
	public GridAdapterImpl(Context context, Object tag) {
	  super(context);
	  this.tag = tag;
	}
}
