/*
 * A SaleRowAdapter4 that also stores an extra value; all of its behaviour comes from the parent.
 */
package app.adapter;

import android.content.Context;

public final class ExtendedSaleRowAdapter extends SaleRowAdapter4 {

    public Object extra;

    public ExtendedSaleRowAdapter(Context context, Object extra)
    {
        super(context);

        this.extra = extra;
    }
}
