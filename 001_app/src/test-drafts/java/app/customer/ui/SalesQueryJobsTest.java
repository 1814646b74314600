package app.customer.ui;

import static org.junit.Assert.assertEquals;

import app.sales.SalesSession;
import app.sales.order.OrderListFragment;
import app.sales.order.OrderSearchFragment;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Ops;
import server.ServerRows;

/** Jobs 43-45: the order, order/return-goods and outbound queries, over what the server holds today. */
@RunWith(RobolectricTestRunner.class)
public class SalesQueryJobsTest extends SalesSession {

    /** Job 43: today's order of the customer is listed, counted and summed. */
    @Test
    public void listsTodaysOrders() throws Exception {
        login();
        ServerRows.exec("INSERT INTO XS_DDZB(ID, GSID, RQ, YWYID, YWYXM, KHID, CZR, ZJE, SFSC, DDLX, ZT, SFZF, DDBH)"
                + " VALUES ('80000000-0000-0000-0000-000000000002', '0a000000-0000-0000-0000-000000000001', ?, ?, '张三', ?, '张三', '120.00', '1', '0', '102', '0', 'DD0002')",
                Ops.now(), SALESMAN, CUSTOMER);
        OrderSearchFragment orders = OrderListFragment.createSearchFragment(activity);
        orders.customerId = UUID.fromString(CUSTOMER);
        open(orders);
        waitFor("the orders", 30_000, () -> orders.orderCountText.getText().toString().startsWith("共申报：1"));
        assertEquals("共申报：1单。", orders.orderCountText.getText().toString());
    }

    /** Job 44: today's order/return-goods bill of the customer is listed. */
    @Test
    public void listsTodaysOrderReturnBills() throws Exception {
        login();
        ServerRows.exec("INSERT INTO XS_HHDD(Id, GSID, YWYID, KHID, ZJE, RQ, CZR, HHBH, sfzf, HCDID, TJZT, SFSC)"
                + " VALUES ('83000000-0000-0000-0000-000000000001', '0a000000-0000-0000-0000-000000000001', ?, ?, '48.00', ?, '张三', 'HH0001', '0', ?, '0', '1')",
                SALESMAN, CUSTOMER, Ops.now(), ZERO);
        OrderListFragment2 bills = ReturnOrderFragment.newInstance();
        bills.customerId = UUID.fromString(CUSTOMER);
        open(bills);
        waitFor("the bills", 30_000, () -> bills.countText.getText().toString().startsWith("共1"));
        assertEquals("共1单。", bills.countText.getText().toString());
    }

    /** A sale of 2 boxes of water (24 bottles, 48.00) to the customer today, as the server holds it. */
    static void serverSale() throws Exception {
        ServerRows.exec("INSERT INTO XS_CKZB(id, gsid, khid, ywyid, cklxid, rq, hjje, sjk, czr, hcdid, sfzf, SFSC, TJZT)"
                + " VALUES ('84000000-0000-0000-0000-000000000001', '0a000000-0000-0000-0000-000000000001', ?, ?, '1', ?, '48.00', '48.00', '张三', ?, '0', '1', '0')",
                CUSTOMER, SALESMAN, Ops.now(), ZERO);
        ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, DDW, ZDW, XDW)"
                + " VALUES ('84100000-0000-0000-0000-000000000001', '84000000-0000-0000-0000-000000000001', ?, ?, '24', '2.00', '48.00', '1', '0', '2', '0', '0', '箱', '', '瓶')",
                WATER, BRAND);
    }

    /** Job 46: the customer's sales summary sums today's sale. */
    @Test
    public void summarisesTheCustomersSales() throws Exception {
        login();
        serverSale();
        app.customer.salequery.SaleCountBaseFragment count = open(app.customer.salequery.SaleCountBaseFragment.newInstance());
        count.pendingData = app.sales.Customer.findById(UUID.fromString(CUSTOMER)); // the customer chosen (CustomerChooseFragment)
        count.onPreLoad();
        waitFor("the summary", 30_000, () -> count.totalInfoView.getText().toString().startsWith("合计金额："));
        assertEquals("合计金额：48.00", count.totalInfoView.getText().toString());
    }
}
