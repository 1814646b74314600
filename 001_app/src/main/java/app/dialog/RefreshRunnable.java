/*
 * A Runnable that calls notifyRefresh on the given layout, so the call can be passed to anything
 * that runs a Runnable.
 */
package app.dialog;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

/**
 * 刷新runnable
 */
public class RefreshRunnable implements Runnable {
    public final SuperSwipeRefreshLayout layout;

    public RefreshRunnable(SuperSwipeRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.notifyRefresh();
    }
}
