/*
 * Makes the privacy policy text clickable: a click opens a web view screen with the configured
 * privacy policy URL and title through the login fragment's activity, and the link is drawn
 * without an underline.
 */
package app.customer.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.config.AppConfig;

/**
 * 隐私政策超链接点击处理
 */
public class PrivacyPolicySpan extends ClickableSpan {
    public final LoginFragment f;

    public PrivacyPolicySpan(LoginFragment dialog) {
        f = dialog;
    }

    @Override
    public void onClick(View widget) {
        WebViewFragment webViewFragment = new WebViewFragment4();
        // url and title are set before showFragment, so the web view already has them when it is
        // shown.
        webViewFragment.url = AppConfig.privacyPolicyUrl;
        webViewFragment.title = "隐私政策";
        f.activity.showFragment(webViewFragment,false);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false); // 去掉下划线
    }
}
