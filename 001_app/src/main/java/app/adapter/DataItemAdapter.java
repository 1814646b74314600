/*
 * Adds a public data field, set by the constructor, to ItemAdapter3 and inherits its rendering
 * unchanged.
 */
package app.adapter;

import android.content.Context;

public final class DataItemAdapter extends ItemAdapter3 {
    public Object data; // extra data field

    public DataItemAdapter(Context context, Object data) {
        super(context);
        this.data = data;
    }
}
