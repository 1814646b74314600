/*
 * Extends PinnedSectionAdapter and keeps the constructor's accessor argument in the public data
 * field.
 */
package app.adapter;

import android.content.Context;

public final class BoundCardView extends PinnedSectionAdapter {
    public Object data;

    public BoundCardView(Context context, Object accessor) {
        super(context);
        data = accessor;
    }
}
