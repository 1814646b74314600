/*
 * Binds lists the same way as CustomerItemAdapter and also holds one extra object for callers.
 */
package app.adapter;

import android.content.Context;

public final class ExtendedItemAdapter extends CustomerItemAdapter {
    public Object extra;
    public ExtendedItemAdapter(Context context, Object value1) {
        super(context);
        this.extra = value1;

    }
}
