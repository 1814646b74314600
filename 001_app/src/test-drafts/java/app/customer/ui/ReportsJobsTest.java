package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.sales.SalesSession;
import app.util2.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reports tab (jobs 54, 60): the grid's counts and the message list. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest extends SalesSession {

    /** Presses a grid tile as the user does (its colour block carries the click). */
    void tile(String title) throws Exception {
        waitFor("the tile " + title, 30_000, () -> text(title) != null);
        View v = text(title), block = null;
        while (block == null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            block = v.findViewById(R.id.framelayout);
        }
        block.performClick();
        pump(1000);
    }

    /** Job 54/60: the 我的消息 tile counts the salesman's messages; the list shows the unread one. */
    @Test
    public void gridCountsMessagesAndListsThem() throws Exception {
        login();
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        waitFor("the message count", 60_000, () -> text("未读消息：1") != null);
        assertNotNull(text("现金日报"));
        tile("我的消息");
        waitFor("the message list", 60_000, () -> text("欢迎使用移动销售。") != null);
        assertEquals(SystemInformationFragment.class, activity.currentFragment.getClass());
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

    /**
     * Job 56 and the report date range: 销售汇总 from its tile covers today; from the dashboard's month card it
     * covers the 1st of this month to today.
     */
    @Test
    public void salesSummaryCoversTodayOrThisMonth() throws Exception {
        login();
        String today = DateUtils.getTodayString();
        PreSellDesktopFragment dashboard = (PreSellDesktopFragment) activity.currentFragment;
        dashboard.viewPager.setCurrentItem(1);
        tile("销售汇总");
        waitFor("the day summary", 30_000, () -> activity.currentFragment instanceof SalesSummaryFragment);
        SalesSummaryFragment day = (SalesSummaryFragment) activity.currentFragment;
        assertEquals(today, day.startDateText.getText().toString());
        assertEquals(today, day.endDateText.getText().toString());
        dashboard.monthSalesCard.performClick();
        waitFor("the month summary", 30_000, () -> activity.currentFragment instanceof SalesSummaryFragment && activity.currentFragment != day);
        SalesSummaryFragment month = (SalesSummaryFragment) activity.currentFragment;
        pump(1000);
        assertEquals(today.substring(0, 8) + "01", month.startDateText.getText().toString());
        assertEquals(today, month.endDateText.getText().toString());
    }
}
