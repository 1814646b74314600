/*
 * Runs after a layout pass of the fragment's amount row and copies its measured width to one of
 * two gift rows.
 */
package app.layout;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

// Once laid out, gives the row for the current display mode the amount row's width.
public class ContentWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SaleEntryFragment host;

    public ContentWidthListener(SaleEntryFragment host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the resize happen once. Below API 16 the listener stays
        // registered and repeats on every layout pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) host.amountRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        LinearLayout.LayoutParams lp;
        // Rate 1 resizes the small gift row and rate 0 the big one. Any other truncated rate, such
        // as 12, leaves both unchanged.
        if (host.product.conversionRate.intValue() == 1) {
            lp = new LinearLayout.LayoutParams(host.amountRow.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            host.giftSmallRow.setLayoutParams(lp);
        } else if (host.product.conversionRate.intValue() == 0) {
            lp = new LinearLayout.LayoutParams(host.amountRow.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            host.giftBigRow.setLayoutParams(lp);
        }
    }
}
