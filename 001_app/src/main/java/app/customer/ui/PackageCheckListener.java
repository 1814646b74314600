/*
 * Confirm-dialog callback for RedFlushFragment2 that dismisses and clears the owner's dialog, and
 * on confirmation launches the app whose package name is in a string resource.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;
import app.util2.AppUtils;

/**
 * 确认对话框回调: 关闭对话框, 确认时按包名启动应用
 */
public class PackageCheckListener implements ConfirmDialog.ConfirmListener {
    public final RedFlushFragment2 owner;

    public PackageCheckListener(RedFlushFragment2 fragment) {
        this.owner = fragment;
    }

    @Override
    public void onConfirm(boolean checked) {
        owner.dialog.dismiss();
        // The owner's reference is cleared whether or not the user confirmed.
        owner.dialog = null;
        if (checked) {
            String appId = owner.activity.getResources().getString(R.string.pzt_app_package_name);
            AppUtils.launchApp(appId);
        }
    }

}
