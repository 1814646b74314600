package app.shared.core.util;

import app.sales.query.SalesQueries;

/**
 * 设备事件日志（飞行模式、通话等），记入系统日志并随日志上传。
 */
public final class EventLog {
    private EventLog() {
    }

    /**
     * Title and message are passed unchanged to SalesQueries.writeLog.
     */
    public static void write(String title, String message) {
        SalesQueries.writeLog(title, message);
    }
}
