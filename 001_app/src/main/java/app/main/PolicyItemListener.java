/*
 * Opens one of two legal documents in WebViewActivity when the privacy dialog asks for it, passing
 * the page URL and a title as intent extras.
 */
package app.main;

import android.content.Intent;

import com.ixrilor.fenxiao.activity.WebViewActivity;

import app.config.AppConfig;
import app.ui.dialog.PrivacyDialog;

public class PolicyItemListener implements PrivacyDialog.PrivacyListener {
    public final MainActivity activity;

    public PolicyItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showDocument(int index) {
        Intent intent;
        String title;
        // Index 0 opens the user agreement. Any other index, including a negative one, opens the
        // privacy policy.
        if (index == 0) {
            intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.userAgreementUrl);
            title = "服务协议";
        } else {
            intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.privacyPolicyUrl);
            title = "隐私政策";
        }
        intent.putExtra("title", title);
        // The intent is built with the application context but started from the activity, so no
        // new-task flag is needed.
        activity.startActivity(intent);
    }
}
