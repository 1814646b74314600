/*
 * Styles a piece of text as a clickable link with no underline; tapping it opens a web page
 * fragment showing the configured user agreement URL through the login fragment's activity.
 */
package app.customer.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.config.AppConfig;

public class AgreementSpan extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        //下划线
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View v) {
        WebViewFragment pageParams = new WebViewFragment4();
        pageParams.url = AppConfig.userAgreementUrl;
        pageParams.title = "服务协议";
        this.host.activity.showFragment(pageParams,false);
    }

    public final LoginFragment host;

    public AgreementSpan(LoginFragment host) {
        this.host = host;
    }
}
