package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrilor.fenxiao.R;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import app.config.AppConfig;
import app.customer.ui.AgreementCreateFragment;
import app.customer.ui.AssetDetailFragment;
import app.customer.ui.ContractDetailFragment;
import app.util2.DbUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * On the store card: a fixed asset placed at the customer under a display agreement (its
 * detail and photos), the agreement's print (preview and printer), and the red-flush of an agreement (only one
 * signed today by this user's terminal).
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementJobsTest extends VisitSession {
    /**
     * The agreement IDs end in different digits, which agreement() turns into distinct numbers.
     */
    static final String TODAYS = "74000000-0000-0000-0000-000000000001", OLD = "74000000-0000-0000-0000-000000000002",
            ASSET = "75000000-0000-0000-0000-000000000001", FREEZER = "78000000-0000-0000-0000-000000000001",
            USER = "0b000000-0000-0000-0000-000000000001", ZERO_ID = "00000000-0000-0000-0000-000000000000";

    /** A display agreement of 东街便利店 signed by the demo user on that day (as the back office stores it). */
    static void agreement(String id, String name, String signed) throws Exception {
        // XYBH is "XY" plus the last character of the 36-character id: TODAYS gives "XY1", OLD
        // "XY2". XYKSSJ takes the first 10 characters of signed, so signed must start with
        // yyyy-MM-dd. HCDID starts as ZERO_ID.
        server.ServerRows.exec("INSERT INTO XY_CLXY(ID, XYBH, XYMC, CLCP, KHID, SFXYJC, XYKSSJ, XYJSSJ, XYJE, SYJE, FHCS, SYFHCS, KHYJ, XYSFWC,"
                + " XYWCSJ, SFBHGDZC, SFZF, XYCJSJ, XYQDYWYID, YWYID, ISEXAMINE, XYQDR, sfsc, HCDID, XYQDRID)"
                + " VALUES (?, ?, ?, '', ?, '0', ?, '2099-12-31', '1000', '1000', '10', '10', '0', '0', '1900-01-01', '1', '0', ?, ?, ?, '1', '张三', '1', ?, ?)",
                id, "XY" + id.substring(35), name, CUSTOMER, signed.substring(0, 10), signed, SALESMAN, SALESMAN, ZERO_ID, USER);
    }

    /**
     * Only an agreement signed today may be red-flushed; one from another day is refused and left
     * as it is.
     */
    @Test
    public void assetDetailThenRedFlushTodaysAgreement() throws Exception {
        agreement(OLD, "去年陈列协议", "2025-06-01 09:00:00");
        agreement(TODAYS, "冰柜陈列协议", server.Ops.now());
        server.ServerRows.exec("INSERT INTO XY_KHGDZC(ID, KHID, GDZCID, XYID, SL, JE, CJSJ, SFZF, YHBZ) VALUES (?, ?, ?, ?, '1', '1500', ?, '0', '门口左侧')",
                ASSET, CUSTOMER, FREEZER, TODAYS, server.Ops.now());
        server.ServerRows.exec("INSERT INTO ATTACHMENT(ID, ZBID, AttachmentTypeId, FileName, FileAddress, WebUrl, FileExtension, FileSize, SFZF, SFSC)"
                + " VALUES ('76000000-0000-0000-0000-000000000001', ?, '2512', 'freezer.jpg', '', '/Attachment/freezer.jpg', '.jpg', '0', '0', '1')", ASSET);
        server.ServerRows.exec("INSERT INTO XY_FHJH(ID, XYID, CPID, PPID, KMID, SL, JE, SFZF, YEAR, MONTH, LX, SYSL, SYJE, CJSJ)"
                + " VALUES ('79000000-0000-0000-0000-000000000001', ?, ?, ?, ?, '0', '300', '0', '2027', '1', '1', '0', '300', ?)",
                TODAYS, ZERO_ID, ZERO_ID, ZERO_ID, server.Ops.now()); // its return plan: 300 in cash in January 2027
        // Printing over Bluetooth needs BLUETOOTH_CONNECT granted first.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        routeTab();
        clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);

        // the asset under the agreement, its detail and its photos from the server
        waitFor("the customer's assets", 30_000, () -> text("立式冰柜") != null);
        tapText("立式冰柜");
        waitFor("the asset detail", 30_000, () -> activity.currentFragment instanceof AssetDetailFragment);
        AssetDetailFragment asset = (AssetDetailFragment) activity.currentFragment;
        waitFor("its photos", 30_000, () -> asset.dataTable != null && asset.dataTable.getRowCount() == 1);
        // 1500.00 is the asset row's JE of 1500, shown with two decimals.
        assertNotNull(texts(), text("1500.00")); // its price, from the asset archive
        back();
        waitFor("the store card again", 30_000, () -> find(R.id.btnInStore) != null);

        // an agreement signed on another day is not red-flushed
        waitFor("the agreements", 30_000, () -> text("去年陈列协议") != null && text("冰柜陈列协议") != null);
        redFlush("去年陈列协议");
        assertEquals("非当天签订得协议，无法进行红冲。", ShadowToast.getTextOfLatestToast());
        // SFZF stays "0" on the server after the refusal.
        assertEquals("0", rows("SELECT SFZF FROM XY_CLXY WHERE ID = ?", OLD).get(0).get("SFZF"));
        // 复制 there opens a new agreement of this customer signed by this salesman
        find(R.id.agreementDetail_copy).performClick();
        waitFor("the copy", 30_000, () -> activity.currentFragment instanceof AgreementCreateFragment);
        app.data.Row copy = ((AgreementCreateFragment) activity.currentFragment).agreementModel.row;
        assertEquals("去年陈列协议", copy.getString(copy.table.getFieldIndex("XYMC")));
        // Lowercased so the comparison does not depend on the case the ids come back in; 张三 is
        // unchanged by it.
        assertEquals(SALESMAN + " " + USER + " 张三", (copy.getString(copy.table.getFieldIndex("YWYID")) + " "
                + copy.getString(copy.table.getFieldIndex("XYQDRID")) + " " + copy.getString(copy.table.getFieldIndex("XYQDR"))).toLowerCase());
        back();
        press("确定"); // 确定要返回？
        waitFor("the agreement again", 30_000, () -> activity.currentFragment instanceof ContractDetailFragment);
        back();
        waitFor("the store card again", 30_000, () -> find(R.id.btnInStore) != null);

        // today's agreement printed from its detail (打印): the preview, then 打印 sends it to the printer
        open("冰柜陈列协议");
        AppConfig.setPrinterMac(PRINTER); // the printer the user paired and picked
        // The link is opened before 打印 is clicked, because it reads only what is written from now
        // on.
        ByteArrayOutputStream printed = printerLink();
        find(R.id.agreementDetail_print).performClick();
        waitFor("the print preview", 30_000, () -> text("打印人：") != null);
        String preview = text("打印人：").getText().toString();
        // The number is read from the local table and includes the line end, so a match cannot be
        // a prefix of a longer number.
        String number = "协议编号：" + DbUtils.queryString("select xybh from xy_clxy where id = ?", new String[]{TODAYS}) + "\r\n";
        // 2027年1月 and 现金 come from the seeded plan row (YEAR 2027, MONTH 1, 300).
        for (String line : new String[]{"\r\n客户：东街便利店\r\n", number, "协议金额：1000.00\r\n", "协议签订业务员：张三\r\n",
                "立式冰柜", "1500.00元\r\n", "2027年1月", "现金", "300.00", "打印人：demo\r\n"}) {
            assertTrue(line + " in " + preview, preview.contains(line));
        }
        press("打印"); // the preview's, over the screen's own 打印
        waitFor("the agreement on the printer", 60_000, () -> {
            // The lock is the stream itself, on which ByteArrayOutputStream's writes synchronize.
            synchronized (printed) {
                return new String(printed.toByteArray(), Charset.forName("GBK")).contains("打印人：demo\r\n");
            }
        });
        // The printer's bytes are GBK, so the text is decoded as GBK to find the Chinese lines.
        String paper = new String(printed.toByteArray(), Charset.forName("GBK"));
        assertTrue(paper, paper.contains(number) && paper.contains("立式冰柜") && paper.contains("2027年1月"));
        // After a good print, the preview is closed as well as the toast shown.
        waitFor("the print done", 30_000, () -> "打印成功！".equals(ShadowToast.getTextOfLatestToast()) && text("打印人：") == null);
        find(R.id.agreementDetail_print).performClick(); // once more: the preview again, not wanted this time
        waitFor("the print preview again", 30_000, () -> text("打印人：") != null);
        press("取消");

        // today's is red-flushed: the server reverses it, and the app drops it and its asset
        redFlush();
        waitFor("the red-flush on the server", 30_000, () -> "1".equals(rows("SELECT SFZF FROM XY_CLXY WHERE ID = ?", TODAYS).get(0).get("SFZF")));
        // Locally, a red-flushed agreement points HCDID at its own ID.
        waitFor("the red-flush here", 30_000, () -> DbUtils.queryInt("select count(*) from XY_CLXY where ID = ? and sfzf = '1' and hcdid = ?", TODAYS, TODAYS) == 1);
        // The asset placed under the agreement is voided with it.
        assertEquals(1, DbUtils.queryInt("select count(*) from XY_KHGDZC where ID = ? and sfzf = '1'", ASSET));
    }

    /** Opens the agreement from the store card and red-flushes it. */
    void redFlush(String name) throws Exception {
        open(name);
        redFlush();
    }

    /** Opens the agreement from the store card. */
    void open(String name) throws Exception {
        tapText(name);
        waitFor("the agreement", 30_000, () -> activity.currentFragment instanceof ContractDetailFragment && find(R.id.menu_more) != null);
    }

    /** Red-flushes the open agreement (menu 红冲撤单, then the question's 红冲撤单). */
    void redFlush() throws Exception {
        ContractDetailFragment agreement = (ContractDetailFragment) activity.currentFragment;
        find(R.id.menu_more).performClick();
        pump(300);
        // The menu action is run by id rather than by tapping the popup's row.
        agreement.pendingState.getMenu().performIdentifierAction(R.id.menu_clxy_hccd, 0);
        pump(300);
        assertTrue(texts(), text("确定红冲撤单该陈列协议吗？") != null);
        press("红冲撤单");
        pump(1000);
    }

    /** Presses the top-most button with this label (a dialog's over the screen's). */
    static void press(String label) {
        // The last match is the top-most, so a dialog's button wins over the screen's own.
        android.view.View button = null;
        for (android.view.View v : shown()) {
            if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(label)) button = v;
        }
        assertNotNull(texts(), button);
        button.performClick();
    }

    static final String PRINTER = "00:11:22:33:44:55";

    /** What the app writes to the printer: the far end of the serial link to it (read from now on). */
    static ByteArrayOutputStream printerLink() throws Exception {
        // 00001101-0000-1000-8000-00805F9B34FB is the Serial Port Profile UUID that Bluetooth
        // printers listen on.
        return printedOn(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
    }

    /** A tap on the list row that shows this text. */
    static void tapText(String label) {
        // The walk goes up to the first ancestor with a click listener. A label not shown throws a
        // NullPointerException here.
        android.view.View v = text(label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
    }

    /**
     * Checked exceptions are wrapped, so this can be called inside the lambdas given to waitFor.
     */
    static List<Map<String, String>> rows(String sql, String... args) {
        try {
            return server.ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
