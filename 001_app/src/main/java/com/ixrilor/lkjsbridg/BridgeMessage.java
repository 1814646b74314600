package com.ixrilor.lkjsbridg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生与网页之间的一条桥消息：调用网页处理器（handlerName、data、callbackId），
 * 或回复对方的调用（responseId、responseData）。
 */
public class BridgeMessage {
    public String callbackId;
    public String responseId;
    public String responseData;
    public String data;
    public String handlerName;

    /**
     * JSONObject.put with a null value leaves the key out, so fields that were not set are absent
     * from the text.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("callbackId", callbackId);
            json.put("responseId", responseId);
            json.put("responseData", responseData);
            json.put("data", data);
            json.put("handlerName", handlerName);
        } catch (JSONException e) {
            // put fails only for a null key or a non-finite number. Neither can happen with these
            // constant keys and string values, so a failure is treated as a programming error.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static BridgeMessage fromJson(String text) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject json = new JSONObject(text);
        BridgeMessage message = new BridgeMessage();
        // A missing key gives null rather than "". handleMessage relies on this to tell a reply
        // (responseId set) from a call.
        message.callbackId = json.optString("callbackId", null);
        message.responseId = json.optString("responseId", null);
        message.responseData = json.optString("responseData", null);
        message.data = json.optString("data", null);
        message.handlerName = json.optString("handlerName", null);
        return message;
    }
}
