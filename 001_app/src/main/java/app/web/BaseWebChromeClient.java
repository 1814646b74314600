package app.web;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

/**
 * 网页的 alert/confirm 用本应用的对话框显示。
 */
public class BaseWebChromeClient extends WebChromeClient {
    public final Activity activity;

    public BaseWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel())
                .show();
        // Returning true tells the WebView the alert is handled here. The result must then be
        // finished once, which the button or a cancel does.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Back or an outside tap cancels the dialog, so the page's confirm() gets false, the same
        // as the cancel button.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", (d, w) -> result.confirm())
                .setNegativeButton("取消", (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel())
                .show();
        return true;
    }
}
