package app.sales.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.ui.ProductExhibitionFragment;
import app.customer.ui.SalesDashboardFragment;
import app.customer.ui.UploadDataFragment;
import app.customer.ui.UploadErrorFragment;
import app.data.Row;
import app.sales.SalesSession;
import app.util2.DbUtils;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The attachment download after the sync, the product exhibition of the storage tab (产品展厅) and the manual upload list (数据上传). */
@RunWith(RobolectricTestRunner.class)
public class DataListJobsTest extends SalesSession {

    static final String BILL = "85000000-0000-0000-0000-000000000001", BILL_LINE = "85100000-0000-0000-0000-000000000001",
            PHOTO = "76000000-0000-0000-0000-000000000001";

    /**
     * One login. The attachments: after the login's sync, on Wi-Fi (the user's setting WJZDXZLX 0 = download
     * on Wi-Fi), the app starts the attachment download ("开始进行文件下载！"): the customer's door photo the server
     * holds comes down into the app's folder and its row is marked downloaded (SFXZ 1, FileAddress its folder).
     * The product exhibition: 产品展厅 (storage tab) lists the product categories (酒水, then its sub-category 饮料) and the products of
     * the chosen one; a product opens its page. The upload list: a bill kept on the device (an order/return-goods bill, not
     * uploaded) is counted in the upload list the cash report's 上传 button opens (订还货数据 1); when the server
     * refuses it, the automatic upload's notification opens the refused uploads (command 1), and 上传 lists the refusal under 订还货 and the bill stays counted; when it takes it, 上传 sends it and
     * 刷新 counts none left.
     */
    @Test
    public void attachmentsCatalogueAndUploadList() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET WJZDXZLX = '0' WHERE YHM = 'demo'");
        server.ServerRows.exec("INSERT INTO ATTACHMENT(ID, ParentId, ZBID, WJLX, AttachmentTypeId, FileName, FileAddress, WebUrl, FileExtension, FileSize, SFZF, SFSC, SFXZ)"
                + " VALUES (?, ?, ?, '75000000-0000-0000-0000-000000000001', '2501', 'door.jpg', '', '/Attachment/door.jpg', '.jpg', '6', '0', '0', '0')",
                PHOTO, ZERO, CUSTOMER);
        server.ServerRows.exec("MERGE INTO SRV_FILE(PATH, DATA) KEY(PATH) VALUES ('/Attachment/door.jpg', STRINGTOUTF8('门头照'))");
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.Shadows.shadowOf(network).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(wifi); // the device is on Wi-Fi
        login();

        // 14
        java.io.File photo = new java.io.File(SalesQueries.prependPath(localValue("SELECT WebUrl FROM ATTACHMENT WHERE ID = ?", PHOTO)));
        waitFor("the photo on the device", 60_000, () -> "1".equals(localValue("SELECT SFXZ FROM ATTACHMENT WHERE ID = ?", PHOTO)));
        assertTrue(photo.getPath(), photo.exists());
        assertEquals("门头照", new String(java.nio.file.Files.readAllBytes(photo.toPath()), java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(photo.getParent() + java.io.File.separator, localValue("SELECT FileAddress FROM ATTACHMENT WHERE ID = ?", PHOTO));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                org.robolectric.shadows.ShadowToast.showedToast("开始进行文件下载！文件下载页面可查看下载进度。"));
        // a second pass with nothing left ends without holding up the screen
        waitFor("the download's end", 30_000, () -> FileDownloader.fileList == null);
        long started = System.currentTimeMillis();
        FileDownloader.startDownload();
        waitFor("the second pass's end", 30_000, () -> FileDownloader.fileList == null);
        assertTrue(System.currentTimeMillis() - started < 3000);

        // 15
        SalesDashboardFragment dashboard = (SalesDashboardFragment) activity.currentFragment;
        dashboard.viewPager.setCurrentItem(1);
        pump(500);
        dashboard.viewPager.setCurrentItem(0);
        pump(1000);
        gridTile("产品展厅");
        waitFor("the exhibition", 30_000, () -> activity.currentFragment instanceof ProductExhibitionFragment);
        ProductExhibitionFragment shown = (ProductExhibitionFragment) activity.currentFragment;
        waitFor("the products", 30_000, () -> shown.secondAdapter.getCount() > 0);
        assertTrue(texts(), text("酒水") != null);
        assertTrue(texts(), text("饮料") != null);
        assertTrue(texts(), text("清泉柠檬茶500ml") != null); // the first product of 饮料
        shown.secondList.performItemClick(null, 0, 0);
        waitFor("the product page", 30_000, () -> activity.currentFragment instanceof app.customer.ui.ProductImageFragment2);
        back();
        back();

        // 13
        waitFor("the end of the automatic upload", 60_000, () -> !AppConfig.portFetched);
        // the server refuses the bill (it lacks both ways of storing it, api_XSDD_saveKHDH and the socket's 31101):
        // a timed upload leaves it pending, the user's ends with the refusal listed under 订还货
        java.util.List<java.util.Map<String, String>> ops = server.ServerRows.select(
                "SELECT OP, CODE, KIND, TABS, ARG FROM SRV_OP WHERE OP = 'api_xsdd_savekhdh' OR CODE = 31101");
        assertEquals(2, ops.size());
        server.ServerRows.exec("DELETE FROM SRV_OP WHERE OP = 'api_xsdd_savekhdh' OR CODE = 31101");
        DbUtils.executeWithArgs("INSERT INTO XS_HHDD(ID, GSID, SYBID, KHID, RQ, YWYID, SFSC, HCBZ, HCDID, ZJE, CZR, BZ, SKJE, SKFY, SKSKFS, YSK, mobileId, sfzf, SYJE, jskhid)"
                + " VALUES (?, ?, ?, ?, datetime('now'), ?, '0', '0', ?, '48.00', '张三', '补货', '0', '0', '0', '48.00', ?, '0', '48.00', ?)",
                new String[]{BILL, ZERO, ZERO, CUSTOMER, SALESMAN, ZERO, BILL, CUSTOMER});
        DbUtils.executeWithArgs("INSERT INTO XS_HHDDCB(ID, HHZBID, PPID, CPID, SL, JE, SFSC, GSID, BZ, sfzf, xslx, TZSL, TZJE, SYSL)"
                + " VALUES (?, ?, ?, ?, '2', '48.00', '0', ?, '', '0', '1201', '0', '0', '2')",
                new String[]{BILL_LINE, BILL, BRAND, WATER, ZERO});
        // the automatic upload (as after a receipt) is refused: its notification (command 1) opens the refused
        // uploads, which list it and mark it read; leaving them drops the read ones. Each refused pass adds its
        // row (a start() while a pass runs adds a pass), so every row is this refusal and only the tapped one is read.
        SyncManager.start();
        waitFor("the notification", 60_000, () -> !AppConfig.portFetched && notice() != null);
        android.content.Intent tap = org.robolectric.Shadows.shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals(1, tap.getIntExtra("command", -1));
        int tapped = tap.getIntExtra("id", -1);
        activity.onNewIntent(tap); // the user taps it; FrmMaster_ is running
        waitFor("the refused uploads", 30_000, () -> activity.currentFragment instanceof UploadErrorFragment
                && ((UploadErrorFragment) activity.currentFragment).listView.getCount() > 0);
        UploadErrorFragment errors = (UploadErrorFragment) activity.currentFragment;
        assertTrue(errors.emptyView.getText().toString(), errors.emptyView.getText().toString().contains("服务端没有此操作"));
        for (int i = 0; i < errors.listView.getCount(); i++) {
            Row row = (Row) errors.listView.getItemAtPosition(i);
            assertEquals("上传订还货", row.getString("type"));
            assertTrue(row.getString("message"), row.getString("message").contains("服务端没有此操作"));
            assertEquals(row.getInt("id") == tapped, row.getBoolean("isRead"));
        }
        back();
        for (Row row : app.util2.UiHelper.messages.rows) assertTrue(row.getInt("id") != tapped && !row.getBoolean("isRead"));
        waitFor("the dashboard", 30_000, () -> activity.currentFragment instanceof SalesDashboardFragment);
        openReport("现金日报");
        find(R.id.itUpload).performClick();
        waitFor("the upload list", 30_000, () -> activity.currentFragment instanceof UploadDataFragment);
        UploadDataFragment upload = (UploadDataFragment) activity.currentFragment;
        waitFor("the summary", 30_000, () -> upload.adapter.groupData != null);
        assertEquals("1", pending(upload, "订还货数据"));
        assertEquals("上传", ((android.widget.TextView) find(R.id.btnUpload)).getText().toString());
        find(R.id.btnUpload).performClick();
        waitFor("the refusal", 60_000, () -> refusals(upload) != null && refusals(upload).messageView != null);
        app.ui.dialog.ListDialogFragment refusals = refusals(upload);
        assertEquals(1, refusals.dataSet.getRowCount());
        assertEquals("订还货", refusals.dataSet.getRow(0).getString(0));
        assertTrue(refusals.messageView.getText().toString(), refusals.messageView.getText().toString().startsWith("服务端没有此操作"));
        assertTrue(serverBill().isEmpty());
        refusals.dismiss(); // a touch outside closes it
        pump(300);
        find(R.id.btnRefresh).performClick();
        pump(300);
        assertEquals("1", pending(upload, "订还货数据"));
        // the server takes it again: 上传 sends it
        for (java.util.Map<String, String> op : ops) {
            server.ServerRows.exec("INSERT INTO SRV_OP(OP, CODE, KIND, TABS, ARG) VALUES (?, NULLIF(?, ''), ?, ?, ?)", op.get("OP"), op.get("CODE"), op.get("KIND"), op.get("TABS"), op.get("ARG"));
        }
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        find(R.id.btnUpload).performClick();
        pump(300);
        waitFor("the bill on the server", 60_000, () -> !serverBill().isEmpty());
        assertEquals(0, new BigDecimal("48").compareTo(new BigDecimal(serverBill().get(0).get("ZJE"))));
        waitFor("the upload's end", 60_000, () -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts
                && "数据上传完成。".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        pump(500);
        find(R.id.btnRefresh).performClick();
        pump(300);
        waitFor("no bill left", 30_000, () -> "0".equals(pending(upload, "订还货数据")));
    }

    /** The notification the app posted with command 1 (a refused upload), or null. */
    static android.app.Notification notice() {
        for (android.app.Notification n : org.robolectric.Shadows.shadowOf((android.app.NotificationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.contentIntent != null && org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getIntExtra("command", -1) == 1) return n;
        }
        return null;
    }

    static java.util.List<java.util.Map<String, String>> serverBill() {
        try {
            return server.ServerRows.select("SELECT ZJE FROM XS_HHDD WHERE ID = ?", BILL);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The list of refusals the upload shows (UploadErrorDialog), or null. */
    static app.ui.dialog.ListDialogFragment refusals(UploadDataFragment upload) {
        return (app.ui.dialog.ListDialogFragment) upload.getFragmentManager().findFragmentByTag("UpLoadErroeDialog");
    }

    /** The count the upload list shows for a kind of data. */
    static String pending(UploadDataFragment upload, String kind) {
        if (upload.adapter.groupData == null) return null;
        for (Row row : upload.adapter.groupData.rows) {
            if (kind.equals(row.getString(0))) return row.getString(1);
        }
        return null;
    }

    static String localValue(String sql, String... args) {
        app.data.Table t = DbUtils.queryHelper(sql, args).getTable(0);
        return t.getRowCount() == 0 ? null : t.getRow(0).getString(0);
    }
}
