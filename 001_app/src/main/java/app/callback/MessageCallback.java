package app.callback;

/**
 * 收到一条文字消息（JS 桥的回复等）。
 */
public interface MessageCallback {
    /**
     * No format is fixed here, so receivers must handle any text, including empty.
     */
    void onMessage(String message);
}
