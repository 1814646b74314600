/*
 * Adds only a payload field, set at construction, to SaleProductAdapter2.
 */
package app.adapter;

import android.content.Context;

public final class SaleTagRow
        extends SaleProductAdapter2 {
	public Object payload;
	public SaleTagRow(Context context, Object object) {
		super(context);
		payload = object;
	}
}
