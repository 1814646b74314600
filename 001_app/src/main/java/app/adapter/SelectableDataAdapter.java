/*
 * Adds a public data field, set from the constructor's second argument, to SelectableItemAdapter4.
 */
package app.adapter;

import android.content.Context;

public final class SelectableDataAdapter extends SelectableItemAdapter4 {
    public Object data; // extra data field

    public SelectableDataAdapter(Context context, Object key) {
        super(context);
        this.data = key;
    }
}
