package app.shared.log;

/**
 * 调试日志开关：为 true 时各驱动把调试信息写入 logcat。
 */
public final class Logger {
    /**
     * This is a plain static field and off by default; it has no synchronization.
     */
    public static boolean enabled = false;

    private Logger() {
    }
}
