/*
 * Runs the intro image pager and the app's first setup on each "next" press. Without write-storage
 * permission, a press only requests it. With permission, it initializes the database, copies the
 * bundled Config.xml when needed, marks the first run once, and deletes stale apk and patch files.
 * On the last page it then opens login if a private config file of at least 100 bytes exists, or
 * printer setup otherwise. PageChangeListener keeps currentPage in step with the pager.
 */
package app.customer.ui;

import app.db.DbBootstrap;
import androidx.core.app.ActivityCompat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.viewpagerindicator.CirclePageIndicator;

import androidx.core.content.ContextCompat;

import app.adapter.ItemPagerAdapter;
import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.FileUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import java.io.File;
import java.io.InputStream;

public class SplashFragment3 extends BaseFragment {
    public CirclePageIndicator pageIndicator;
    public ViewPager viewPager;
    public int currentPage = 0;
    public ItemPagerAdapter pageAdapter;

    public TypedArray pageImages;

    public View.OnClickListener nextButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            int permission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // This click stops after the request. The setup below runs only on a click made
                // once permission is granted.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10006);
            } else {
                CurrentApplication app = CurrentApplication.getInstance();
                DbBootstrap.initialize(app);

                try {
                    // A missing card only shows a toast, and setup carries on.
                    if (!FileUtils.isSdCardMounted()) {
                        UiHelper.showToastById(R.string.not_exist_sd_card);
                    }

                    String configPath = AppConfig.configPath;
                    // The asset is copied when the path is non-empty or the existing file is under
                    // 1000 bytes. The parent folders are created first so the write can open the
                    // file.
                    if (!FileUtils.isEmptyString(configPath) || new File(configPath).length() < 1000) {

                        File configFile = new File(configPath);
                        configFile.getParentFile().mkdirs();

                        InputStream inputStream = getResources().getAssets().open("Config.xml");
                        FileUtils.writeStreamToFile(inputStream, configPath);
                    }

                    // A missing preference counts as a first run. finishFirstRun stores false, so
                    // the shortcut is created once.
                    boolean isFirstRun = PrefsUtils.getBoolean2("is_first_run", true);
                    if (isFirstRun) {
                        activity.runOnUiThread(() -> finishFirstRun());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // Any setup exception shows a storage message and exits the app.
                    UiHelper.showMessage(getActivity(), "系统初始化失败，请确认存储卡是否安装正确或已满。");
                    UiHelper.exitApp();
                }
                // 清除旧的apk和补丁包的
                cleanOldApks();

                // Navigation happens only on the last image; with 3 images that is currentPage 2.
                // Earlier presses just repeat the setup steps.
                if (currentPage == pageImages.length() - 1) {

                    File mPrivateCacheFile = new File(AppConfig.privateConfigPath);
                    boolean has_private_config = mPrivateCacheFile.exists() && mPrivateCacheFile.length() >= 100;
                    BaseFragment baseFragment;
                    if (has_private_config) {
                        baseFragment = LoginFragment.newInstance();
                    } else {
                        baseFragment = PrinterConfigFragment2.newInstance();
                    }
                    activity.showFragment(baseFragment, true);
                }
            }
        }
    };

    /**
     * 清除当前文件夹的下旧的apk和补丁包的包
     */
    public void cleanOldApks() {
        String curApkName = ValueHelper.newBuilder("fenxiao").append(AppUtils.getVersionCode()).append(".apk").toString();
        File curApk = new File(AppConfig.baseDir);
        // Only regular files directly inside an existing baseDir directory are examined, and
        // subfolders are left alone.
        if (curApk.exists() && !curApk.isFile()) {
            File[] files = curApk.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isFile()) {
                    // Every .patch file and the unversioned apk name are deleted. Any other .apk
                    // whose lowercased name differs from curApkName is deleted too, so with
                    // version code 57 only the name ending in 57.apk is kept.
                    if (f.getName().endsWith(".patch")) {
                        f.delete();
                    } else if (f.getName().toLowerCase().equals("fenxiao.apk")) {
                        f.delete();
                    } else if (f.getName().endsWith(".apk")) {
                        if (!f.getName().toLowerCase().equals(curApkName)) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    public void finishFirstRun() {
        AppUtils.createShortcut(getActivity(), null);

        PrefsUtils.putBoolean2("is_first_run", false);
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    public static GuideFragment newInstance() {
        return new GuideFragment();
    }

    @Override
    public void reloadData() {
        // A back press uses UiHelper.exitOnDoubleBack instead of reloading.
        UiHelper.exitOnDoubleBack();
    }
}
