/*
 * After a layout pass, sets one gift panel's width to the measured width of panelAmount and picks
 * the panel by the unit conversion rate.
 */
package app.order.ui2;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class PanelLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SaleEditFragment owner;
    public PanelLayoutListener(SaleEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // On API 16 and up the listener removes itself, so the resize runs once; panelAmount's
        // width is only known after layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            owner.panelAmount.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        // Rate 1 sizes panelGiftMain and rate 0 sizes panelThirdGift; other values change nothing.
        // intValue truncates, e.g. 1.5 becomes 1.
        switch (owner.unitConfig.conversionRate.intValue()) {
            case 1:
                owner.panelGiftMain.setLayoutParams(new LinearLayout.LayoutParams(owner.panelAmount.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            case 0:
                owner.panelThirdGift.setLayoutParams(new LinearLayout.LayoutParams(owner.panelAmount.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                break;
        }
    }
}
