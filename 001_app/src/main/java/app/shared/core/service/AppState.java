package app.shared.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sales.query.SyncManager;

/**
 * 应用常驻服务：启动后在后台开始自动上传待上传的单据、照片、轨迹和日志。
 */
public class AppState extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, so SyncManager.start() may be called repeatedly.
        doBackgroundWork();
        // After killing the service, the system recreates it and calls this again, possibly with a
        // null intent.
        return START_STICKY;
    }

    /** 后台工作：开始自动上传 */
    public void doBackgroundWork() {
        SyncManager.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
