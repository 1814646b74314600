/*
 * Adds a payload object to ScrollSyncAdapter; only the context goes to the base constructor.
 */
package app.adapter;

import android.content.Context;

public final  class ContextBoundAdapter extends ScrollSyncAdapter {
    public Object payload;

    public ContextBoundAdapter(Context context,Object value1)
    {
        super(context);
        this.payload = value1;
    }

}
