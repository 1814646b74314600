/*
 * Records the photo view's size once it is laid out. On the first global layout the listener
 * unregisters itself, so it runs once, and copies the view's width and height into the host
 * activity.
 */
package app.customer.ui;

import android.view.ViewTreeObserver;

public class GlobalLayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final OutStoreActivity host;

    @Override
    public void onGlobalLayout() {
        host.photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        host.photoWidth = host.photoView.getWidth();
        host.photoHeight = host.photoView.getHeight();
    }

    public GlobalLayoutSizeListener(OutStoreActivity activity) {
        this.host = activity;
    }
}
