/*
 * Holds one shared, stateless touch listener that passes each touch to
 * WebViewFragment.requestFocusOnTouch and returns false, so the touched view still handles the
 * event itself.
 */
package app.customer.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸时交给WebViewFragment处理，不拦截事件
 */
public final class PassiveTouchListener implements View.OnTouchListener {
    public static final PassiveTouchListener INSTANCE = new PassiveTouchListener();

    private PassiveTouchListener() {
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        WebViewFragment.requestFocusOnTouch(v, event);
        return false;
    }
}
