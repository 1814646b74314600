package app.scanner;

public interface ScanDriver {
    public interface ScanCallback {
        public void onScanned(String code);
    }

    void setListener(ScanCallback scanCallback);
    //启动扫码
    void start3();
    void stop();
}
