package com.ixrilor.lkjsbridg;

import app.callback.MessageCallback;

/**
 * 网页调用了没有注册的处理器时使用：回复 “DefaultHandler response data”。
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handle(String data, MessageCallback reply) {
        // reply is null when the page did not ask for an answer; then nothing is sent.
        if (reply != null) {
            reply.onMessage("DefaultHandler response data");
        }
    }
}
