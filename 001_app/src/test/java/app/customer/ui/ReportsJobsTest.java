package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.amap.api.maps.model.Marker;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.videoplay.LKVideoPlay;
import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoStateValueVideoVideoItem;

import app.config.AppConfig;
import app.guide.GuideTrainVideoFragment;
import app.sales.SalesSession;
import app.util2.DateUtils;
import app.util2.DbUtils;
import f.i.c.k.an.helpvideo.HelpVideoFragment;

import java.io.ByteArrayOutputStream;
import java.net.ProxySelector;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

/**
 * The reports tab of the dashboard: the day's counts on the tiles, the visit daily report and its path,
 * sales summary, reprint of the day's tickets (printed over Bluetooth), the message list, the training videos, the salesman's
 * profile card.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest extends SalesSession {

    static {
        System.setProperty("server.names", "service.example"); // the help-video host is in the server's certificate
    }

    /**
     * 我的消息 lists the salesman's messages from the server (全部: read or not, newest first); the message of
     * a bill (one of our own) opens the bill with its store and is marked read on the server; 未读 then lists the
     * one message left unread.
     */
    @Test
    public void messagesOpenABillAndAreMarkedRead() throws Exception {
        String bill = "83000000-0000-0000-0000-0000000000f1", message = "70000000-0000-0000-0000-0000000000f1";
        server.ServerRows.exec("INSERT INTO XS_CKZB(ID, KHID, YWYID, CKLXID, RQ, HJJE, CKDH, DJLY, SFZF, HCDID) VALUES (?, ?, ?, '303', ?, '48.00', '17', '0', '0', ?)",
                bill, CUSTOMER, SALESMAN, server.Ops.now(), ZERO);
        server.ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, CPID, PPID, SL, DJ, JE, SFZF) VALUES ('83100000-0000-0000-0000-0000000000f1', ?, ?, ?, '24', '2.00', '48.00', '0')",
                bill, WATER, BRAND);
        server.ServerRows.exec("INSERT INTO XT_MESSAGE(ID, YHID, TITLE, CONTEXT, TIME, ISREAD, FIELD1, FIELD2) VALUES (?, ?, '出库', '东街便利店的出库单', '2026-01-02 08:00:00', '0', ?, ?),"
                + " ('70000000-0000-0000-0000-0000000000f2', ?, '通知', '月底盘点', '2025-12-31 08:00:00', '1', '', '')", message, USER, bill, ZERO, USER);
        login();
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        gridTile("我的消息");
        waitFor("the message screen", 30_000, () -> activity.currentFragment instanceof MessageListFragment2);
        MessageListFragment2 screen = (MessageListFragment2) activity.currentFragment;
        waitFor("the messages", 60_000, () -> screen.adapter.getCount() == 3 && text("月底盘点") != null);
        assertEquals("东街便利店的出库单", ((app.data.Row) screen.adapter.getItem(0)).getString("MESSAGE"));
        screen.listView.performItemClick(null, 0, 0);
        waitFor("the bill", 30_000, () -> activity.currentFragment instanceof OutboundDetailFragment
                && "东街便利店".equals(((OutboundDetailFragment) activity.currentFragment).customerNameView.getText().toString()));
        waitFor("the message read on the server", 30_000,
                () -> "1".equals(StockJobsTest.serverRows("SELECT ISREAD FROM XT_MESSAGE WHERE ID = ?", message).get(0).get("ISREAD")));
        back();
        waitFor("the message screen", 30_000, () -> activity.currentFragment == screen && find(R.id.radioButton_notReadData) != null);
        find(R.id.radioButton_notReadData).performClick(); // 未读
        waitFor("the unread message", 60_000, () -> screen.adapter.getCount() == 1);
        assertEquals("欢迎使用移动销售。", ((app.data.Row) screen.adapter.getItem(0)).getString("MESSAGE"));
    }

    static final String USER = "0b000000-0000-0000-0000-000000000001", TICKET = "91000000-0000-0000-0000-000000000001",
            WEST = "10000000-0000-0000-0000-000000000002";

    /** The reports tab of the dashboard. */
    void reportsTab() throws Exception {
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        pump(1000);
    }

    static final String PRINTER = "00:11:22:33:44:55";

    /**
     * The reprint and the Bluetooth printer: 单据补打 lists the tickets the server keeps of the salesman's day, keeps a copy
     * of each in the local XS_DJNR; a pressed row shows its text for reprint with the next print count, and 打印 sends
     * it over Bluetooth to the printer the user picked (the bytes the app writes, GBK as the printer reads them) and
     * counts the print.
     */
    @Test
    public void reprintListsTheDaysTicketsAndPrintsOneOverBluetooth() throws Exception {
        server.ServerRows.exec("INSERT INTO XS_DJNR(ID, RQ, KHID, KHMC, DJNR, DJLX, DYCS, QM, PRINTID, MOBILEID, YHID, SFSC)"
                + " VALUES (?, ?, ?, '东街便利店', ?, '1', '1', '0', ?, '', ?, '0')",
                TICKET, server.Ops.now(), CUSTOMER, "销售单\r\n{打印次数}清泉矿泉水550ml 12瓶", TICKET, USER);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        login();
        AppConfig.setPrinterMac(PRINTER); // the printer the user paired and picked
        // the printer's end of the serial link: what the app writes
        BluetoothSocket printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream printed = printedOn(printer);
        reportsTab();
        gridTile("单据补打");
        waitFor("the reprint list", 30_000, () -> activity.currentFragment instanceof OrderPrintInfoFragment
                && ((OrderPrintInfoFragment) activity.currentFragment).adapter != null
                && ((OrderPrintInfoFragment) activity.currentFragment).adapter.getCount() == 1);
        OrderPrintInfoFragment screen = (OrderPrintInfoFragment) activity.currentFragment;
        assertEquals(1, DbUtils.queryInt("select count(*) from xs_djnr where id = ?", new String[]{TICKET}));
        pump(500);
        ListView list = screen.reportList;
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the reprint preview", 30_000, () -> text("第2次打印") != null);
        assertNotNull(text("清泉矿泉水550ml 12瓶"));
        Button print = null;
        for (View v : shown()) if (v instanceof Button && "打印".equals(((Button) v).getText().toString())) print = (Button) v;
        print.performClick();
        Charset gbk = Charset.forName("GBK");
        waitFor("the ticket on the printer", 60_000, () -> {
            String text;
            synchronized (printed) {
                text = new String(printed.toByteArray(), gbk);
            }
            return text.contains("清泉矿泉水550ml 12瓶\r\n") && text.contains("第2次打印");
        });
        waitFor("the print counted", 30_000, () -> DbUtils.queryInt("select dycs from xs_djnr where id = ?", new String[]{TICKET}) == 2);
        String text = new String(printed.toByteArray(), gbk);
        assertTrue(text, text.startsWith("销售单\r\n") || text.contains("销售单\r\n"));
    }

    /** 业务员档案卡 opens the salesman's page on the company web site, named by the user's id. */
    @Test
    public void profileCardOpensTheSalesmansPage() throws Exception {
        login();
        reportsTab();
        gridTile("业务员档案卡");
        waitFor("the profile card", 30_000, () -> activity.currentFragment instanceof WebViewFragment4);
        WebViewFragment4 page = (WebViewFragment4) activity.currentFragment;
        String user = Base64.getEncoder().encodeToString(USER.getBytes(StandardCharsets.UTF_8)).replace('=', '@');
        String url = Shadows.shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://guanjia.vendor.example/?website=") && url.endsWith("&yhstr=" + user));
        assertEquals("业务员档案卡", page.titleView.getText().toString());
    }

    /**
     * The sales summary and the report date range: 销售汇总 from its tile covers today and sums the day's sales the server
     * holds; from the dashboard's month card it covers the 1st of this month to today.
     */
    @Test
    public void salesSummaryCoversTodayOrThisMonth() throws Exception {
        // a van sale of today on the server: 12 bottles of water (one box) for 24.00
        server.ServerRows.exec("INSERT INTO XS_CKZB(ID, KHID, YWYID, CKLXID, RQ, HJJE, SFZF, SFSH) VALUES (?, ?, ?, '303', ?, '24.00', '0', '1')",
                "94000000-0000-0000-0000-000000000001", CUSTOMER, SALESMAN, server.Ops.now());
        server.ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF) VALUES (?, ?, ?, ?, '12', '2.00', '24.00', '1201', '0')",
                "94100000-0000-0000-0000-000000000001", "94000000-0000-0000-0000-000000000001", WATER, BRAND);
        login();
        String today = DateUtils.getTodayString();
        PreSellDesktopFragment dashboard = (PreSellDesktopFragment) activity.currentFragment;
        dashboard.viewPager.setCurrentItem(1);
        gridTile("销售汇总");
        waitFor("the day summary", 30_000, () -> activity.currentFragment instanceof SalesSummaryFragment);
        SalesSummaryFragment day = (SalesSummaryFragment) activity.currentFragment;
        assertEquals(today, day.startDateText.getText().toString());
        assertEquals(today, day.endDateText.getText().toString());
        waitFor("the day's sales", 30_000, () -> "24.00".equals(day.totalText.getText().toString()));
        assertEquals(1, day.adapter.getCount());
        dashboard.monthSalesCard.performClick();
        waitFor("the month summary", 30_000, () -> activity.currentFragment instanceof SalesSummaryFragment && activity.currentFragment != day);
        SalesSummaryFragment month = (SalesSummaryFragment) activity.currentFragment;
        pump(1000);
        assertEquals(today.substring(0, 8) + "01", month.startDateText.getText().toString());
        assertEquals(today, month.endDateText.getText().toString());
    }

    /**
     * The day the server holds (signed in at 08:00, 东街便利店 visited and left, 西街超市
     * entered, a receipt of 50.00, a customer stocktake) is counted on the report tiles; 拜访日报 lists the
     * sign-in and the two visits with 2 visited / 1 done (50%); its path tab shows the track from the sign-in
     * to the last store.
     */
    @Test
    public void homeCountsAndVisitDailyReport() throws Exception {
        String day = server.Ops.now().substring(0, 10);
        server.ServerRows.exec("INSERT INTO XS_YWYKQZB(ID, YWYID, RQ, QDSJ, QTSJ, ALILAT, ALILNG, ADDR) VALUES ('6a000000-0000-0000-0000-000000000001', ?, ?, ?, '', '30.274', '120.155', '公司')",
                SALESMAN, day, day + " 08:00:00");
        server.ServerRows.exec("INSERT INTO XS_YWYKQCB(ID, KQZBID, KHID, DDSJ, LDSJ, YWYID, SFTD, TDYYID) VALUES ('6b000000-0000-0000-0000-000000000001', '6a000000-0000-0000-0000-000000000001', ?, ?, ?, ?, '0', '')",
                CUSTOMER, day + " 08:30:00", day + " 08:50:00", SALESMAN);
        server.ServerRows.exec("INSERT INTO XS_YWYKQCB(ID, KQZBID, KHID, DDSJ, LDSJ, YWYID, SFTD, TDYYID) VALUES ('6b000000-0000-0000-0000-000000000002', '6a000000-0000-0000-0000-000000000001', ?, ?, ?, ?, '0', '')",
                WEST, day + " 09:10:00", day + " 09:10:00", SALESMAN); // still in the store: left = entered
        serverReceipt();
        server.ServerRows.exec("INSERT INTO XS_KHPDZB(ID, KHID, YWYID, RQ, SFZF, HCDID) VALUES ('6c000000-0000-0000-0000-000000000001', ?, ?, ?, '0', '')",
                CUSTOMER, SALESMAN, day + " 09:00:00");
        login();
        reportsTab();
        HomeFragment home = (HomeFragment) ((SalesDashboardFragment) activity.currentFragment).fragments.get(1);
        waitFor("the day's counts", 30_000, () -> "今日拜访：2 家".equals(home.items.get(1).subtitle)
                && "今日收付款：50.00".equals(home.items.get(4).subtitle) && "今日盘点：1单".equals(home.items.get(7).subtitle));
        gridTile("拜访日报");
        waitFor("the visit daily report", 30_000, () -> activity.currentFragment instanceof VisitReportFragment2);
        VisitReportFragment2 report = (VisitReportFragment2) activity.currentFragment;
        waitFor("the day's visits", 30_000, () -> report.adapter.getCount() == 3);
        assertEquals("拜访: 2家", report.visitCountText.getText().toString());
        assertEquals("达成: 1家", report.reachedCountText.getText().toString());
        assertEquals("达成率: 50%", report.rateText.getText().toString());
        // the rows as the list shows them (each row is tall: the user scrolls)
        assertTrue(rowTexts(report, 0), rowTexts(report, 0).contains("签到 | 08:00 | 签到 | 公司"));
        assertTrue(rowTexts(report, 1), rowTexts(report, 1).startsWith("08:30 | 20分钟 | 08:50 | 东街便利店 | 东街1号 |"));
        assertTrue(rowTexts(report, 1), rowTexts(report, 1).endsWith("在途30分钟 | "));
        assertTrue(rowTexts(report, 2), rowTexts(report, 2).startsWith("09:10 | -- | -- | 西街超市 | 西街2号 |"));
        // the path
        find(R.id.radioButton_visit_path).performClick();
        pump(500);
        assertEquals(View.VISIBLE, report.mapView.getVisibility());
        assertEquals(View.GONE, report.reportLayout.getVisibility());
        List<String> marks = new ArrayList<>();
        for (Marker m : report.aMap.getMapScreenMarkers()) marks.add(m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        assertTrue(marks.toString(), marks.contains("起点 30.274,120.155"));
        assertTrue(marks.toString(), marks.contains("终点 30.273,120.15"));
        // 前一天: the date box names the day now listed
        find(R.id.btnLeft).performClick();
        String before = DateUtils.formatDate(DateUtils.addDays(DateUtils.getToday(), -1));
        waitFor("the day before", 30_000, () -> before.equals(report.keywordInput.getText().toString()));
    }

    /**
     * With the server refusing the order count, the home's 订单查询 tile sums today's orders on the device:
     * the order (30.00) and the 处理单 (5.00) less the 退货单 (8.00).
     */
    @Test
    public void homeOrderTotalFallsBackToTheDevicesOrders() throws Exception {
        server.ServerRows.exec("DELETE FROM SRV_OP WHERE OP = 'count_xs_ddzb'");
        login();
        reportsTab();
        HomeFragment home = (HomeFragment) ((SalesDashboardFragment) activity.currentFragment).fragments.get(1);
        String[][] orders = {{"1401", "30.00"}, {"1407", "5.00"}, {"1403", "8.00"}};
        for (int i = 0; i < orders.length; i++) {
            String id = "6d000000-0000-0000-0000-00000000000" + i;
            DbUtils.executeWithArgs("INSERT INTO XS_DDZB(ID, RQ, YWYID, KHID, ZJE, DDLX, ZT, SFZF) VALUES (?, ?, ?, ?, ?, ?, 101, 0)",
                    new String[]{id, DateUtils.formatDateTime(DateUtils.now()), SALESMAN, CUSTOMER, orders[i][1], orders[i][0]});
            DbUtils.executeWithArgs("INSERT INTO XS_DDCB(ID, DDZBID, CPID, SL, JE) VALUES (?, ?, ?, 1, ?)",
                    new String[]{"6e000000-0000-0000-0000-00000000000" + i, id, WATER, orders[i][1]});
        }
        home.loadTotals(); // as a refresh does, off the main thread
        waitFor("the order total of the device", 30_000, () -> home.values[6] != null && new java.math.BigDecimal("27.00").compareTo(home.values[6]) == 0);
    }

    /** The texts of a row of the visit list, as its adapter binds it for the list. */
    static String rowTexts(VisitReportFragment2 report, int position) {
        StringBuilder all = new StringBuilder();
        collectTexts(report.adapter.getView(position, null, report.listView), all);
        return all.toString();
    }

    static void collectTexts(View v, StringBuilder all) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) all.append(((android.widget.TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectTexts(((android.view.ViewGroup) v).getChildAt(i), all);
    }

    /**
     * The training guide's 设置 opens the help videos: the groups and videos the help-video service
     * keeps, with their view counts and lengths; a pressed video opens the player with its address; closing the
     * player reports the watch time (http://api.example).
     */
    @Test
    public void trainingVideosListTheServiceGroupsAndPlayOne() throws Exception {
        ProxySelector system = HostRoutes.route();
        try {
            login();
            activity.pushFragment(new GuideTrainVideoFragment(), false);
            pump(1000);
            GuideTrainVideoFragment guide = (GuideTrainVideoFragment) activity.currentFragment;
            find(R.id.ivSeeVideo).performClick();
            pump(10);
            pump(300);
            find(R.id.ivSet).performClick();
            waitFor("the help videos", 30_000, () -> activity.currentFragment instanceof HelpVideoFragment);
            HelpVideoFragment videos = (HelpVideoFragment) activity.currentFragment;
            waitFor("the video groups", 30_000, () -> videos.binding.recyclerView.getAdapter() != null
                    && videos.binding.recyclerView.getAdapter().getItemCount() == 2);
            pump(1000);
            assertNotNull(text("新手入门"));
            assertNotNull(text("累计观看 20人次"));
            assertNotNull(text("累计时长 125分钟"));
            assertNotNull(text("01:02:05"));
            View video = text("登录与同步");
            while (video.getId() != R.id.detailLayout) video = (View) video.getParent();
            video.performClick();
            Intent player = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LKVideoPlay.class.getName(), player.getComponent().getClassName());
            assertEquals("https://service.example/help/video/login.mp4",
                    ((HelpVideoStateValueVideoVideoItem) player.getSerializableExtra("video")).getVideourl());
            // the salesman watches 95 s and closes the player
            org.robolectric.android.controller.ActivityController<LKVideoPlay> play = Robolectric.buildActivity(LKVideoPlay.class, player).setup();
            play.get().binding.videoView.seekTo(95_000);
            play.pause().stop().destroy();
            String watched = "SELECT * FROM HELP_VIDEOTIME WHERE HELPERPATH = '/help/video/login.mp4'";
            List<Map<String, String>> times = server.ServerRows.select(watched);
            for (int i = 0; i < 300 && times.isEmpty(); i++, times = server.ServerRows.select(watched)) pump(100); // the report, off the main thread
            assertEquals(1, times.size());
            Map<String, String> time = times.get(0);
            assertEquals("95000", time.get("INTERVALTIME"));
            assertEquals("登录与同步", time.get("HELPNAME"));
            assertEquals(USER, time.get("YHID"));
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
