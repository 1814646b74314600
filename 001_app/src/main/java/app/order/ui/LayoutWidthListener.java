/*
 * Sizes one gift layout to the footer's width once layout has run. On API 16 and later it
 * unregisters itself first, so it fires only once there. A conversion rate of 1 widens the small
 * gift layout, 0 widens the big one, and any other rate changes neither.
 */
package app.order.ui;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class LayoutWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final OrderEditFragment host;

    public LayoutWidthListener(OrderEditFragment host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            host.footerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        if (host.product.conversionRate.intValue() == 1) {
            // The width is read here, not when the view is built, because getWidth() stays 0 until
            // the footer has been laid out.
            host.giftSmallLayout.setLayoutParams(new LinearLayout.LayoutParams(host.footerLayout.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        if (host.product.conversionRate.intValue() == 0) {
            host.giftBigLayout.setLayoutParams(new LinearLayout.LayoutParams(host.footerLayout.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
