/*
 * Web view client that, after each page finishes loading, passes a non-empty page title to its
 * owning WebViewFragment through WebViewFragment.postTitleText.
 */
package app.customer.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixrilor.lkjsbridg.BridgeWebView;

import app.web.BaseWebViewClient;

/**
 * 页面加载完成后把网页标题交给所属片段
 */
public class BridgeWebViewClient extends BaseWebViewClient {
    public final WebViewFragment owner;

    /**
     * The owner is fixed at construction, while the activity and web view go to BaseWebViewClient.
     */
    public BridgeWebViewClient(WebViewFragment fragment, Activity activity, BridgeWebView webView) {
        super(activity, webView);
        this.owner = fragment;
    }

    /**
     * 页面加载完成
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        String title = view.getTitle(); // 获取当前网页标题
        if (!TextUtils.isEmpty(title)) {// 加载过程中可能获取到空标题
            WebViewFragment.postTitleText(owner, title);
        }
    }
}
