package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.ui.AgreementCreateFragment;
import app.customer.ui.AgreementDepositFragment;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.AgreementQueryFragment;
import app.customer.ui.CameraFragment3;
import app.customer.ui.CustomerInfoFragment;
import app.customer.ui.PromotionCheckFragment;
import app.ui.list.AgreementPhotoView;
import app.data.Row;
import app.data.Table;
import app.util2.DbUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * In a store visit: the 协议 tab lists the customer's display agreements; 新增协议 opens a new agreement
 * for the visited customer, which is not saved without its name and can be filled by copying one (复制); a new
 * agreement with its photo and return plan is saved after its deposit is taken; an agreement is checked with a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementCreateTest extends VisitSession {

    @Test
    public void agreementTabThenNewAgreementNeedsAName() throws Exception {
        AgreementJobsTest.agreement(AgreementJobsTest.TODAYS, "冰柜陈列协议", server.Ops.now());
        agreementTab();
        waitFor("the customer's agreements", 30_000, () -> text("冰柜陈列协议") != null);

        server.ServerRows.exec("UPDATE SRV_OP SET OP = 'off' WHERE OP = 'get_bill_number'"); // no number from the server yet
        find(R.id.add_agreement_btn).performClick(); // 新增协议
        waitFor("the new agreement", 30_000, () -> activity.currentFragment instanceof AgreementCreateFragment);
        AgreementCreateFragment agreement = (AgreementCreateFragment) activity.currentFragment;
        assertEquals(CUSTOMER, agreement.customer.id.toString());
        pump(500);
        // 取数 (shown while there is no number): the number comes after the tap, which does not wait for the server
        server.ServerRows.exec("UPDATE SRV_OP SET OP = 'get_bill_number' WHERE OP = 'off'");
        TextView number = (TextView) find(R.id.item_info_number_text);
        find(R.id.item_info_get_number_btn).performClick();
        assertEquals("", number.getText().toString());
        waitFor("the number", 30_000, () -> !number.getText().toString().isEmpty());

        find(R.id.agreementOperation_submit_btn).performClick();
        pump(500);
        waitFor("the save question", 30_000, () -> text("您确定要保存协议么？") != null);
        TextView save = null;
        for (android.view.View v : shown()) {
            if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals("确定")) save = (TextView) v;
        }
        assertNotNull(texts(), save);
        String[] seen = new String[1];
        answerMessage("请输入协议名称", seen); // the refusal is a message that waits for its 确定
        save.performClick();
        pump(1000);
        assertEquals("请输入协议名称", seen[0]);
        assertTrue(activity.currentFragment instanceof AgreementCreateFragment); // nothing saved, still editing
        assertEquals(0, AgreementJobsTest.rows("SELECT * FROM XY_CLXY WHERE KHID = ? AND ID <> ?", CUSTOMER, AgreementJobsTest.TODAYS).size());

        // 复制: the salesman picks an agreement to copy; the copy is a new agreement of this customer, saved
        find(R.id.agreementOperation_copy).performClick();
        waitFor("the agreements to copy", 30_000, () -> activity.currentFragment instanceof AgreementQueryFragment && text("冰柜陈列协议") != null);
        assertNotNull(texts(), text("选择协议"));
        AgreementJobsTest.tapText("冰柜陈列协议");
        waitFor("the copy", 30_000, () -> activity.currentFragment instanceof AgreementCreateFragment && activity.currentFragment != agreement
                && find(R.id.item_info_name_text) != null);
        AgreementCreateFragment copy = (AgreementCreateFragment) activity.currentFragment;
        assertEquals("冰柜陈列协议", ((TextView) find(R.id.item_info_name_text)).getText().toString());
        String id = copy.agreementModel.row.getString(copy.agreementModel.row.table.getFieldIndex("ID"));
        save();
        waitFor("the copy on the server", 60_000, () -> !AgreementJobsTest.rows("SELECT * FROM XY_CLXY WHERE ID = ?", id).isEmpty());
        Map<String, String> stored = AgreementJobsTest.rows("SELECT * FROM XY_CLXY WHERE ID = ?", id).get(0);
        assertEquals(CUSTOMER, stored.get("KHID"));
        assertEquals("冰柜陈列协议", stored.get("XYMC"));
        assertTrue(stored.get("XYBH"), !stored.get("XYBH").equals(AgreementJobsTest.rows("SELECT XYBH FROM XY_CLXY WHERE ID = ?", AgreementJobsTest.TODAYS).get(0).get("XYBH")));
        waitFor("the visit again", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
    }



    static final String CHECKED = "74000000-0000-0000-0000-000000000003", LAST_CHECK = "77000000-0000-0000-0000-000000000001";

    /**
     * The agreement check: an approved display agreement that needs checking shows its photos and its last
     * check (list_xyjc_*); the salesman takes a photo with the app's camera, marks the display abnormal with a
     * remark and saves: the server stores the check (save_xyjc) and its photo (ATTACHMENT), and so does the app.
     */
    @Test
    public void agreementCheckWithAPhotoIsStoredAndUploaded() throws Exception {
        AgreementJobsTest.agreement(CHECKED, "冰柜陈列协议", server.Ops.now());
        server.ServerRows.exec("UPDATE XY_CLXY SET SFXYJC = '1' WHERE ID = ?", CHECKED); // to be checked
        server.ServerRows.exec("INSERT INTO ATTACHMENT(ID, ZBID, AttachmentTypeId, FileName, FileAddress, WebUrl, FileExtension, FileSize, SFZF, SFSC)"
                + " VALUES ('76000000-0000-0000-0000-000000000002', ?, '2511', 'display.jpg', '/Attachment/', '/Attachment/display.jpg', '.jpg', '0', '0', '1')", CHECKED);
        server.ServerRows.exec("INSERT INTO XY_XYJC(ID, XYID, YWYKQCBID, KHID, SFYC, YHBZ, JCRQ, CZR, CZRID, MOBILEID, SFSC) VALUES (?, ?, ?, ?, '0', '冰柜摆放整齐', '2026-01-05 10:00:00', '张三', ?, '', '1')",
                LAST_CHECK, CHECKED, AgreementJobsTest.ZERO_ID, CUSTOMER, SALESMAN);
        server.ServerRows.exec("INSERT INTO ATTACHMENT(ID, ZBID, AttachmentTypeId, FileName, FileAddress, WebUrl, FileExtension, FileSize, SFZF, SFSC)"
                + " VALUES ('76000000-0000-0000-0000-000000000003', ?, '2514', 'check.jpg', '/Attachment/', '/Attachment/check.jpg', '.jpg', '0', '0', '1')", LAST_CHECK);
        cameraOnWifi();
        agreementTab();
        waitFor("the agreement", 30_000, () -> text("冰柜陈列协议") != null && text("需检查") != null);
        AgreementJobsTest.tapText("冰柜陈列协议");
        waitFor("the check", 30_000, () -> activity.currentFragment instanceof PromotionCheckFragment && find(R.id.btn_xyjc_save) != null);
        PromotionCheckFragment check = (PromotionCheckFragment) activity.currentFragment;
        // the agreement's photos and its last check with its photos, from the server
        waitFor("the last check", 30_000, () -> text("(检查人：张三)") != null && check.groupData.data != null && check.groupData.data.getRowCount() == 1);
        assertNotNull(texts(), text("备注：冰柜摆放整齐"));
        assertNotNull(texts(), text("检查正常"));
        waitFor("the agreement's photo", 30_000, () -> check.imageData.data != null && check.imageData.data.getRowCount() == 1);

        // the first tile takes a photo with the camera
        check.recordRecycler.scrollToPosition(0);
        pump(300);
        RecyclerView.ViewHolder tile = check.recordRecycler.findViewHolderForAdapterPosition(0);
        assertTrue(tile != null && tile.itemView.hasOnClickListeners());
        tile.itemView.performClick();
        takePhoto(2514);
        waitFor("the check again", 30_000, () -> activity.currentFragment == check && check.dataTable.getRowCount() == 2 && find(R.id.item_promotion_jcRemark_text) != null);

        ((TextView) find(R.id.item_promotion_jcRemark_text)).setText("冰柜缺货");
        find(R.id.item_promotion_checkBox).performClick(); // 异常
        find(R.id.btn_xyjc_save).performClick();
        String checkId = check.saveRecord.creditId.toString();
        waitFor("the check on the server", 60_000, () -> !AgreementJobsTest.rows("SELECT * FROM XY_XYJC WHERE ID = ?", checkId).isEmpty());
        Map<String, String> stored = AgreementJobsTest.rows("SELECT * FROM XY_XYJC WHERE ID = ?", checkId).get(0);
        assertEquals(CHECKED, stored.get("XYID"));
        assertEquals(CUSTOMER, stored.get("KHID"));
        assertEquals("1", stored.get("SFYC"));
        assertEquals("冰柜缺货", stored.get("YHBZ"));
        assertEquals(AppConfig.uuidSession.toString(), stored.get("YWYKQCBID")); // this visit
        waitFor("the check saved", 30_000, () -> !(activity.currentFragment instanceof PromotionCheckFragment));
        assertEquals("协议检查，保存成功。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DbUtils.queryInt("select count(*) from XY_XYJC where ID = ? and XYID = ? and SFSC = 1", checkId, CHECKED));
        uploaded(checkId, "2514");
    }

    static final String PLAN_SUBJECT = "63000000-0000-0000-0000-000000000011", DEPOSIT_SUBJECT = "63000000-0000-0000-0000-000000000012";

    /**
     * A new agreement with its name, its number from the server, its dates, a deposit and a return plan
     * of three monthly amounts (brand, expense subject, months, amount) is saved; its deposit is taken on the
     * deposit screen, and the server stores the agreement, its plan rows and the deposit's split.
     */
    @Test
    public void newAgreementWithPlanThenDepositIsSaved() throws Exception {
        // the back office: an expense subject for display fees
        server.ServerRows.exec("INSERT INTO CW_KM(ID, KMBM, KMMC, SFZF) VALUES (?, '0503', '陈列费用', '0'), (?, '0205', '客户押金', '0')", PLAN_SUBJECT, DEPOSIT_SUBJECT);
        cameraOnWifi();
        AgreementCreateFragment agreement = newAgreement();
        Row row = agreement.agreementModel.row;
        waitFor("the agreement form", 30_000, () -> find(R.id.item_info_name_text) != null);
        String number = row.getString(row.table.getFieldIndex("XYBH"));
        assertTrue(number, number.length() > 0); // the server's next number
        assertEquals(number, ((TextView) find(R.id.item_info_number_text)).getText().toString());

        ((TextView) find(R.id.item_info_name_text)).setText("冷柜陈列协议");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 2);
        end.set(Calendar.DAY_OF_MONTH, 1);
        find(R.id.item_info_end_text).performClick(); // the calendar
        pump(500);
        app.ui.dialog.CalendarPickerDialog calendar = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.dialog.CalendarPickerDialog) calendar = (app.ui.dialog.CalendarPickerDialog) f;
        }
        assertNotNull(calendar);
        calendar.onDateSelected(null, end.getTime());
        pump(300);
        ((TextView) find(R.id.item_info_cash_text)).setText("200"); // the customer's deposit
        // the agreement's paper in a photo (the photo block's first tile opens the camera)
        agreement.recycler.scrollToPosition(2);
        pump(500);
        AgreementPhotoView photos = null;
        for (android.view.View v : shown()) if (v instanceof AgreementPhotoView) photos = (AgreementPhotoView) v;
        assertNotNull(photos);
        RecyclerView.ViewHolder tile = photos.photoList.findViewHolderForAdapterPosition(0);
        assertTrue(tile != null && tile.itemView.hasOnClickListeners());
        tile.itemView.performClick();
        takePhoto(2511);
        waitFor("the agreement again", 30_000, () -> activity.currentFragment == agreement && agreement.agreementModel.attachments.getRowCount() == 2);

        // the return plan (the user scrolls down to it): brand, expense subject, months, amount
        agreement.recycler.scrollToPosition(3);
        pump(500);
        waitFor("the return plan", 30_000, () -> find(R.id.item_planTotal_selectPp) != null);
        find(R.id.item_planTotal_selectPp).performClick();
        pump(300);
        pickRow("清泉");
        find(R.id.item_planTotal_selectKm).performClick();
        pump(300);
        pickRow("陈列费用");
        find(R.id.item_planTotal_date_layout).performClick();
        pump(300);
        app.ui.dialog.DatePickerRangeDialog months = (app.ui.dialog.DatePickerRangeDialog) ShadowDialog.getLatestDialog();
        months.endPicker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), 1);
        months.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("three months", 30_000, () -> agreement.agreementModel.sections.getTableCount() == 4);
        pump(500);
        android.widget.EditText amount = (android.widget.EditText) find(R.id.item_planTotal_xj_text);
        amount.requestFocus();
        amount.setText("300");
        waitFor("the amount over the months", 30_000, () -> {
            Row first = agreement.agreementModel.sections.getTable(1).getRow(0);
            return first.getDecimal(first.table.getFieldIndex("Amount"), -1).compareTo(new java.math.BigDecimal(100)) == 0;
        });

        // 保存 -> 确定: a deposit needs the company's deposit subject, which the back office sets now; 下载 loads it
        save();
        waitFor("the deposit subject refusal", 30_000, () -> text("后台没有指定押金的默认科目") != null);
        server.ServerRows.exec("UPDATE XS_GSDA SET company_config = ?", "{\"ywyqdfw\":{\"fw\":\"500\",\"qtsfsx\":\"0\"},\"subject_set\":{\"deposit\":\"" + DEPOSIT_SUBJECT + "\"}}");
        pressButton("下载");
        waitFor("the company's settings", 30_000, () -> "加载完毕，请重新提交。".equals(ShadowToast.getTextOfLatestToast()));
        pump(1000);
        assertTrue("the loading dialog closes", app.util2.UiHelper.progressDialog == null || !app.util2.UiHelper.progressDialog.isShowing());
        // 保存 -> 确定 again: the deposit is taken first
        save();
        waitFor("the deposit", 30_000, () -> activity.currentFragment instanceof AgreementDepositFragment && find(R.id.agreementDeposit_submit_btn) != null);
        assertEquals("200.00", ((TextView) find(R.id.agreementDeposit_price)).getText().toString());
        android.widget.EditText card = (android.widget.EditText) find(R.id.agreementDeposit_card_text);
        card.requestFocus();
        card.setText("50"); // 50 by card, the rest in cash
        pump(300);
        assertEquals("150", ((TextView) find(R.id.agreementDeposit_cash_text)).getText().toString());
        find(R.id.agreementDeposit_submit_btn).performClick();
        String id = row.getString(row.table.getFieldIndex("ID"));
        waitFor("the agreement on the server", 60_000, () -> !AgreementJobsTest.rows("SELECT * FROM XY_CLXY WHERE ID = ?", id).isEmpty());
        waitFor("the editor closed", 30_000, () -> !(activity.currentFragment instanceof AgreementEditFragment) && !(activity.currentFragment instanceof AgreementDepositFragment));
        waitFor("the new agreement in the visit's list", 30_000, () -> text("冷柜陈列协议") != null);
        Map<String, String> stored = AgreementJobsTest.rows("SELECT * FROM XY_CLXY WHERE ID = ?", id).get(0);
        assertEquals("冷柜陈列协议", stored.get("XYMC"));
        assertEquals(number, stored.get("XYBH"));
        assertEquals("张三", stored.get("XYQDR")); // the salesman signs
        assertEquals(CUSTOMER, stored.get("KHID"));
        assertAmount(300, stored.get("XYJE"));
        assertAmount(200, stored.get("KHYJ")); // the deposit: 50 by card, 150 in cash
        assertAmount(50, stored.get("SKJE"));
        assertAmount(150, stored.get("XJJE"));
        assertEquals("3", stored.get("FHCS"));
        assertTrue(stored.get("XYJSSJ"), stored.get("XYJSSJ").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(end.getTime())));
        // and here: the agreement, its plan and its deposit
        assertEquals(1, DbUtils.queryInt("select count(*) from XY_CLXY where ID = ? and XYMC = ?", id, "冷柜陈列协议"));
        assertEquals(3, DbUtils.queryInt("select count(*) from XY_FHJH where XYID = ?", id));
        assertEquals(1, DbUtils.queryInt("select count(*) from XY_CLXY_CW where XYID = ? and YJJE = 200 and SKJE = 50 and XJJE = 150", id));
        uploaded(id, "2511"); // the agreement's photo
        List<Map<String, String>> plan = AgreementJobsTest.rows("SELECT * FROM XY_FHJH WHERE XYID = ? ORDER BY YEAR, MONTH", id);
        assertEquals(3, plan.size());
        for (Map<String, String> p : plan) {
            assertAmount(100, p.get("JE"));
            assertEquals("1", p.get("LX"));
            assertEquals("22000000-0000-0000-0000-000000000001", p.get("PPID"));
            assertEquals(PLAN_SUBJECT, p.get("KMID"));
        }
    }

    /** 保存, then 确定 to its question. */
    void save() throws Exception {
        find(R.id.agreementOperation_submit_btn).performClick();
        pump(500);
        waitFor("the save question", 30_000, () -> text("您确定要保存协议么？") != null);
        pressButton("确定");
        pump(500);
    }

    static void assertAmount(double expected, String stored) {
        assertEquals(stored, 0, new java.math.BigDecimal(expected).compareTo(new java.math.BigDecimal(stored)));
    }

    /** The device has a camera and is on WiFi (photos upload on WiFi only, the setting's default). */
    static void cameraOnWifi() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(network).setActiveNetworkInfo(wifi);
    }

    /** The camera screen in this mode: the shutter's short press, then the picture the camera hands the app; 完成. */
    void takePhoto(int mode) throws Exception {
        waitFor("the camera", 30_000, () -> activity.currentFragment instanceof CameraFragment3 && find(R.id.camera_finish) != null);
        CameraFragment3 camera = (CameraFragment3) activity.currentFragment;
        assertEquals(mode, camera.captureMode);
        camera.handler.sendEmptyMessage(1); // the shutter's short press
        pump(300);
        handOverPicture(camera);
        find(R.id.camera_finish).performClick();
    }

    /** Waits for the photo's upload: the server's ATTACHMENT row of this record and type. */
    void uploaded(String recordId, String type) throws Exception {
        Table photos = DbUtils.queryHelper("select * from Attachment where ZBID = ? and AttachmentTypeId = ?", new String[] {recordId, type}).getTable(0);
        assertEquals(1, photos.getRowCount());
        Row photo = photos.getRow(0);
        assertTrue(new java.io.File(photo.getString("FileAddress") + photo.getString("FileName")).length() > 0);
        String photoId = photo.getString("ID");
        waitFor("the photo upload", 60_000, () -> !AgreementJobsTest.rows("SELECT * FROM ATTACHMENT WHERE ID = ?", photoId).isEmpty());
        Map<String, String> uploaded = AgreementJobsTest.rows("SELECT * FROM ATTACHMENT WHERE ID = ?", photoId).get(0);
        assertEquals(recordId, uploaded.get("ZBID"));
        assertEquals(type, uploaded.get("ATTACHMENTTYPEID"));
    }

    /** In a visit of 东街便利店: the 协议 tab's 新增协议. */
    AgreementCreateFragment newAgreement() throws Exception {
        agreementTab();
        find(R.id.add_agreement_btn).performClick(); // 新增协议
        waitFor("the new agreement", 30_000, () -> activity.currentFragment instanceof AgreementCreateFragment);
        AgreementCreateFragment agreement = (AgreementCreateFragment) activity.currentFragment;
        assertEquals(CUSTOMER, agreement.customer.id.toString());
        pump(500);
        return agreement;
    }

    /** In a visit of 东街便利店: the 协议 tab. */
    void agreementTab() throws Exception {
        System.setProperty("fenxiao.location", "30.2752,120.1561");
        routeTab();
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
        CustomerInfoFragment host = (CustomerInfoFragment) activity.currentFragment;
        host.tabGroup.getChildAt(2).performClick(); // 协议
        pump(800);
        waitFor("the agreement tab", 30_000, () -> find(R.id.add_agreement_btn) != null);
    }

    /** Presses the shown button with this text (a question the app shows and does not wait on). */
    static void pressButton(String label) {
        TextView button = null;
        for (android.view.View v : shown()) {
            if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(label)) button = (TextView) v;
        }
        assertNotNull(texts(), button);
        button.performClick();
    }

    /** Picks the row with this text in the list dialog on top. */
    static void pickRow(String label) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            java.util.List<android.view.View> views = new java.util.ArrayList<>();
            all(list.getAdapter().getView(i, null, list), views);
            for (android.view.View v : views) {
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
                    list.performItemClick(v, i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        throw new AssertionError("no row " + label + " in the list");
    }

    /**
     * The user reads the modal message that shows this text and presses its 确定 (UiHelper's messages wait on the
     * main thread in a nested loop; the clock goes on meanwhile, so the message is laid out).
     */
    static void answerMessage(String text, String[] seen) {
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (android.view.View w : windows()) {
                    java.util.List<android.view.View> views = new java.util.ArrayList<>();
                    all(w, views);
                    TextView shown = null, ok = null;
                    for (android.view.View v : views) {
                        if (!(v instanceof TextView)) continue;
                        if (((TextView) v).getText().toString().equals(text)) shown = (TextView) v;
                        if (((TextView) v).getText().toString().equals("确定")) ok = (TextView) v;
                    }
                    if (shown != null && ok != null) {
                        seen[0] = shown.getText().toString();
                        TextView press = ok;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(press::performClick);
                        for (int i = 0; i < 100 && app.util2.UiHelper.alertDialog != null; i++) {
                            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                            sleep(50);
                        }
                        return;
                    }
                }
                if (app.util2.UiHelper.alertDialog != null) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                sleep(50);
            }
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
