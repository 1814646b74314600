/*
 * Stateless touch listener, shared as one instance, that asks WebViewActivity to request focus on
 * the touched view.
 */
package app.main;

import android.view.MotionEvent;
import android.view.View;

import com.ixrilor.fenxiao.activity.WebViewActivity;

public final class WebTouchListener implements View.OnTouchListener {
    /**
     * Instance of WebTouchListener.
     */
    public static final WebTouchListener INSTANCE = new WebTouchListener();


    /**
     * Private constructor of WebTouchListener.
     */
    private WebTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        WebViewActivity.requestFocusOnTouch(view, event);
        // Returning false leaves the event unconsumed, so the view still handles the touch itself.
        return false;
    }
}
