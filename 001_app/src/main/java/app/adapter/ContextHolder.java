/*
 * Carries a Context and an extra object, setting both its own and BaseHolder's context field.
 */
package app.adapter;

import android.content.Context;

public final class ContextHolder extends BaseHolder {
	public Context context;
	public Object extra;

	public ContextHolder(Context context, Object extra) {
		this.context = context;
		this.extra = extra;
		super.context = context;
	}
}
