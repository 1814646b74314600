/*
 * Returns the app to its initial state and decides whether that reset is needed.
 * needsInitialization looks up a permission row for the current user and a fixed id. clearAllData
 * wipes the database, the config table, the saved password, the stamp and config files, all
 * preferences and the attachment folder. It then closes any progress dialog and exits the app on
 * the UI thread. showInitDialog creates and shows the progress dialog that clearAllData later
 * dismisses.
 */
package app.customer.ui;

import android.widget.TextView;

import app.config.AppConfig;
import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.dialog.ProgressDialog2;
import app.util2.DbUtils;
import app.util2.FileUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ResetFragment extends BaseFragment {

    public ProgressDialog2 progressDialog;
    public TextView messageView;

    @Override
    public void reloadData() {
        activity.popFragment(false, null, true);
    }


    public static boolean needsInitialization() {
        Row fields = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("6128DB65-C527-4131-8BD9-82C7F2F460F8"));
        // A missing permission row counts the same as Field1 being true, so both return true.
        return fields == null || fields.getBoolean("Field1");
    }

    /**
     * 回到基状态
     */
    public void clearAllData() {

        SalesQueries.resetDatabase();
        //清空配置表
        DbUtils.executeSql("delete from sysConfig");
        //清空密码
        PrefsUtils.putString2("remember_password", "");
        //清空印章
        FileUtils.deleteFile(AppConfig.privateConfigPath);
        FileUtils.deleteFile(AppConfig.stampImagePath);
        FileUtils.deleteFile(AppConfig.ptStampImagePath);
        // 清空配置文件
        PrefsUtils.getPrefs().edit().clear().commit();
        // 清空附件
        try {
            // A failure deleting the attachment folder only produces a toast; the dialog is still
            // dismissed and the app still exits.
            FileUtils.deleteDirectory(new File(AppConfig.getLocalRootPath() + "Attachment/"));
        } catch (Exception e) {
            UiHelper.showToast(e.getMessage());

        }
        activity.runOnUiThread(()-> {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // The exit runs last, after every store above has been cleared.
            UiHelper.exitApp();
        });


    }

    /**
     * 显示正在初始化数据对话框
     */
    public final void showInitDialog() {
        progressDialog = new ProgressDialog2(activity);
        progressDialog.title = "初始化";
        // The text view is updated only when the dialog is already showing; otherwise the title
        // and message fields are used when show() is called.
        if (progressDialog.isShowing()) {
            progressDialog.textView.setText("初始化");
        }
        progressDialog.message = "正在初始化.........";
        if (progressDialog.isShowing()) {
            progressDialog.textView.setText("正在初始化.........");
        }
        progressDialog.show();
    }
}
