/*
 * Adds only a payload field, set at construction, to SaleRowAdapter2.
 */
package app.adapter;

import android.content.Context;

public final class SaleTagList
        extends SaleRowAdapter2 {
	public Object payload;
	public SaleTagList(Context context, Object object) {
		super(context);
		payload = object;
	}
}
