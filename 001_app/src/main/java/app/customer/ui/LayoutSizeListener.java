/*
 * Measures the owner's locationLayout once its mapView exists, and stores the height, the width
 * and two thirds of the height on the owner.
 */
package app.customer.ui;

import android.view.ViewTreeObserver;

public class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CustomerEditFragment owner;

    public LayoutSizeListener(CustomerEditFragment customerEditActivity) {
        this.owner =customerEditActivity;
    }

    @Override
    public void onGlobalLayout() {
        if (this.owner.mapView != null) {
            // The listener removes itself, so the sizes are taken only once. Layout passes that
            // run before mapView is set keep it registered.
            this.owner.locationLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final CustomerEditFragment f = this.owner;
            f.pendingRequestCode = f.locationLayout.getHeight();
            f.pendingFlags = f.locationLayout.getWidth();
            // Integer math divides first: a height of 900 gives 300 * 2 = 600, and a height of
            // 1000 gives 333 * 2 = 666.
            f.targetIndex = f.pendingRequestCode / 3 * 2;
        }
    }
}
