package app.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrilor.lkjsbridg.BridgeWebView;

/**
 * 桥 WebView 的基础客户端：http/https 链接在本页打开，tel:、mailto: 等交给系统应用；
 * 页面加载完成后发出桥上排队的消息。
 */
public class BaseWebViewClient extends WebViewClient {
    public final Activity activity;
    public final BridgeWebView webView;

    public BaseWebViewClient(Activity activity, BridgeWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load web and file URLs itself. A null URL is left to
        // the WebView too.
        if (url == null || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            return false;
        }
        try {
            // Other schemes such as tel: and mailto: open in whatever app handles them.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app handles this scheme, so the WebView is left to try it.
            return false;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Sends the bridge messages that were queued while the page loaded.
        if (webView != null) {
            webView.onPageLoaded();
        }
    }
}
