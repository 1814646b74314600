package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.sales.SalesSession;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The reports tab of the dashboard (jobs 56, 57, 60, 62): sales summary, reprint of the day's tickets, the message list, the salesman's profile card. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest extends SalesSession {

    /** Presses a grid tile as the user does (its colour block carries the click). */
    void tile(String title) throws Exception {
        scrollTo(title);
        waitFor("the tile " + title, 30_000, () -> text(title) != null);
        View v = text(title), block = null;
        while (block == null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            block = v.findViewById(R.id.framelayout);
        }
        block.performClick();
        pump(1000);
    }

    /** The user scrolls the grid to a tile. */
    void scrollTo(String title) throws Exception {
        for (View v : shown()) {
            if (v instanceof android.widget.GridView && v.getId() == R.id.gvMain) {
                android.widget.GridView grid = (android.widget.GridView) v;
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    if (title.equals(((app.location.GridItem) grid.getAdapter().getItem(i)).title)) grid.setSelection(i);
                }
            }
        }
        pump(300);
    }

    /** Job 60: with every message read, the list shows its empty layout instead of rows. */
    @Test
    public void readMessagesLeaveTheUnreadList() throws Exception {
        server.ServerRows.exec("UPDATE XT_MESSAGE SET ISREAD = '1'");
        login();
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        tile("我的消息");
        waitFor("the message screen", 30_000, () -> activity.currentFragment instanceof MessageListFragment2);
        MessageListFragment2 screen = (MessageListFragment2) activity.currentFragment;
        waitFor("the empty list", 60_000, () -> screen.emptyRefreshLayout.getVisibility() == View.VISIBLE);
        assertEquals(null, text("欢迎使用移动销售。"));
    }

    static final String USER = "0b000000-0000-0000-0000-000000000001", TICKET = "91000000-0000-0000-0000-000000000001";

    /** The reports tab of the dashboard. */
    void reportsTab() throws Exception {
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        pump(1000);
    }

    /**
     * Job 57: 单据补打 lists the tickets the server keeps of the salesman's day, keeps a copy of each in the local
     * XS_DJNR, and a pressed row shows its text for reprint with the next print count.
     */
    @Test
    public void reprintListsTheDaysTicketsAndPreviewsOne() throws Exception {
        server.ServerRows.exec("INSERT INTO XS_DJNR(ID, RQ, KHID, KHMC, DJNR, DJLX, DYCS, QM, PRINTID, MOBILEID, YHID, SFSC)"
                + " VALUES (?, ?, ?, '东街便利店', ?, '1', '1', '0', ?, '', ?, '0')",
                TICKET, server.Ops.now(), CUSTOMER, "销售单\r\n{打印次数}清泉矿泉水550ml 12瓶", TICKET, USER);
        login();
        reportsTab();
        tile("单据补打");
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
    }

    /** Job 62: 业务员档案卡 opens the salesman's page on the company web site, named by the user's id. */
    @Test
    public void profileCardOpensTheSalesmansPage() throws Exception {
        login();
        reportsTab();
        tile("业务员档案卡");
        waitFor("the profile card", 30_000, () -> activity.currentFragment instanceof WebViewFragment4);
        WebViewFragment4 page = (WebViewFragment4) activity.currentFragment;
        String user = Base64.getEncoder().encodeToString(USER.getBytes(StandardCharsets.UTF_8)).replace('=', '@');
        String url = Shadows.shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://guanjia.vendor.example/?website=") && url.endsWith("&yhstr=" + user));
        assertEquals("业务员档案卡", page.titleView.getText().toString());
    }

    /**
     * Job 56 and the report date range: 销售汇总 from its tile covers today and sums the day's sales the server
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
        tile("销售汇总");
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
}
