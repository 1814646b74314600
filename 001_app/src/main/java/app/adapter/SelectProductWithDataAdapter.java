/*
 * Adds an extra field to SelectProductAdapter; only the two-argument constructor fills it, and
 * neither constructor keeps the context.
 */
package app.adapter;

import android.content.Context;

public final class SelectProductWithDataAdapter extends SelectProductAdapter {
    public Object extra; // extra data field

    public SelectProductWithDataAdapter(Context context) {
    }

    public SelectProductWithDataAdapter(Context context, Object key) {
        extra = key;
    }
}
