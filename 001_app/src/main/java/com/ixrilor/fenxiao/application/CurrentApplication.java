/*
 * Application subclass that sets up process-wide services at start and holds static shared state:
 * thread pools, a main-thread Handler, the lazily built PrinterHelper and the current scanner
 * configuration. onCreate records the instance first, opens the default preferences, and then runs
 * init for time zone, crash handling, storage, push, RxJava error logging and speech. onTerminate
 * resets the database bootstrap and runs startServices, which clears the image cache, stops sync,
 * starts the GPS and application services and exits the UI.
 */
package com.ixrilor.fenxiao.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.iflytek.cloud.SpeechUtility;
import com.ixrilor.fenxiao.service.ApplicationService_;
import com.ixrilor.fenxiao.service.GpsService_;

import com.bumptech.glide.Glide;

import androidx.multidex.MultiDex;

import io.reactivex.plugins.RxJavaPlugins;

import app.db.DbBootstrap;
import app.main.client.settings.PrinterHelper;
import app.scanner.ScanDriver;
import app.scanner.ScannerBase;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.util2.CrashHandler;
import app.util2.StorageDir;
import app.util2.UiHelper;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CurrentApplication extends Application {

    /**
     * threadPool creates threads on demand and reuses idle ones; singleThreadExecutor runs its
     * tasks one at a time in submission order.
     */
    public static       ExecutorService threadPool           = Executors.newCachedThreadPool();
    public static       ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static       Handler         mainHandler;

    /** 其他代码用到的线程池名称，都是 threadPool */
    public static ExecutorService executor = threadPool, taskExecutor = threadPool, submitPool = threadPool,
            requestExecutor = threadPool, executorService = threadPool, backgroundExecutor = threadPool;

    /** 应用的默认设置（与 getAppComponent() 是同一个文件） */
    public SharedPreferences preferences;

    /**
     * Both accessors return the same PrinterHelper that getAppComponent holds.
     */
    public static PrinterHelper getPrefs() {
        return getAppComponent();
    }

    public static PrinterHelper getAppPrefs() {
        return getAppComponent();
    }

    public static ScannerBase config;

    /** 当前设备的扫码器（随 setConfig 设定） */
    public ScanDriver monitor;

    /**
     * A null value also clears monitor; otherwise monitor follows the scanDevice of the new
     * config.
     */
    public static void setConfig(ScannerBase value) {
        CurrentApplication.config = value;
        getInstance().monitor = value == null ? null : value.scanDevice;
    }

    public static void startServices()
    {
        // runs on its own thread, off the caller's thread
        Thread cacheSelectPath = new Thread(() -> Glide.get(CurrentApplication.getInstance()).clearDiskCache());

        cacheSelectPath.start();

        SyncManager.stop();

        GpsService_.intent(instance).start();

        // The serviceRunning flag is written false before ApplicationService_ is started.
        CurrentApplication.getAppComponent().edit().serviceRunning().put(false).apply();
        ApplicationService_.intent(instance).start();
        UiHelper.exitApp();
    }

    public static PrinterHelper getAppComponent() {
        // Built lazily from instance, which onCreate sets, so the first call must come after
        // onCreate; later calls reuse the same object.
        if (appComponent == null) {
            appComponent = new PrinterHelper(instance);
        }
        return appComponent;
    }

    public static PrinterHelper appComponent;

    public static volatile CurrentApplication instance = null;

    public static CurrentApplication getInstance() {
        if (instance == null) {
            synchronized (CurrentApplication.class) {
                if (instance == null) {
                    instance = new CurrentApplication();
                }
            }
        }
        return instance;
    }

    public void init() {
        // Sets the JVM default time zone to UTC+8 for the whole process, which affects every later
        // date formatting that uses the default.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08"));

        // init runs from onCreate on the main thread, so this Handler posts to the main looper.
        mainHandler = new Handler();

        CrashHandler handler = CrashHandler.getInstance();
        handler.init(this);

        StorageDir.getInstance().initStorageDir(this);

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        initRxJavaErrorHandler();

        SpeechUtility.createUtility(this, "appid=" + "YOUR_APP_ID");

    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any class in them is loaded.
        MultiDex.install(this);
    }

    public final void initRxJavaErrorHandler() {
        // Without a global handler, RxJava 2 passes undeliverable errors to the thread's
        // uncaught-exception handler; here they are only logged.
        RxJavaPlugins.setErrorHandler(throwable -> {
            SalesQueries.writeLog("RxJava2异常", throwable.getMessage());
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
       // Set before init, so any code reached from init that calls getInstance gets this object.
       instance = this;
        preferences = getSharedPreferences(PrinterHelper.PREFS_NAME, MODE_PRIVATE);
        init();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DbBootstrap.reset();
        startServices();
    }
}
