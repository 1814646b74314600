package app.checkout.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrilor.fenxiao.R;

import app.data.Row;

import app.sales.SalesJobs;

import org.junit.Test;
import java.util.List;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The delivery task of the visited store (配送任务), the delivery of its order and its on-site settlement. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTaskTest extends SalesJobs {
    /**
     * Fixed ids let the checks find the order and its line. NUMBER also appears in the order's
     * dialog and in the refusal message.
     */
    static final String ORDER = "81000000-0000-0000-0000-000000000001", LINE = "81100000-0000-0000-0000-000000000001",
            VAN = "0e000000-0000-0000-0000-000000000002", NUMBER = "209912001";

    /**
     * An order of 24 bottles of water for 东街便利店, loaded on the salesman's van to be delivered today (ZT 104), as
     * the back office leaves it for the van's download (download_xs_ddzb_2_ps: its lines are XS_CKCB rows).
     */
    static void deliveryOrder() throws Exception {
        // One instant serves both columns: RQ takes it whole, and FHRQ takes its first ten
        // characters, the server's day.
        String now = server.Ops.now();
        // ZJE 48.00 is the line's 24 × 2.00. PSYWYID and CLID tie the delivery to this salesman
        // and the van.
        server.ServerRows.exec("INSERT INTO XS_DDZB(ID, GSID, RQ, YWYID, YWYXM, KHID, CZR, ZJE, SFSC, DDLX, ZT, SFZF, DDBH, FHRQ, FHCKID, PSYWYID, CLID, DJLY)"
                + " VALUES (?, '0a000000-0000-0000-0000-000000000001', ?, ?, '张三', ?, '张三', '48.00', '1', '1401', '104', '0', ?, ?, ?, ?, ?, '0')",
                ORDER, now, SALESMAN, CUSTOMER, NUMBER, now.substring(0, 10), VAN, SALESMAN, ZERO);
        // The line sits on no bill yet (CKZBID is ZERO) and hangs on the order by DDZBID. DSL's 2
        // boxes make the 24 bottles.
        server.ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, DDZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, XSDWLX)"
                + " VALUES (?, ?, ?, ?, ?, '24', '2.00', '48.00', '1201', '0', '2', '0', '0', '0')", LINE, ZERO, ORDER, WATER, BRAND);
    }

    /**
     * As in the van sale tests, the settlement's spinners are selected through the user's path.
     */
    @Override
    protected boolean usesRealSpinnerSelection() {
        return true;
    }

    /** The user waits a second (the app ignores a press within 800 ms of the last). */
    void pause() throws Exception {
        // Robolectric's clock moves only when advanced. Without this, the 800 ms guard drops the
        // next press.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        pump(1000);
    }

    /** 结账 on the delivery: the settlement, no ticket, 提交's question answered (the submit is the caller's). */
    void settleWithoutTicket() throws Exception {
        pause();
        find(R.id.btn_payment).performClick();
        // The no-print radio is waited for too, since it is pressed next.
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CalculateOrderTotalFragment && find(R.id.rbtn0) != null);
        find(R.id.rbtn0).performClick(); // no print
        pause();
        answer("确定"); // 确定提交吗？
    }

    /** The grid's PSRW tile: the delivery task on its 待配送 tab, with the order of today. */
    DeliveryOrderFragment task() throws Exception {
        // The order must be on the server before the grid opens, so that the task finds it.
        deliveryOrder();
        // the van's stock report of today as the server keeps it (no goods in or out yet today)
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?, RKSL = '0', CKSL = '0', TZSL = '0', YCKSL = '0'", server.Ops.now().substring(0, 10)); // the server's day, the one the app takes at login
        server.ServerRows.exec("INSERT INTO XS_YWYKQZB(ID, YWYID, RQ, QDSJ, ALILAT, ALILNG, ADDR) VALUES ('6a000000-0000-0000-0000-000000000001', ?,"
                + " LEFT(NOW_S(), 10), NOW_S(), '30.274', '120.155', '东街1号')", SALESMAN); // the salesman signed in today
        businessGrid();
        tile("PSRW").colorBar.performClick();
        waitFor("the delivery task", 30_000, () -> activity.currentFragment instanceof DeliveryOrderFragment);
        DeliveryOrderFragment task = (DeliveryOrderFragment) activity.currentFragment;
        // The store's label with its count shows that the order has reached the device.
        waitFor("today's order", 30_000, () -> text("东街便利店 (1单)") != null);
        return task;
    }

    /**
     * The store's delivery task lists the order to deliver today on its 待配送 tab
     * (1 order, 48.00); its 地图, at the store, shows the order there and lists it; the listed store opens the
     * order's 配送信息, whose 配送 opens the delivery of its goods (配送出库). Paid on site (settlement, no print, 提交 +
     * 确定), the server holds one sale bill (303, 48.00) for the store that is the delivery of the order (DDZBID, its
     * one line too: 24 bottles, 48.00, the line the device keeps), and the order as delivered (ZT 105), on the
     * server and on the device.
     */
    @Test
    public void deliversTheOrderAndSettlesIt() throws Exception {
        // Read when the map opens. It is cleared once the order shows there, since system
        // properties outlast the test in the same JVM.
        System.setProperty("fenxiao.location", "30.2750,120.1560"); // at 东街便利店
        DeliveryOrderFragment task = task();
        // Tab 1 is 待配送; 已配送 is 2.
        assertEquals(1, task.tabIndex); // 待配送
        assertEquals("1", task.orderCountText.getText().toString());
        // The order's ZJE, 48.00.
        assertEquals("48.00", task.totalAmountText.getText().toString());
        find(R.id.distribution_task_head_map).performClick(); // 地图
        waitFor("the order on the map", 30_000, () -> activity.currentFragment instanceof DistributionTaskMapFragment
                && ((DistributionTaskMapFragment) activity.currentFragment).orderRecords != null
                && ((DistributionTaskMapFragment) activity.currentFragment).orderRecords.getRowCount() == 1);
        System.clearProperty("fenxiao.location");
        DistributionTaskMapFragment map = (DistributionTaskMapFragment) activity.currentFragment;
        assertEquals(ORDER, map.orderRecords.getRow(0).getString("ddzbid"));
        map.naviIcon.performClick(); // the map's list
        waitFor("the listed store", 30_000, () -> find(R.id.linearLayout_distribution) != null && text("东街便利店") != null);
        find(R.id.linearLayout_distribution).performClick();
        waitFor("the order's dialog", 30_000, () -> text("配送信息：" + NUMBER) != null);
        find(R.id.button_customerInformation_distribution).performClick(); // 配送
        waitFor("the delivery", 30_000, () -> activity.currentFragment instanceof SalesFragment);
        SalesFragment delivery = (SalesFragment) activity.currentFragment;
        waitFor("the order's goods", 30_000, () -> delivery.cartData.getTableCount() > 0 && delivery.cartData.getTable(0).getRowCount() > 0);
        assertTrue(texts(), text("配送出库") != null && text("东街便利店") != null);
        assertEquals(ORDER, delivery.sourceOrders.getTable(0).getRow(0).getUuid("id").toString());
        Row line = delivery.cartData.getTable(0).getRow(0);
        assertEquals(WATER, line.getUuid("ProductID").toString());
        // settled on site
        settleWithoutTicket();
        watchModalMessages();
        find(R.id.miSubmit).performClick();
        // The wait ends on either a message or a bill, so a refusal fails at once instead of after
        // 60 seconds.
        waitFor("the bill on the server", 60_000, () -> !said().isEmpty() || !serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).isEmpty());
        assertEquals(said().toString(), List.of(), said());
        List<Map<String, String>> bills = serverRows("SELECT ID, DDZBID, CKLXID, HJJE FROM XS_CKZB WHERE KHID = ?", CUSTOMER);
        assertEquals(1, bills.size());
        assertEquals(ORDER, bills.get(0).get("DDZBID")); // the bill is the delivery of the order
        assertEquals("303", bills.get(0).get("CKLXID"));
        // Compared by value, so 48 and 48.00 both pass.
        assertEquals(0, new java.math.BigDecimal(48).compareTo(new java.math.BigDecimal(bills.get(0).get("HJJE"))));
        String bill = bills.get(0).get("ID");
        // the device keeps the bill as sent, and the order as delivered (OrderState.FH), out of its delivery list
        waitFor("the order delivered on the device", 30_000, () -> localRows("SELECT ID FROM XS_DDZB WHERE ID = ? AND ZT = '105'", ORDER).getRowCount() == 1);
        app.data.Table kept = localRows("SELECT ID FROM XS_CKCB WHERE CKZBID = ?", bill);
        assertEquals(1, kept.getRowCount());
        List<Map<String, String>> lines = serverRows("SELECT ID, CPID, DDZBID, SL, JE FROM XS_CKCB WHERE CKZBID = ?", bill);
        // Exactly one line: the line is sent once, not again with the bill.
        assertEquals(1, lines.size()); // the bill's one line, once
        Map<String, String> sold = lines.get(0);
        // The server's line keeps the id the device gave it.
        assertEquals(kept.getRow(0).getString("id"), sold.get("ID"));
        assertEquals(WATER, sold.get("CPID"));
        assertEquals(ORDER, sold.get("DDZBID"));
        assertEquals(0, new java.math.BigDecimal(24).compareTo(new java.math.BigDecimal(sold.get("SL"))));
        assertEquals(0, new java.math.BigDecimal(48).compareTo(new java.math.BigDecimal(sold.get("JE"))));
        // the server holds the order as delivered (OrderState.FH), so a second delivery is refused by its online check
        assertEquals("105", serverRows("SELECT ZT FROM XS_DDZB WHERE ID = ?", ORDER).get(0).get("ZT"));
        // back on the task, its 已配送 tab lists the store and under it the order delivered (its number, 48.00)
        waitFor("the task list", 30_000, () -> activity.currentFragment == task);
        find(R.id.rbtnYPS).performClick();
        waitFor("the 已配送 tab", 30_000, () -> task.tabIndex == 2);
        // Two rows: the store's heading, then its order.
        assertEquals(said().toString(), 2, task.adapter.getCount());
        assertEquals("东街便利店", task.adapter.getItem(0).getString("khmc"));
        Row delivered = task.adapter.getItem(1);
        assertEquals(NUMBER, delivered.getString("ddbh"));
        assertEquals(0, new java.math.BigDecimal(48).compareTo(delivered.getDecimal("hjje")));
        // The total stays 48.00 on the 已配送 tab.
        assertEquals("48.00", task.totalAmountText.getText().toString());
        assertEquals(said().toString(), List.of(), said());
    }

    /**
     * The settlement's online re-check: the back office revokes the delivery (the order back to 101, below 104) after the
     * delivery screen has loaded the order. At 提交 the settlement says so with the order's number and type, takes the
     * order out of the delivery (off the device, back on the task list with 0 orders) and stores nothing on the server.
     */
    @Test
    public void refusesAnOrderTheServerRevoked() throws Exception {
        DeliveryOrderFragment task = task();
        waitFor("the 分车 tab's list", 30_000, () -> task.detailPanel.hasLoaded); // the task reloads it when the user comes back
        find(R.id.btn_ps).performClick();
        waitFor("the delivery", 30_000, () -> activity.currentFragment instanceof SalesFragment);
        SalesFragment delivery = (SalesFragment) activity.currentFragment;
        waitFor("the order's goods", 30_000, () -> delivery.cartData.getTableCount() > 0 && delivery.cartData.getTable(0).getRowCount() > 0);
        // Revoked after the goods are loaded, so only the online check at 提交 can see it.
        server.ServerRows.exec("UPDATE XS_DDZB SET ZT = '101' WHERE ID = ?", ORDER); // the back office revokes the delivery
        settleWithoutTicket();
        find(R.id.miSubmit).performClick();
        waitFor("the refusal", 30_000, () -> text("后台已经撤销了配送") != null);
        // The message is the order's number, its type (普通订单) and the refusal.
        assertEquals(NUMBER + "普通订单，后台已经撤销了配送，不能进行配送，本次配送将移除该订单", text("后台已经撤销了配送").getText().toString());
        waitFor("the task list", 30_000, () -> activity.currentFragment == task);
        assertEquals(0, localRows("SELECT ID FROM XS_DDZB WHERE ID = ?", ORDER).getRowCount());
        assertEquals("0", task.orderCountText.getText().toString());
        // the settlement ended at the check (back on the task list): no bill was sent
        assertTrue(serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ? OR DDZBID = ?", CUSTOMER, ORDER).isEmpty());
        // The check leaves the server's order as the back office set it.
        assertEquals("101", serverRows("SELECT ZT FROM XS_DDZB WHERE ID = ?", ORDER).get(0).get("ZT"));
    }
}
