/*
 * Sale product adapter that also carries a caller-supplied tag object.
 */
package app.adapter;

import android.content.Context;

public final class SaleProductAdapterWithTag extends SaleProductAdapter3 {
    public Object tag;

    public SaleProductAdapterWithTag(Context context, Object tag) {
        this.tag = tag;
    }
}
