/*
 * Shows a web page in a fragment. After the view is created, the notifier runs onViewChanged. That
 * method finds the progress bar, web view and title, wires the back and close buttons to
 * onBackIconClick and onCloseIconClick, and configures the WebView's clients and storage. It then
 * loads url when it is non-empty and shows title. onCreate registers this fragment on its own
 * notifier, onCreateView stores the root used for lookups, and onDestroyView drops the view
 * references.
 */
package app.customer.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewFragment4 extends WebViewFragment implements HasViews, OnViewChangedListener {
  public View rootView;

  public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews finder) {
    progressBar = finder.internalFindViewById(R.id.progressBar);
    webView = finder.internalFindViewById(R.id.webView);
    titleView = finder.internalFindViewById(R.id.textView_title_back);
    final View view = finder.internalFindViewById(R.id.btn_back);
    final View view2 = finder.internalFindViewById(R.id.btn_close);
    if (view != null) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WebViewFragment4.this.onBackIconClick();
        }
      });
    }
    if (view2 != null) {
      view2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WebViewFragment4.this.onCloseIconClick();
        }
      });
    }
    webView.setWebChromeClient(new ProgressWebChromeClient(this, this.activity));
    // Mixed content mode exists only from Lollipop onward, hence the version check. With
    // ALWAYS_ALLOW, an HTTPS page may load HTTP resources.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
    final BridgeWebViewClient pageListener = new BridgeWebViewClient(this, this.activity, webView);
    webView.setWebViewClient(pageListener);
    webView.getSettings().setDomStorageEnabled(true);
    // The app cache is capped at 8388608 bytes (8 MiB) and is stored in the application's cache
    // directory.
    webView.getSettings().setAppCacheMaxSize(8388608L);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAppCacheEnabled(true);
    final String cacheDirPath = this.activity.getApplication().getCacheDir()
        .getAbsolutePath();
    webView.getSettings().setAppCachePath(cacheDirPath);
    webView.getSettings().setDatabaseEnabled(true);
    webView.setOnTouchListener(PassiveTouchListener.INSTANCE);
    // url and title are read only here, so they take effect only if they are set before the view
    // is bound. A null or empty url leaves the page unloaded.
    if (url != null && !url.isEmpty()) {
      webView.loadUrl(url);
    }
    titleView.setText(title);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // viewBinder is made current only while this fragment registers on it. The previous notifier
    // is restored after super.onCreate.
    OnViewChangedNotifier lastViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(lastViewBinder);
  }

  public WebViewFragment4() {
    new HashMap<>();
  }

  @Override
  public <T extends View> T internalFindViewById(final int id) {
    if (rootView == null) {
      return null;
    }
    return rootView.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle readyToInject) {
    // fragment_webview is inflated, without attaching it to parent, only when the base class
    // supplies no view.
    rootView = super.onCreateView(inflater, parent, readyToInject);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_webview, parent, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
    progressBar = null;
    webView = null;
    titleView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewBinder.notifyViewChanged(this);
  }
}
