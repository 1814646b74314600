/*
 * Copies the measured width of the middle-unit header row onto another row once layout has run,
 * because the width is known only after a layout pass. A midUnitRatio of 1 resizes zpXdwRow, 0
 * resizes zpRow, and the height is always set to match the parent.
 */
package app.sale.fragment2;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class SwapLayoutWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final SaleEntryFragment owner;

    public SwapLayoutWidthListener(final SaleEntryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // Before removal was available the listener stays attached and runs again on every layout
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            owner.zdwHeaderRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        LinearLayout.LayoutParams lp;
        // Any other midUnitRatio leaves both rows unchanged.
        switch (owner.productInfo.midUnitRatio) {
            case 1: {
                final int width = owner.zdwHeaderRow.getWidth();
                lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                owner.zpXdwRow.setLayoutParams(lp);
            }
            break;
            case 0: {
                int width = owner.zdwHeaderRow.getWidth();
                lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                owner.zpRow.setLayoutParams(lp);
            }
            break;
        }
    }
}
