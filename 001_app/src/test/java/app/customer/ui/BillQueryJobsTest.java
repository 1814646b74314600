package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import java.util.Date;

import app.sales.SalesSession;
import app.sales.order.LoadMoreListener;
import app.sales.order.OrderSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Ops;
import server.ServerRows;

/** The order, order/return-goods and outbound queries of the reports tab, over what the server holds today. */
@RunWith(RobolectricTestRunner.class)
public class BillQueryJobsTest extends SalesSession {

    /**
     * One login: 订单查询 lists today's order of the salesman under its day with the count and sum the
     * server gives; 订还货查询 the same for today's order/return-goods bill, and a press opens its detail with its
     * line; 出库查询 lists today's sale under 销售 and a press opens its detail with the server's lines.
     */
    @Test
    public void listsTodaysBills() throws Exception {
        // Dated Ops.now() so the order falls inside today's query.
        ServerRows.exec("INSERT INTO XS_DDZB(ID, GSID, RQ, YWYID, YWYXM, KHID, CZR, ZJE, SFSC, DDLX, ZT, SFZF, DDBH)"
                + " VALUES ('80000000-0000-0000-0000-000000000002', '0a000000-0000-0000-0000-000000000001', ?, ?, '张三', ?, '张三', '120.00', '1', '1401', '102', '0', 'DD0002')",
                Ops.now(), SALESMAN, CUSTOMER);
        ServerRows.exec("INSERT INTO XS_DDCB(ID, DDZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF) VALUES ('80100000-0000-0000-0000-000000000002',"
                + " '80000000-0000-0000-0000-000000000002', ?, ?, '60', '2.00', '120.00', '1', '0')", WATER, BRAND);
        ServerRows.exec("INSERT INTO XS_HHDD(Id, GSID, YWYID, KHID, ZJE, RQ, CZR, HHBH, sfzf, HCDID, TJZT, SFSC)"
                + " VALUES ('83000000-0000-0000-0000-000000000001', '0a000000-0000-0000-0000-000000000001', ?, ?, '48.00', ?, '张三', 'HH0001', '0', ?, '0', '1')",
                SALESMAN, CUSTOMER, Ops.now(), ZERO);
        ServerRows.exec("INSERT INTO XS_HHDDCB(Id, HHZBID, PPID, CPID, JE, SL, XSLX, TZSL, TZJE, SYSL, SYJE, sfzf) VALUES ('83100000-0000-0000-0000-000000000001',"
                + " '83000000-0000-0000-0000-000000000001', ?, ?, '48.00', '24', '1201', '0', '0', '24', '48.00', '0')", BRAND, WATER);
        ServerRows.exec("INSERT INTO XS_CKZB(id, gsid, khid, ywyid, cklxid, rq, hjje, sjk, czr, hcdid, sfzf, SFSC, TJZT, ckdh)"
                + " VALUES ('84000000-0000-0000-0000-000000000001', '0a000000-0000-0000-0000-000000000001', ?, ?, '303', ?, '48.00', '48.00', '张三', ?, '0', '1', '0', 'CK0001')",
                CUSTOMER, SALESMAN, Ops.now(), ZERO);
        ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, DDW, ZDW, XDW)"
                + " VALUES ('84100000-0000-0000-0000-000000000001', '84000000-0000-0000-0000-000000000001', ?, ?, '24', '2.00', '48.00', '1', '0', '2', '0', '0', '箱', '', '瓶')",
                WATER, BRAND);
        login();

        // Snapshot of the toast count: each wait ends on rows or on a new toast, so a failed load
        // fails the assertion with the toast text instead of timing out.
        int toasts = ShadowToast.shownToastCount();
        openReport("订单查询");
        OrderSearchFragment orders = (OrderSearchFragment) activity.currentFragment;
        waitFor("the orders", 30_000, () -> orders.adapter.getCount() > 0 || ShadowToast.shownToastCount() > toasts);
        // Two items: the day header, then the order.
        assertEquals(toast(), 2, orders.adapter.getCount()); // the day, then the order
        assertEquals("共申报：1单。", orders.orderCountText.getText().toString());
        assertEquals("  合计：120.00", orders.totalText.getText().toString());
        // Calls the listener directly, in place of the pull-up gesture.
        new LoadMoreListener(orders).onLoadMore(); // the pull-up: page 2 is empty
        waitFor("no more orders", 30_000, () -> orders.listRefresh.noMoreData);
        orders.startDateText.performClick(); // a new start date (yesterday) queries from page 1 again
        // Yesterday is now minus 86,400,000 ms (24 h). The calendar callback is invoked with a
        // null view.
        orders.calendarDialog.onDateSelected(null, new Date(System.currentTimeMillis() - 86_400_000L));
        // The count is only read once the new query has finished.
        waitFor("the new query", 30_000, () -> orders.queryFuture.isDone());
        pump(1000);
        assertEquals(toast(), 2, orders.adapter.getCount()); // the day and the order again, from page 1
        back();
        // Taken after the "no more" toast, so that toast cannot end the waits below.
        int later = ShadowToast.shownToastCount(); // past the load-more's 没有更多数据了

        openReport("订还货查询");
        OrderListFragment2 bills = (OrderListFragment2) activity.currentFragment;
        waitFor("the bills", 30_000, () -> bills.adapter.getCount() > 0 || ShadowToast.shownToastCount() > later);
        assertEquals(toast(), 2, bills.adapter.getCount()); // the day, then the bill
        assertEquals("共1单。", bills.countText.getText().toString());
        assertEquals("  合计：48.00", bills.totalText.getText().toString());
        // Position 1 skips the day header at 0; no row view is needed.
        bills.listView.performItemClick(null, 1, 1);
        waitFor("the bill's detail", 30_000, () -> activity.currentFragment instanceof OrderReversalFragment
                && ((OrderReversalFragment) activity.currentFragment).orderRow != null);
        OrderReversalFragment detail = (OrderReversalFragment) activity.currentFragment;
        waitFor("the bill's lines", 30_000, () -> detail.adapter.getCount() == 1 && !detail.progressView.isShowing());
        pump(1000);
        assertTrue(texts(), text("清泉矿泉水550ml") != null && text("待还：2箱") != null && text("东街便利店") != null);
        back();
        // Two steps back: the detail first, then the bill list.
        back();

        openReport("出库查询");
        StockOutFragment sales = (StockOutFragment) activity.currentFragment;
        // Tab 0 of the outbound query holds the sales (销售).
        StockOutChildFragment tab = (StockOutChildFragment) sales.listAdapter.getItem(0); // 销售
        waitFor("the sales", 30_000, () -> (tab.adapter != null && tab.adapter.getCount() > 0) || ShadowToast.shownToastCount() > later);
        assertEquals(toast(), 2, tab.adapter.getCount()); // the day, then the sale
        assertEquals("共1单。", tab.countText.getText().toString());
        assertEquals("  合计：48.00", tab.totalText.getText().toString());
        tab.listView.performItemClick(null, 1, 1);
        waitFor("the sale's detail", 30_000, () -> activity.currentFragment != sales && text("清泉矿泉水550ml") != null);
    }

    /**
     * Used as an assertion message; it shows null when no toast has been shown.
     */
    static String toast() {
        return "toast: " + ShadowToast.getTextOfLatestToast();
    }
}
