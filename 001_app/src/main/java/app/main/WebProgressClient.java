/*
 * Chrome client for WebViewActivity that passes on received titles and drives the activity's
 * progress bar while a page loads.
 */
package app.main;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ixrilor.fenxiao.activity.WebViewActivity;

import androidx.appcompat.app.AppCompatActivity;

import app.web.BaseWebChromeClient;

public class WebProgressClient extends BaseWebChromeClient {
    public final WebViewActivity activity;

    public WebProgressClient(WebViewActivity activity, AppCompatActivity self) {
        super(self);
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Only null is filtered here, so an empty title is still posted. WebPageClient, by
        // contrast, skips empty ones.
        if (title != null)
            WebViewActivity.postTitle(activity, title);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        ProgressBar progressBar = activity.progressBar;
        // Allows for an activity whose progress bar has not been set.
        if (progressBar == null)
            return;
        // At 100 or more the bar is hidden. Any lower value shows it and sets the progress, so 40
        // shows the bar at 40.
        if (newProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(newProgress);
        }
    }
}
