package app.customer.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.ui.dialog.ConfirmDialog;
import app.util2.UiHelper;

import java.util.List;

public class LauncherIconToggler implements ConfirmDialog.ConfirmListener {
    public final PrintSettingsFragment host;
    public LauncherIconToggler(PrintSettingsFragment host) {
        this.host = host;
    }


    @Override
    public void onConfirm(boolean enabled) {
        BaseFragment host;
        if (enabled) {
            UiHelper.showLoading(this.host.activity,"调整图标","正在调整请稍等...");
            AppConfig.setFastCloud(enabled);
            host = this.host;
            PackageManager pm = host.activity.getPackageManager();
            pm.setComponentEnabledSetting(host.activity.getComponentName(),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(host.activity, "com.ixrilor.fenxiao.lkkejiActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            for(ResolveInfo resolveInfo:resolveInfoList){
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if(activityInfo!=null){
                    ActivityManager activityManager = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.killBackgroundProcesses(activityInfo.packageName );
                }
            }
        }
    }
}
