/*
 * Fragment holding a bridge web view; newInstance builds through WebViewFragment3's
 * FragmentBuilder, so the returned instance is a WebViewFragment3.
 */
package app.customer.ui;

import com.ixrilor.lkjsbridg.BridgeWebView;

import app.dialog.BaseFragment;

import org.androidannotations.api.builder.FragmentBuilder;

public class WebViewFragment2 extends BaseFragment {
    /**
     * 浏览器控件
     */
    public BridgeWebView webView;

    /**
     * 用构建器的参数创建片段
     */
    public static WebViewFragment2 newInstance() {
        FragmentBuilder builder = WebViewFragment3.newBuilder();
        return (WebViewFragment3) builder.build();
    }
}
