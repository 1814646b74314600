/*
 * Extends SelectableListAdapter3 and keeps the constructor's accessor argument in the public data
 * field.
 */
package app.adapter;

import android.content.Context;

public final  class BoundRowView  extends SelectableListAdapter3 {
    public Object data;
    public BoundRowView(Context context,Object accessor)
    {
        super(context);
        data=accessor;
    }
}
