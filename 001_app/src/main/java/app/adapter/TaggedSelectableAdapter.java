/*
 * A SelectableRowAdapter2 that also stores a caller-supplied tag object.
 */
package app.adapter;

import android.content.Context;

public final class TaggedSelectableAdapter extends SelectableRowAdapter2
{
	public Object tag;

	public TaggedSelectableAdapter(Context context, Object tag) {
	  super(context);
	  this.tag = tag;
	}
	
}
