/*
 * A ClickableRowAdapter that also stores a caller-supplied tag object.
 */
package app.adapter;

import android.content.Context;

public final class TaggedClickableAdapter extends ClickableRowAdapter
{
	public Object tag;

	public TaggedClickableAdapter(Context context, Object tag) {
	  super(context);
	  this.tag = tag;
	}
	
}
