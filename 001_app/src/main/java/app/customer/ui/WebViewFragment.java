/*
 * Screen hosting a BridgeWebView with a progress bar and a title view. reloadData steps back in
 * the page history when it can and otherwise defers to the base class, while handleBackSuper skips
 * the history. Page titles reach the title view through postTitleText, which queues a what-0
 * message on a main-thread Handler.
 */
package app.customer.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrilor.lkjsbridg.BridgeWebView;

import app.dialog.BaseFragment;

public class WebViewFragment extends BaseFragment {

    public BridgeWebView webView;

    public ProgressBar progressBar;

    public TextView titleView;

    public String defaultTitle = "";

    /**
     * Built on the main looper, so titles posted from any thread are set on the UI thread.
     * Messages that arrive after titleView is cleared are dropped.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0 && titleView != null && msg.obj != null) {
                titleView.setText(msg.obj.toString());
            }
        }
    };

    public String currentUrl = "";

    /** Address the page loads when its view is bound. */
    public String url = "";


    @Override
    public void reloadData() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.reloadData();
        }
    }

    public void handleBackSuper() {
        super.reloadData();
    }

    /** The back icon steps back in the page history first, and closes the screen at its start. */
    public void onBackIconClick() {
        reloadData();
    }

    /** The close icon leaves the screen whatever the page history holds. */
    public void onCloseIconClick() {
        handleBackSuper();
    }

    public static void postTitleText(WebViewFragment self, String text) {
        // Empty titles and detached fragments are skipped, so the title keeps its last text.
        if (!self.isDetached() && !text.isEmpty()) {
            Message msg = self.messageHandler.obtainMessage();
            msg.what = 0;
            msg.obj = text;
            msg.sendToTarget();
        }
    }

    /**
     * Requests focus on touch down or up. It returns false so the view still handles the touch
     * itself.
     */
    public static boolean requestFocusOnTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!view.hasFocus()) {
                    view.requestFocus();
                }
                break;
        }
        return false;
    }
}
