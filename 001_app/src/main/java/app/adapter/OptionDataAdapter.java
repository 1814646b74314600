/*
 * Adds a public data field, set by the constructor, to OptionItemAdapter and inherits its
 * rendering unchanged.
 */
package app.adapter;

import android.content.Context;

public final class OptionDataAdapter extends OptionItemAdapter {
    public Object data; // extra data field

    public OptionDataAdapter(Context context, Object data) {
        super(context);
        this.data = data;
    }
}
