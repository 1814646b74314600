/*
 * Common contract for scan drivers. setListener installs the ScanCallback that receives each
 * decoded code, and start3 starts a scan.
 */
package app.scanner;

public interface ScanDriver {
    public interface ScanCallback {
        public void onScanned(String code);
    }

    void setListener(ScanCallback scanCallback);
    //启动扫码
    void start3();
    void stop();
    //开始接收扫码结果（由 setListener 交出）：驱动创建时已在接收，触发扫码的是 start3
    default void start() {
    }
}
