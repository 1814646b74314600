/*
 * Web chrome client that mirrors a WebView's load progress in the owning WebViewFragment's
 * progress bar and passes each non-null page title to WebViewFragment.postTitleText.
 */
package app.customer.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.web.BaseWebChromeClient;

/**
 * WebChromeClient实现类
 * */
public class ProgressWebChromeClient extends BaseWebChromeClient {

	public final WebViewFragment owner;

	public ProgressWebChromeClient(WebViewFragment pageParams, AppCompatActivity h2) {
		super(h2);
		owner = pageParams;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		ProgressBar mProgressBar = owner.progressBar;
		// Without a bar on the fragment, progress is simply not shown.
		if(mProgressBar == null){
			return;
		}
		// At 100 or more the bar hides; below that, for example at 40, it is shown with progress
		// 40.
		if(newProgress >= 100){
			mProgressBar.setVisibility(View.GONE);
		}else{
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(newProgress);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String t) {
		super.onReceivedTitle(view, t);
		if (t != null)
		{
			WebViewFragment.postTitleText(owner, t);
		}
	}
}
