/*
 * Adds only a payload field, set at construction, to CategoryRecyclerAdapter.
 */
package app.adapter;

import android.content.Context;

public final class SaleTagButton
        extends CategoryRecyclerAdapter {
	public Object payload;
	public SaleTagButton(Context context, Object object) {
		super(context);
		payload = object;
	}
}
