/*
 * One-shot global-layout listener that runs after the gift layout has been measured. It
 * unregisters itself, then gives either the small or the big gift layout that measured width, with
 * full parent height. The product's conversion rate picks which layout is resized.
 */
package app.sale.fragment2;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class LayoutWidthAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GiftSaleEditFragment detail;

    public LayoutWidthAdjuster(GiftSaleEditFragment hotspot) { this.detail = hotspot; }

    @Override
    public void onGlobalLayout() {
        // The removal call exists only from Jelly Bean onward, so on older releases the listener
        // stays registered and runs again on later layout passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            detail.giftLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Values other than 1 and 0 resize neither layout.
        int orderType = detail.product.conversionRate.intValue();

        // Match the target layout's width to the measured error layout, by line type
        if (orderType == 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(detail.giftLayout.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            detail.giftSmallLayout.setLayoutParams(params);
        } else if (orderType == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(detail.giftLayout.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            detail.giftBigLayout.setLayoutParams(params);
        }
    }
}
