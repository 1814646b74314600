package app.adapter;

import android.content.Context;

/**
 * DetailAdapter2 with an extra object in data; headerRow must still be set before use.
 */
public final class ScrollDataAdapter extends DetailAdapter2 {
    public Object data;

    public ScrollDataAdapter(Context context, Object data) {
        super(context);
        this.data = data;
    }
}
