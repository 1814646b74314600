/*
 * Shows the app's version, update status and last data-update date, and counts records still
 * waiting to be uploaded, showing the counts in two badges. onPreLoad fills the version fields
 * when its views are bound and then calls loadCounts. loadCounts runs a series of queries, sums
 * their row counts into unsyncedCount and pendingCount, and posts the badge updates to the UI
 * thread. setUserVisibleHint switches between placeholder and content views once, on first
 * visibility. shareVia sends shareText either to SMS or to shareToApp, which picks an installed
 * target by package name or opens the system chooser.
 */
package app.customer.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.data.Table;
import app.dialog.BaseFragment;
import app.config.AppConfig;
import app.config.UserSession;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util2.AppUtils;
import app.util2.DbUtils;
import app.util2.UiHelper;

import java.util.List;

public class AboutFragment2 extends BaseFragment {
    public TextView dataCountText;
    public TextView updateStatusText;
    public TextView primaryText;
    public TextView titleText;
    public TextView secondaryText;
    public TextView actionButton;
    public TextView lastUpdateText;
    public TextView tertiaryText;
    public TextView secondBadge;
    public ImageView placeholderImage;
    public TextView versionText;
    public TextView footerText;
    public ProgressBar secondLoading;
    public TextView extraText;
    public TextView firstBadge;
    public TextView headerText;
    public TextView placeholderLabel;
    public ImageView contentImage;
    public ProgressBar loadingBar;
    /**
     * Message body used by every share path in shareVia and shareToApp.
     */
    public String shareText;
    public String versionName;
    public TextView contentText;
    public UpdateListener updateListener = null;
    /**
     * Both counters are rebuilt from zero on each loadCounts call. unsyncedCount feeds firstBadge
     * and pendingCount feeds secondBadge.
     */
    public int pendingCount = 0;
    public int unsyncedCount = 0;
    /**
     * Makes the view switch in setUserVisibleHint run only on the first visible call.
     */
    public boolean loadedFlag = false;

    @Override
    public void onPreLoad() {
        //刷新版本信息和数据更新时间，再统计未上传数量
        if (updateStatusText != null) {
            // The version and date block runs only when updateStatusText is bound, but loadCounts
            // below still runs either way.
            updateStatusText.setText(UiHelper.isLatestVersion(AppUtils.packageName) ? "已是最新版本" : "发现新版本");
            //获取当前应用版本号
            this.versionName = AppUtils.getVersionName();
            // Fallback when AppUtils gives no name: read versionName for this package from
            // PackageManager. If NameNotFoundException is thrown, the stack trace is printed and
            // versionName keeps its empty value.
            if (TextUtils.isEmpty(versionName)) {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                    versionName = packageInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            versionText.setText(versionName);
            // "1900-01-01" marks that data has never been updated, so a message is shown instead
            // of that date.
            lastUpdateText.setText(AppConfig.getLastUpdate().equals("1900-01-01") ? "还未更新过数据！" : AppConfig.getLastUpdate());
        }


        loadCounts();
    }

    //查询并更新当前Fragment页面上的数量提示图标的值
    public void loadCounts() {
        // Reset first so that repeated calls replace the count instead of adding to it.
        unsyncedCount = 0;
        //未上传图片
        Table fdstb = SalesQueries.loadUnsyncedAttachments();
        // The first badge counts only the rows from loadUnsyncedAttachments.
        unsyncedCount += fdstb.getRowCount();

        pendingCount = 0;
        Table vtb_hkda = SalesQueries.queryCheckoutRecords(UserSession.salesmanGuid);
        pendingCount += vtb_hkda.getRowCount();

        //订单
        Table vtb_dhdd = SalesQueries.getOrderSummary(UserSession.salesmanGuid);
        pendingCount += vtb_dhdd.getRowCount();

        //未上传订还货单
        Table vtb_dhdd_th = DbUtils.query("select B.KHMC, '订还货' CKLXMC, A.ZJE HJJE from xs_hhdd A left JOIN XS_KHDA B ON A.KHID = B.ID " +
                " where A.sfsc <> 1").getTable(0);
        // Return orders count while sfsc is anything but 1, unlike the SFSC = 0 tests elsewhere.
        // The left join to XS_KHDA only adds the customer name, so orders with no matching
        // customer are still counted.
        pendingCount += vtb_dhdd_th.getRowCount();

        //收款
        Table vtb_sk = SalesQueries.getReceivableSummaries();
        pendingCount += vtb_sk.getRowCount();

        //出库
        Table vtb4 = SalesQueries.getShipmentOrders(UserSession.salesmanGuid);
        pendingCount += vtb4.getRowCount();

        //未上传客户
        Table vtb5 = DbUtils.query("SELECT khmc, spkh as CKLXMC, '' HJJE FROM XS_KHDATemp WHERE SFSC = 0").getTable(0);
        // Customers in XS_KHDATemp with SFSC = 0 add to the pending total.
        pendingCount += vtb5.getRowCount();

        Table vtb6 = SalesQueries.getMoveSummary(UserSession.salesmanGuid);
        pendingCount += vtb6.getRowCount();

        Table vtb7 = SalesQueries.getStocktakeSummary(UserSession.salesmanGuid);
        pendingCount += vtb7.getRowCount();

        //未上传客户盘点
        Table vtb8 = SalesQueries.getKhpdSummary(UserSession.salesmanGuid);
        pendingCount += vtb8.getRowCount();


        //未上传巡访
        Table vtb9 = SalesQueries.getSalesmanRecords(UserSession.salesmanGuid);
        pendingCount += vtb9.getRowCount();

        //未上传巡访订单
        Table vtb10 = SalesQueries.getSalesmanOrders(UserSession.salesmanGuid);
        pendingCount += vtb10.getRowCount();

        //未上传位置
        Table vtb11 = SalesQueries.getPendingUploadPositions();
        pendingCount += vtb11.getRowCount();


        //未上传错误数据
        Table vtb12 = SalesQueries.queryPendingSysLogs(0);
        pendingCount += vtb12.getRowCount();

        //未上传GPS
        Table vtb13 = SalesQueries.getUnuploadedGps(UserSession.salesmanGuid, 0);
        pendingCount += vtb13.getRowCount();

        // 未上传附件
        Table vtb14 = DbUtils.query("SELECT * FROM Attachment WHERE SFSC = 0 ").getTable(0);
        // Attachment rows with SFSC = 0 go into pendingCount, separate from the attachments
        // counted in unsyncedCount.
        pendingCount += vtb14.getRowCount();

        // View changes are posted through runOnUiThread. This runs them at once on the UI thread,
        // or queues them there otherwise.
        activity.runOnUiThread(() -> {
            firstBadge.setText(String.valueOf(unsyncedCount));
            // The badge is hidden while loadingBar is visible. The branches below may still hide
            // it for a zero count.
            firstBadge.setVisibility(loadingBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            firstBadge.setTextColor(ContextCompat.getColor(activity, R.color.white));
            // Badge style by count: 12 gets the wide more_num_bg, 3 gets one_num_bg, and 0 hides
            // the badge.
            if (unsyncedCount > 9)
                firstBadge.setBackgroundResource(R.drawable.more_num_bg);
            else if (unsyncedCount > 0) {
                firstBadge.setBackgroundResource(R.drawable.one_num_bg);
            } else {
                firstBadge.setVisibility(View.GONE);//数量为0不显示
            }

            secondBadge.setText(String.valueOf(pendingCount));
            // secondLoading is hidden first, so the visibility check that follows always shows the
            // badge, unless the zero branch hides it.
            secondLoading.setVisibility(View.GONE);
            secondBadge.setVisibility(secondLoading.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            secondBadge.setTextColor(ContextCompat.getColor(activity, R.color.white));
            if (pendingCount > 9)
                secondBadge.setBackgroundResource(R.drawable.more_num_bg);
            else if (pendingCount > 0) {
                secondBadge.setBackgroundResource(R.drawable.one_num_bg);
            } else
                secondBadge.setVisibility(View.GONE);//数量为0不显示

        });
    }

    /**
     * Sends shareText as a text/plain ACTION_SEND. It then either opens the chooser or targets the
     * first resolved activity whose package matches appName. If nothing matches, it shows a toast
     * instead.
     */
    public final void shareToApp(String appName) {
        //更多：直接发送文本作为分享内容
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // An empty name, as case 4 of shareVia passes, skips matching and lets the user pick from
        // the system chooser.
        if (appName.isEmpty()) {
            startActivity(Intent.createChooser(shareIntent, "分享应用"));
            return;
        }

        // 查找指定分享应用的信息
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // 获取应用的包名

                String packageName = info.activityInfo.packageName;
                // A substring test against the lowercased package name, so appName must be
                // lowercase to match. The loop returns on the first match in the list order.
                if (packageName.toLowerCase().contains(appName)) {
                    // 找到后，使用该应用进行分享
                    shareIntent.setPackage(packageName);
                    startActivity(shareIntent);
                    return;
                }
            }
        }

        // 如果没有找到指定分享应用，提示用户
        getActivity();
        // Reached when the query found no handlers or none matched appName.
        UiHelper.showToast("未找到分享指定的应用，请先安装该应用！");
    }

    /**
     * On the first visible call, a pendingData of 1 shows the content image and text. Any other
     * value, including null, shows the placeholders.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //首次可见时，按模版类型切换显示的视图
        if (isVisibleToUser && !loadedFlag) {
            // The flag is set before the null check, so the switch is not retried if
            // placeholderImage is still unbound.
            loadedFlag = true;
            if (placeholderImage == null)
                return;
            if (pendingData != null && (int) pendingData == 1) {
                placeholderImage.setVisibility(View.GONE);
                placeholderLabel.setVisibility(View.GONE);
                contentImage.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.VISIBLE);
            } else {
                //其他模版显示占位视图
                placeholderImage.setVisibility(View.VISIBLE);
                placeholderLabel.setVisibility(View.VISIBLE);
                contentImage.setVisibility(View.GONE);
                contentText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 按分享方式分享文本
     *
     * @param appId 1 短信，2 QQ，3 微信，4 系统分享选择
     */
    public void shareVia(int appId) {
        // Case 1 opens an smsto: VIEW intent with sms_body, started for result with request code
        // 1002. Cases 2 and 3 pass package names to match, and case 4 passes an empty name for the
        // chooser. Other values do nothing.
        switch (appId) {
            case 1:
                Uri smsToUri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
                intent.putExtra("sms_body", shareText);
                intent.setType("vnd.android-dir/mms-sms");
                getActivity().startActivityForResult(intent, 1002);
                break;
            case 2:
                shareToApp("com.tencent.mobileqq");
                break;
            case 3:
                shareToApp("com.tencent.mm");
                break;
            case 4:
                shareToApp("");
                break;
        }
    }

    /**
     * Builds the fragment and hands it the host activity through its activity field.
     */
    public static SettingsFragment newInstance(MainActivity activity) {
        SettingsFragment dialog = new SettingsFragment();
        dialog.activity = activity;
        return dialog;
    }

    public void notImplemented() {
        throw null;
    }

    public interface UpdateListener {
        void onUpdate();
    }

}
