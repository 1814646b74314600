package com.ixrilor.lkjsbridg;

import app.callback.MessageCallback;

/**
 * 网页调用原生的处理器：处理 data，需要回复时用 reply 回给网页。
 */
public interface BridgeHandler {
    /**
     * reply is null when the page sent no callbackId, so handlers must check it before answering.
     */
    void handle(String data, MessageCallback reply);
}
