/*
 * Adds only a payload field, set at construction, to SaleRowAdapter.
 */
package app.adapter;

import android.content.Context;

public final class SaleTagPanel
        extends SaleRowAdapter {
	public Object payload;
	public SaleTagPanel(Context context, Object object) {
		super(context);
		payload = object;
	}
}
