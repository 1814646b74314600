/*
 * Runs the startup sequence: it warns when no SD card is mounted, copies the bundled Config.xml
 * when needed, creates a shortcut on first run and deletes stale .patch and .apk files from
 * baseDir. It then initializes the database and shows the printer config screen when the private
 * config file is missing, or the login screen otherwise. A failure in the first stage shows a
 * message, calls exitApp and skips only the file cleanup.
 */
package app.customer.ui;

import app.db.DbBootstrap;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.util2.AppUtils;
import app.util2.FileUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import java.io.File;

public class SplashFragment extends BaseFragment {
    public ImageView ivSplash;


    /**
     * Returns a SplashFragment2 rather than this class.
     */
    public static SplashFragment2 newInstance() {
        return new SplashFragment2();
    }

    public void initApp() {
        boolean initialized = true;
        try {
            if (!FileUtils.isSdCardMounted()) {
                UiHelper.showToastById(R.string.not_exist_sd_card);
            }
            // Config.xml is copied from the assets when the path check passes or the file is under
            // 1000 bytes, after its parent directories are created.
            if (!FileUtils.isEmptyString(AppConfig.configPath)
                    || new File(AppConfig.configPath).length() < 1000) {
                new File(AppConfig.configPath)
                        .getParentFile()
                        .mkdirs();
                FileUtils.writeStreamToFile(getResources().getAssets()
                        .open("Config.xml"), AppConfig.configPath);
            }
            if (PrefsUtils.getBoolean2("is_first_run", true)) {
                // The first-run flag is cleared inside the same UI-thread task, only after
                // createShortcut has returned.
                activity.runOnUiThread(() -> {
                    AppUtils.createShortcut(getActivity(), null);
                    PrefsUtils.putBoolean2("is_first_run", false);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showMessage(getActivity(),
                    "系统初始化失败，请确认存储卡是否安装正确或已满。");
            UiHelper.exitApp();
            initialized = false;
        }

        if (initialized) {
            // Among .apk files only the current build's survives: with version code 42,
            // fenxiao42.apk is kept while fenxiao.apk, other .apk files and .patch files are
            // deleted.
            String apkName = "fenxiao" + AppUtils.getVersionCode() + ".apk";
            File basePath = new File(AppConfig.baseDir);
            if (basePath.exists() && !basePath.isFile()) {
                // listFiles can return null, in which case an empty array is looped over.
                for (File f : basePath.listFiles() != null ? basePath.listFiles() : new File[0]) {
                    if (f.isFile()
                            && (f.getName().endsWith(".patch")
                            || f.getName().toLowerCase().equals("fenxiao.apk")
                            || (f.getName().endsWith(".apk") && !f.getName().toLowerCase().equals(apkName)))) {
                        f.delete();
                    }
                }
            }
        }
        DbBootstrap.initialize(CurrentApplication.getInstance());
        BaseFragment fragment;
        if (!new File(AppConfig.privateConfigPath).exists()) {
            fragment = PrinterConfigFragment2.newInstance();
        } else {
            // Settings are read from XML only when the server address is empty.
            if (AppConfig.getServerAddress().equals("")) {
                AppConfig.loadSettingsFromXml();
            }
            fragment = LoginFragment.newInstance();
        }
        // A log is written when activity is null, and showFragment below is then skipped.
        if (activity == null) {
            SalesQueries.writeLog("parentFrm", "splashFragment.java：70，parentFrm is null");
            UiHelper.exitApp();
            return;
        }
        activity.showFragment(fragment, true);
    }


}
