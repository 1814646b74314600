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

/** Not passing yet (t-reports, session 2): the reports grid's counts and message list (54, 60), the customer stocktake query (67). See /tmp/tools/reports/t-reports-2.md. */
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
