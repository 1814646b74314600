/*
 * Web page fragment that extends WebViewFragment2 and binds its views once they exist. onCreate
 * routes view-change registration to viewBinder, onCreateView keeps the root view, and
 * onViewCreated fires the notification that runs onViewChanged. That method finds the bridge
 * WebView, wires the title back view to reloadData, sets the web clients, loads a fixed page and
 * queues a setMobileName bridge message carrying the device brand. onDestroyView clears both view
 * references, so the lookups work only between onCreateView and onDestroyView.
 */
package app.customer.ui;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.OnViewChangedListener;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.ixrilor.fenxiao.R;
import com.ixrilor.lkjsbridg.BridgeWebView;

import com.ixrilor.lkjsbridg.BridgeMessage;
import app.web.BaseWebChromeClient;
import app.web.BaseWebViewClient;
import com.ixrilor.lkjsbridg.DefaultHandler;
import app.util2.DeviceUtils;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewFragment3 extends WebViewFragment2 implements HasViews, OnViewChangedListener {
    
    /**
     * Receives view-change registrations during onCreate and notifies this fragment from
     * onViewCreated.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    
    public View rootView;
    
    /**
     * Runs once the root view exists. The webView lookup must succeed, because every later step
     * dereferences it.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        BridgeWebView textView_title_back = (BridgeWebView) finder.internalFindViewById(R.id.webView);
        WebViewFragment3.this.webView = textView_title_back;
        
        View textView_title_back2 = finder.internalFindViewById(R.id.textView_title_back);
        if (textView_title_back2 != null) { 
            textView_title_back2.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    WebViewFragment3.this.reloadData();
                }
                
            });
        }
        
        this.webView.setWebChromeClient(new BaseWebChromeClient(this.activity));
        this.webView.loadUrl("https://portal.example/SoftVersion/PhonePreview.aspx");
        this.webView.setWebViewClient(new BaseWebViewClient(this.activity, webView));
        this.webView.setDefaultHandler(new DefaultHandler());
        // 通过 JS 桥调用页面的 setMobileName 处理器，并登记回调
        BridgeWebView bridgeWebView = this.webView;
        String mobileModel = DeviceUtils.getBrand();
        EmptyStringListener emptyStringListener = new EmptyStringListener(this);
        BridgeMessage bridgeMessage = new BridgeMessage();
        if (!TextUtils.isEmpty(mobileModel)) {
            bridgeMessage.data = mobileModel;
        }
        
        // The counter is incremented first, so ids look like "JAVA_CB_3_150" for the third
        // callback at 150 ms of thread time.
        bridgeWebView.callbackCounter = bridgeWebView.callbackCounter + 1;
        String callbackStr = String.format("JAVA_CB_%s", bridgeWebView.callbackCounter + "_" + SystemClock.currentThreadTimeMillis());
        bridgeWebView.callbacks.put(callbackStr, emptyStringListener);
        bridgeMessage.callbackId = callbackStr;
        if (!TextUtils.isEmpty("setMobileName")) {
            bridgeMessage.handlerName = "setMobileName";
        }
        // If pendingMessages exists, the message is appended to that list; otherwise it is handed
        // to queueMessage.
        List<BridgeMessage> list = bridgeWebView.pendingMessages;
        if (list != null) {
            list.add(bridgeMessage);
        } else {
            bridgeWebView.queueMessage(bridgeMessage);
        }
        // On API 21 and above, the page may load HTTP content alongside HTTPS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }
    
    /**
     * Swaps in viewBinder while super.onCreate runs so that this fragment's registration lands on
     * it, then restores the previous notifier.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate 期间由 viewBinder 接收视图变化通知
        final OnViewChangedNotifier viewBinder = this.viewBinder;
        OnViewChangedNotifier lastViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(lastViewBinder);
    }
    
    public WebViewFragment3() {
        new HashMap<>();
    }
    
    public static WebViewFragmentBuilder newBuilder() {
        return new WebViewFragmentBuilder();
    }
    
    /**
     * Looks up views under rootView and returns null while there is no root view.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        return view == null ? null : view.findViewById(id);
    }
    
    /**
     * Uses the parent's view when it returns one, and otherwise inflates the simple WebView
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_simple_webview_layout, container, false);
        }
        return this.rootView;
    }
    
    /**
     * Both references are cleared so the destroyed view is not held, and webView stays null until
     * onViewChanged runs again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.webView = null;
    }
    
    /**
     * Triggers onViewChanged after the parent has finished setting up the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewBinder.notifyViewChanged(this);
    }
    
    /**
     * build returns a WebViewFragment3 typed as WebViewFragment2, carrying the builder's argument
     * bundle.
     */
    public static class WebViewFragmentBuilder extends FragmentBuilder<WebViewFragmentBuilder, WebViewFragment2> {
        @Override
        public WebViewFragment2 build() {
            WebViewFragment3 fragment = new WebViewFragment3();
            fragment.setArguments(args);
            return fragment;
        }
    }
    
}
