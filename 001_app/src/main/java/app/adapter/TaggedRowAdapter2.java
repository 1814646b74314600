/*
 * An ItemActions adapter that also stores a caller-supplied tag object.
 */
package app.adapter;

import android.content.Context;

public final class TaggedRowAdapter2 extends ItemActions {
	public Object tag;

	public TaggedRowAdapter2(Context context, Object tag) {
		super(context);
		this.tag = tag;
	}
}
