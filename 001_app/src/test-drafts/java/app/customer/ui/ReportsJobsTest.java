package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixrilor.fenxiao.R;

import android.widget.ListView;

import app.sales.SalesSession;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Not passing yet (t-reports, session 2): the reports grid's counts and message list (54, 60), the sales summary (56), the customer stocktake query (67). See /tmp/tools/reports/t-reports-2.md. */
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

    /** Job 54/60: the 我的消息 tile counts the salesman's messages; the list shows the unread one. */
    @Test
    public void gridCountsMessagesAndListsThem() throws Exception {
        login();
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        pump(500);
        scrollTo("我的消息");
        waitFor("the message count", 60_000, () -> text("未读消息：1") != null);
        tile("我的消息");
        waitFor("the message list", 60_000, () -> text("欢迎使用移动销售。") != null);
        assertEquals(SystemInformationFragment.class, activity.currentFragment.getClass());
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

    static final String USER = "0b000000-0000-0000-0000-000000000001", TICKET = "91000000-0000-0000-0000-000000000001";

    /** The reports tab of the dashboard. */
    void reportsTab() throws Exception {
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        pump(1000);
    }

    /**
     * Job 67 and the grid's count of today's customer stocktakes: the tile counts the server's stocktakes of the
     * day, and 客户盘点查询 lists them under their day with the customer's name.
     */
    @Test
    public void customerStocktakeQueryListsTheDaysStocktakes() throws Exception {
        server.ServerRows.exec("INSERT INTO XS_KHPDZB(ID, KHID, YWYID, RQ, SFZF, HCDID) VALUES (?, ?, ?, ?, '0', ?)",
                "92000000-0000-0000-0000-000000000001", CUSTOMER, SALESMAN, server.Ops.now(), ZERO);
        login();
        reportsTab();
        scrollTo("客户盘点查询");
        waitFor("the day's stocktake count", 60_000, () -> text("今日盘点：1单") != null);
        tile("客户盘点查询");
        waitFor("the stocktake list", 30_000, () -> activity.currentFragment instanceof app.inventory.stocktake.CustomerQueryFragment
                && text("东街便利店") != null);
        assertNotNull(text(DateUtils.getTodayString()));
    }
}
