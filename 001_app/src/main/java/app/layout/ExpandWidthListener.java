/*
 * Runs after a layout pass of the big-unit layout and copies its measured width to one of two
 * gift-unit layouts.
 */
package app.layout;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

// Once laid out, gives the layout for the current display mode the root layout's width.
public class ExpandWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SaleOrderActivity host;

    public ExpandWidthListener(SaleOrderActivity host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the resize happen once. Below API 16 the listener is left
        // registered and repeats on each pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            host.bigUnitLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        LinearLayout.LayoutParams lp;

        // A mid-unit ratio of 1 resizes the small gift layout and 0 the big one. Any other value
        // changes neither.
        if (host.productInfo.midUnitRatio == 1) {
            lp = new LinearLayout.LayoutParams(host.bigUnitLayout.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            host.giftSmallUnitLayout.setLayoutParams(lp);
        } else if (host.productInfo.midUnitRatio == 0) {
            lp = new LinearLayout.LayoutParams(host.bigUnitLayout.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            host.giftBigUnitLayout.setLayoutParams(lp);
        }
    }
}
