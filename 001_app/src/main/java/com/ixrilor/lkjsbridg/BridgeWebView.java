package com.ixrilor.lkjsbridg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.MessageCallback;

/**
 * 带 JS 桥的 WebView。原生调用网页：send/callHandler 把消息交给页面的
 * WebViewJavascriptBridge._handleMessageFromNative；网页调用原生：页面调用
 * window.lkjsbridge.send(json)，按 handlerName 找处理器（没有就用默认处理器），
 * 或按 responseId 找到原生登记的回调。页面加载完成之前发出的消息先放在 pendingMessages 里。
 */
public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE = "lkjsbridge";
    /**
     * %s receives a quoted JSON string, so the page gets the message as a string argument.
     */
    private static final String JS_DISPATCH = "javascript:WebViewJavascriptBridge._handleMessageFromNative(%s);";

    /** 回调编号计数 */
    public long callbackCounter;
    /** 等待网页回复的回调，按 callbackId 登记 */
    public final Map<String, MessageCallback> callbacks = new HashMap<>();
    /** 页面就绪前排队的消息；就绪后为 null */
    public List<BridgeMessage> pendingMessages = new ArrayList<>();
    public final Map<String, BridgeHandler> handlers = new HashMap<>();
    public BridgeHandler defaultHandler = new DefaultHandler();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Receiver(), JS_INTERFACE);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        // A null handler is ignored. Registering a name again replaces the earlier handler.
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** 调用网页的处理器；callback 不为空时等待网页回复 */
    public void callHandler(String handlerName, String data, MessageCallback callback) {
        BridgeMessage message = new BridgeMessage();
        message.data = data;
        message.handlerName = handlerName;
        if (callback != null) {
            callbackCounter = callbackCounter + 1;
            // The counter keeps ids unique within this view, for example JAVA_CB_3_ followed by
            // the current milliseconds.
            String callbackId = "JAVA_CB_" + callbackCounter + "_" + System.currentTimeMillis();
            // The entry is removed only when the page answers with this id as responseId. A call
            // that is never answered stays in the map.
            callbacks.put(callbackId, callback);
            message.callbackId = callbackId;
        }
        // The list is non-null until onPageLoaded. Messages sent before then are held and
        // dispatched in order once the page is ready.
        if (pendingMessages != null) {
            pendingMessages.add(message);
        } else {
            queueMessage(message);
        }
    }

    /** 把消息交给网页 */
    public void queueMessage(BridgeMessage message) {
        // JSONObject.quote turns the message text into a JavaScript string literal for the script.
        String script = String.format(JS_DISPATCH, org.json.JSONObject.quote(message.toJson()));
        // WebView methods must be called on the UI thread, so calls from other threads are posted
        // there.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrl(script);
        } else {
            post(() -> loadUrl(script));
        }
    }

    /** 页面加载完成：发出排队的消息 */
    public void onPageLoaded() {
        // pendingMessages is set to null before the queue is sent, so every later message goes
        // straight to the page. A second call sends nothing.
        List<BridgeMessage> queued = pendingMessages;
        pendingMessages = null;
        if (queued != null) {
            for (BridgeMessage message : queued) {
                queueMessage(message);
            }
        }
    }

    /** 处理网页发来的一条消息 */
    public void handleMessage(String json) {
        BridgeMessage message;
        try {
            message = BridgeMessage.fromJson(json);
        } catch (JSONException e) {
            // Text from the page that is not valid JSON is dropped without a reply.
            return;
        }
        // A responseId means the page is answering an earlier callHandler. The callback runs once
        // and is then removed. Unknown ids are ignored.
        if (message.responseId != null) {
            MessageCallback callback = callbacks.remove(message.responseId);
            if (callback != null) {
                callback.onMessage(message.responseData);
            }
            return;
        }
        final String callbackId = message.callbackId;
        // A reply exists only when the page asked for an answer. It goes back with the page's
        // callbackId as its responseId.
        MessageCallback reply = callbackId == null ? null : data -> {
            BridgeMessage response = new BridgeMessage();
            response.responseId = callbackId;
            response.responseData = data;
            queueMessage(response);
        };
        // A missing or unregistered handler name falls back to defaultHandler. If that is set to
        // null, the message is dropped.
        BridgeHandler handler = message.handlerName == null ? null : handlers.get(message.handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler != null) {
            handler.handle(message.data, reply);
        }
    }

    /** 网页通过 window.lkjsbridge 调用 */
    private class Receiver {
        @JavascriptInterface
        public void send(String json) {
            // JavascriptInterface methods run on a WebView background thread. Posting moves the
            // handling to the UI thread, where the maps and handlers are used.
            post(() -> handleMessage(json));
        }
    }
}
