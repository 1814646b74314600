package app.scan;

/**
 * 扫码相关的回调类型。
 */
public final class ScanHelper {
    /**
     * Private constructor: this class only groups callback types and is never instantiated.
     */
    private ScanHelper() {
    }

    /** 扫码结果的接收者 */
    public interface ScanReadListener {
    }
}
