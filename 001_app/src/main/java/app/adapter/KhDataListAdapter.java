/*
 * Extends KhListAdapter and keeps the constructor's data argument in data3; the context argument
 * is not stored.
 */
package app.adapter;

import android.content.Context;

public final class KhDataListAdapter extends KhListAdapter {
    public Object data3;

    public KhDataListAdapter(Context context, Object data) {
        this.data3 = data;
    }
}
