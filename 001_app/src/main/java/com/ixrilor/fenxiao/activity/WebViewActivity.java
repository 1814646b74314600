/*
 * Shows a web page in a bridge-enabled WebView under a title bar, and takes the page address and
 * first title from the launching Intent. onCreate finds the views, attaches the progress and page
 * clients, sets the WebView options and loads the address. The back and close buttons both finish
 * the activity. Title changes reach the bar through messageHandler, so postTitle may be called
 * from any thread while the TextView is only touched on the main thread.
 */
package com.ixrilor.fenxiao.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.lkjsbridg.BridgeWebView;

import androidx.appcompat.app.AppCompatActivity;

import app.main.WebPageClient;
import app.main.WebProgressClient;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener
{

    public String            url         = "";
    public String            title       = "";
    public ProgressBar       progressBar;
    public BridgeWebView     webView;
    public TextView          titleText;
    public Handler           messageHandler;
    public ImageView         backButton;
    public ImageView         closeButton;

    public WebViewActivity() {
        // Bound to the main looper when the activity is constructed, so handleMessage runs on the
        // UI thread whichever thread sent the message.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Only what 0 is handled; it carries the new title in obj, and it is dropped if
                // onCreate has not yet found titleText.
                if (msg.what == 0) {
                    if (titleText != null && msg.obj != null) {
                        titleText.setText(msg.obj.toString());
                    }
                }
            }
        };
    }

    /**
     * Hands a page title to the main thread for display.
     * @param activity
     * @param title
     */
    public static void postTitle(WebViewActivity activity, String title) {
        // title must not be null; an empty string posts nothing, so the bar keeps its previous
        // text.
        if (!title.isEmpty()) {
            Message msg = activity.messageHandler.obtainMessage();
            msg.what = 0;
            msg.obj = title;
            msg.sendToTarget();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);

        Intent intent = getIntent();
        // Either extra may be absent and read back as null; a null or empty url skips loading, and
        // TextView shows a null title as empty text.
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        webView = (BridgeWebView) this.findViewById(R.id.webView);
        titleText = (TextView) this.findViewById(R.id.textView_title_back);
        backButton = (ImageView) findViewById(R.id.btn_back);
        closeButton = (ImageView) findViewById(R.id.btn_close);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        WebChromeClient wvcc = new WebProgressClient(this, this);
        webView.setWebChromeClient(wvcc);
        // setMixedContentMode exists only from API 21, hence the version check; this mode lets an
        // https page load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        WebViewClient wvc = new WebPageClient(this, this, webView);
        webView.setWebViewClient(wvc);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Attached after the clients are set, so every touch passes through requestFocusOnTouch
        // before the WebView handles it.
        webView.setOnTouchListener(WebViewActivity::requestFocusOnTouch);

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
        titleText.setText(title);
    }

    public static boolean requestFocusOnTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Focus is requested on press and release when the view lacks it, so inputs in the page
        // can take keyboard input; returning false leaves the event to the WebView, so scrolling
        // and taps still work.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !view.hasFocus()) {
            view.requestFocus();
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        // Back does not walk the WebView history; both buttons end the activity.
        if (view.getId() == R.id.btn_back || view.getId() == R.id.btn_close) {
            finish();
        }
    }

}
