/*
 * Extends SaleProductRecyclerAdapter and adds a public config field, set from the constructor's
 * accessor argument.
 */
package app.adapter;

import android.content.Context;

public final   class ConfigSaleAdapter extends SaleProductRecyclerAdapter
{
      public Object config;

    public ConfigSaleAdapter(Context context,Object accessor)
    {
        super(context);
        config=accessor;
    }
}
