/*
 * Sends the page title to the owning WebViewActivity once a page finishes loading, after the base
 * client has done its own handling.
 */
package app.main;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixrilor.fenxiao.activity.WebViewActivity;
import com.ixrilor.lkjsbridg.BridgeWebView;

import app.web.BaseWebViewClient;

public class WebPageClient extends BaseWebViewClient {
    public final WebViewActivity activity;

    public WebPageClient(WebViewActivity activity, Activity self, BridgeWebView webView) {
        super(self, webView);
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        String title = view.getTitle();
        // Null or empty titles are skipped, so the title already shown stays.
        if (!TextUtils.isEmpty(title))
            WebViewActivity.postTitle(activity, title);
    }
}
