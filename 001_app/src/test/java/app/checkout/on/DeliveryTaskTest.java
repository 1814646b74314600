package app.checkout.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrilor.fenxiao.R;

import app.data.Row;

import app.sales.SalesJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 38: the delivery task of the visited store (配送任务), up to the delivery screen of its order (job 39 starts there). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTaskTest extends SalesJobs {
    static final String ORDER = "81000000-0000-0000-0000-000000000001", LINE = "81100000-0000-0000-0000-000000000001",
            VAN = "0e000000-0000-0000-0000-000000000002", NUMBER = "DD209912310001";

    /**
     * An order of 24 bottles of water for 东街便利店, loaded on the salesman's van to be delivered today (ZT 104), as
     * the back office leaves it for the van's download (download_xs_ddzb_2_ps: its lines are XS_CKCB rows).
     */
    static void deliveryOrder() throws Exception {
        String now = server.Ops.now();
        server.ServerRows.exec("INSERT INTO XS_DDZB(ID, GSID, RQ, YWYID, YWYXM, KHID, CZR, ZJE, SFSC, DDLX, ZT, SFZF, DDBH, FHRQ, FHCKID, PSYWYID, CLID, DJLY)"
                + " VALUES (?, '0a000000-0000-0000-0000-000000000001', ?, ?, '张三', ?, '张三', '48.00', '1', '1401', '104', '0', ?, ?, ?, ?, ?, '0')",
                ORDER, now, SALESMAN, CUSTOMER, NUMBER, now.substring(0, 10), VAN, SALESMAN, ZERO);
        server.ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, DDZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, XSDWLX)"
                + " VALUES (?, ?, ?, ?, ?, '24', '2.00', '48.00', '1201', '0', '2', '0', '0', '0')", LINE, ZERO, ORDER, WATER, BRAND);
    }

    /** The grid's PSRW tile: the delivery task on its 待配送 tab, with the order of today. */
    DeliveryOrderFragment task() throws Exception {
        deliveryOrder();
        // the van's stock report of today as the server keeps it (no goods in or out yet today)
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?, RKSL = '0', CKSL = '0', TZSL = '0', YCKSL = '0'", app.util2.DateUtils.getTodayString());
        server.ServerRows.exec("INSERT INTO XS_YWYKQZB(ID, YWYID, RQ, QDSJ, ALILAT, ALILNG, ADDR) VALUES ('6a000000-0000-0000-0000-000000000001', ?,"
                + " LEFT(NOW_S(), 10), NOW_S(), '30.274', '120.155', '东街1号')", SALESMAN); // the salesman signed in today
        businessGrid();
        tile("PSRW").colorBar.performClick();
        waitFor("the delivery task", 30_000, () -> activity.currentFragment instanceof DeliveryOrderFragment);
        DeliveryOrderFragment task = (DeliveryOrderFragment) activity.currentFragment;
        waitFor("today's order", 30_000, () -> text("东街便利店 (1单)") != null);
        return task;
    }

    /**
     * Job 38 (and the start of 39): the store's delivery task lists the order to deliver today on its 待配送 tab
     * (1 order, 48.00), and the row's 配送 opens the delivery of its goods (配送出库) once the server confirms
     * the order is still to be delivered (sjsc_sffhsk: status 104).
     */
    @Test
    public void listsTheOrderToDeliverAndOpensIt() throws Exception {
        DeliveryOrderFragment task = task();
        assertEquals(1, task.tabIndex); // 待配送
        assertEquals("1", task.orderCountText.getText().toString());
        assertEquals("48.00", task.totalAmountText.getText().toString());
        find(R.id.btn_ps).performClick(); // the customer's 配送
        waitFor("the delivery", 30_000, () -> activity.currentFragment instanceof SalesFragment);
        SalesFragment delivery = (SalesFragment) activity.currentFragment;
        waitFor("the order's goods", 30_000, () -> delivery.cartData.getTableCount() > 0 && delivery.cartData.getTable(0).getRowCount() > 0);
        assertTrue(texts(), text("配送出库") != null && text("东街便利店") != null);
        assertEquals(ORDER, delivery.sourceOrders.getTable(0).getRow(0).getUuid("id").toString());
        Row line = delivery.cartData.getTable(0).getRow(0);
        assertEquals(WATER, line.getUuid("ProductID").toString());
    }
}
