package app.shared.core.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ixrilor.fenxiao.broadcast.AlarmUploadReceiver;

import app.location.LocationInfo;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;

/**
 * 轨迹服务：按固定间隔定位，每个定位结果保存为一条轨迹并上传（SalesQueries.saveGpsTrace）。
 * Android 8 起以前台服务运行；另设一个闹钟，到时由 AlarmUploadReceiver 重新拉起本服务。
 */
public class BaseService extends Service {
    /** 定位间隔 */
    public static final long LOCATION_INTERVAL = 60 * 1000L;
    /** 重新拉起服务的闹钟间隔 */
    public static final long ALARM_INTERVAL = 5 * 60 * 1000L;
    public static final int NOTIFICATION_ID = 1002;

    public AMapLocationClient locationClient;

    public final AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Only successful fixes (error code 0) are saved; null or failed results are dropped.
            if (location != null && location.getErrorCode() == 0) {
                SalesQueries.saveGpsTrace(new LocationInfo(location));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8 the service runs in the foreground with a notification so tracking keeps
        // running in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, UiHelper.CHANNEL_ID)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle("分销")
                    .setContentText("正在记录行程轨迹")
                    .build();
            UiHelper.getNotificationManager(this);
            startForeground(NOTIFICATION_ID, notification);
        }
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One fix every 60,000 ms.
        option.setInterval(LOCATION_INTERVAL);
        option.setNeedAddress(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
        // This is a one-shot alarm, set on every creation, so each restart by AlarmUploadReceiver
        // sets the next one.
        scheduleAlarm(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After killing the service, the system recreates it, and onCreate restarts location
        // updates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Updates stop before the client is released; null marks it released.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        // STOP_FOREGROUND_REMOVE needs API 24 and also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 设下一次重新拉起轨迹服务的闹钟 */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, AlarmUploadReceiver.class);
        // The same intent and request code 0 give the same PendingIntent, so rescheduling replaces
        // the pending alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed time counts from boot, including sleep, and wakes the device; at 1,000,000 ms it
        // fires near 1,300,000.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL, pending);
    }
}
