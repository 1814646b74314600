package app.checkout.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrilor.fenxiao.R;

import app.customer.ui.SaleDetailFragment;
import app.customer.ui.StockOutChildFragment;
import app.customer.ui.StockOutFragment;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The red-reverse and amendment, sale side (红冲改单): a van sale, opened from the reports' 出库查询 (StockOutChildFragment -> SaleDetailFragment,
 * RedFlushFragment2's screen), is red-reversed and amended: the device reverses it (a reversing bill of its print id,
 * sent to the server, which marks the original), the cart opens on the copy, the copy is changed and settled as a new
 * bill; a reversed sale is refused a second reversal.
 */
@RunWith(RobolectricTestRunner.class)
public class RedFlushTest extends VanSaleSession {

    /** The grid's CXCK cart on 酒水: one box of water (12 bottles), settled without a ticket. Returns the bill's id. */
    String sellABoxOfWater() throws Exception {
        SaleRowEditor2 water = cart();
        // One press adds one box, 12 bottles, as the copy's quantity of 12 shows later.
        water.dslPlusButton.performClick();
        pump(500);
        // Queued before the press that raises the message.
        answerLater("确定"); // the cart's "in the cart" message
        find(R.id.btn_payment).performClick();
        pause();
        find(R.id.btn_payment).performClick();
        String id = submitSale(R.id.rbtn0); // no ticket
        settled();
        return id;
    }

    /** The app closes the settlement and the cart itself once the sale is kept. */
    void settled() throws Exception {
        // Finished once neither the settlement nor the cart is the current fragment.
        waitFor("the settlement to close", 60_000, () -> !(activity.currentFragment instanceof CardPayment || activity.currentFragment instanceof SalesCartFragment));
        pump(1000);
    }

    /** The reports' 出库查询: today's sale under 销售, pressed: its detail. */
    SaleDetailFragment saleDetail() throws Exception {
        // At most ten backs, so a screen that will not go back cannot loop forever.
        for (int i = 0; i < 10 && dashboard() != activity.currentFragment; i++) back();
        openReport("出库查询");
        StockOutFragment sales = (StockOutFragment) activity.currentFragment;
        StockOutChildFragment tab = (StockOutChildFragment) sales.listAdapter.getItem(0); // 销售
        // More than one entry is required because position 1 is the one pressed.
        waitFor("the sales", 30_000, () -> tab.adapter != null && tab.adapter.getCount() > 1);
        tab.listView.performItemClick(null, 1, 1);
        waitFor("the sale's detail", 30_000, () -> activity.currentFragment instanceof SaleDetailFragment && text("清泉矿泉水550ml") != null);
        return (SaleDetailFragment) activity.currentFragment;
    }

    @Test
    public void reversesASaleAndAmendsIt() throws Exception {
        String sale = sellABoxOfWater();
        // The print id is read only once the device's bill has SFSC 1. It must then match the
        // server's.
        waitFor("the sale on the device", 30_000, () -> localRows("SELECT ID FROM XS_CKZB WHERE ID = ? AND SFSC = 1", sale).getRowCount() == 1);
        String printId = localRows("SELECT PRINTID FROM XS_CKZB WHERE ID = ?", sale).getRow(0).getString("PRINTID");
        assertTrue(printId, !ZERO.equals(printId)); // the bills of one settlement share its print id
        assertEquals(printId, serverRows("SELECT PRINTID FROM XS_CKZB WHERE ID = ?", sale).get(0).get("PRINTID"));
        // The amount of one box. Every later total is checked as a negation or a multiple of it.
        BigDecimal box = decimal(localRows("SELECT HJJE FROM XS_CKZB WHERE ID = ?", sale).getRow(0), "HJJE"); // a box at the row's price
        // Set on the server only. The detail shows 0.125 as 0.13, rounded half up, where half-even
        // rounding would show 0.12.
        server.ServerRows.exec("UPDATE XS_CKZB SET ML = '0.125', MLJE = '0.125' WHERE ID = ?", sale); // a discount of 3 decimals

        saleDetail();
        assertTrue(texts(), text("优惠：0.13") != null); // shown rounded to 2
        answer("红冲改单"); // 红冲改单，先红冲原单，再进行新单编辑 ... 您确认要操作红冲改单么？
        find(R.id.btnRedModify).performClick();
        waitFor("the amended copy in the cart", 30_000, () -> activity.currentFragment instanceof SalesCartFragment && water() != null);
        // the device reversed the sale (a reversing bill of the same print id) and sent the reversal
        app.data.Table bills = localRows("SELECT ID, HCDID, HJJE, SFSC FROM XS_CKZB WHERE PRINTID = ? ORDER BY HJJE", printId);
        assertEquals(2, bills.getRowCount());
        // ORDER BY HJJE puts the negative reversal first and the original second.
        String reversal = bills.getRow(0).getString("ID");
        assertEquals(sale, bills.getRow(0).getString("HCDID"));
        // compareTo, not equals, so amounts of different scale (12.0 and 12.00) still count as
        // equal.
        assertEquals(0, box.negate().compareTo(decimal(bills.getRow(0), "HJJE")));
        // Both bills carry the sale's id in HCDID. The reversal points at it, and the original is
        // marked with its own id.
        assertEquals(sale, bills.getRow(1).getString("HCDID")); // the original marked reversed
        // The reversal's line takes the box back: -12 bottles.
        assertEquals(-12, localRows("SELECT SL FROM XS_CKCB WHERE CKZBID = ?", reversal).getRow(0).getInt("SL"));
        waitFor("the reversal on the server", 30_000, () -> serverRows("SELECT ID FROM XS_CKCB WHERE CKZBID = ?", reversal).size() == 1);
        assertEquals(sale, serverRows("SELECT HCDID FROM XS_CKZB WHERE ID = ?", sale).get(0).get("HCDID"));
        Map<String, String> sent = serverRows("SELECT HCDID, HJJE, CKLXID FROM XS_CKZB WHERE ID = ?", reversal).get(0);
        assertEquals(sale, sent.get("HCDID"));
        assertEquals(0, box.negate().compareTo(new BigDecimal(sent.get("HJJE"))));
        assertEquals(0, new BigDecimal("-12").compareTo(new BigDecimal(serverRows("SELECT SL FROM XS_CKCB WHERE CKZBID = ?", reversal).get(0).get("SL"))));

        // the copy holds the sale's box of water; the user makes it two boxes and settles: a new bill
        SaleRowEditor2 water = water();
        assertEquals(0, new BigDecimal(12).compareTo(decimal(water.currentRow, "quantity")));
        water.dslPlusButton.performClick();
        pump(500);
        assertEquals(0, new BigDecimal(24).compareTo(decimal(water.currentRow, "quantity")));
        // Pressed up to three times, each press followed by a pause, until the settlement opens.
        for (int i = 0; i < 3 && !(activity.currentFragment instanceof CardPayment); i++) {
            find(R.id.btn_payment).performClick();
            pause();
        }
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CardPayment && find(R.id.rbtn0) != null);
        find(R.id.rbtn0).performClick(); // no ticket
        pause();
        answer("确定"); // 确定提交吗？
        find(R.id.miSubmit).performClick();
        // The amended bill is the customer's only server bill with HCDID still ZERO. The original
        // and the reversal both carry the sale's id.
        waitFor("the amended sale on the server", 60_000, () -> serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ? AND HCDID = ?", CUSTOMER, ZERO).size() == 1);
        String amended = serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ? AND HCDID = ?", CUSTOMER, ZERO).get(0).get("ID");
        waitFor("its line", 30_000, () -> !serverRows("SELECT ID FROM XS_CKCB WHERE CKZBID = ?", amended).isEmpty());
        settled();
        // Two boxes, so twice the original amount.
        assertEquals(0, box.add(box).compareTo(new BigDecimal(serverRows("SELECT HJJE FROM XS_CKZB WHERE ID = ?", amended).get(0).get("HJJE"))));
        Map<String, String> line = serverRows("SELECT SL, JE, XSLX, SALETYPE FROM XS_CKCB WHERE CKZBID = ?", amended).get(0);
        assertEquals(0, new BigDecimal(24).compareTo(new BigDecimal(line.get("SL"))));
        assertEquals(0, box.add(box).compareTo(new BigDecimal(line.get("JE"))));
        assertEquals("1201", line.get("XSLX")); // a normal sale line (SaleType 0: a sale, not a handled one)
        assertEquals("0", line.get("SALETYPE"));
        // On the device: the original, its reversal and the amended bill.
        assertEquals(3, localRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).getRowCount());

        // the reversed sale can't be reversed again (the app is back on its detail)
        assertTrue(screen(), activity.currentFragment instanceof SaleDetailFragment);
        answer("红冲改单");
        find(R.id.btnRedModify).performClick();
        waitFor("the refusal", 30_000, () -> heard("该单已经红冲过！"));
        pump(1000);
        // Still three bills on the server, because the refusal sent nothing.
        assertEquals(3, serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).size());
        assertEquals(sale, serverRows("SELECT HCDID FROM XS_CKZB WHERE ID = ?", sale).get(0).get("HCDID"));
        // The refusal is the only message of the test.
        assertEquals(said().toString(), 1, said().size());
    }

    /**
     * 红冲撤单 from the detail's menu: the server's word decides first (sjsc_sfhc: a bill whose money was handed in is
     * refused), then the sale is reversed on the device, the reversal sent and the original marked on the server.
     */
    @Test
    public void revokesASaleTheServerStillAllows() throws Exception {
        String sale = sellABoxOfWater();
        SaleDetailFragment detail = saleDetail();
        // Set after the detail has opened, so the refusal below can only come from the check made
        // when 红冲撤单 is pressed.
        server.ServerRows.exec("UPDATE XS_CKZB SET TJZT = '1' WHERE ID = ?", sale); // the back office confirmed the money handed in
        find(R.id.iv_menu).performClick();
        pump(500);
        answer("红冲撤单"); // 之前与此单一起提交的单据，也将被一起红冲掉。
        detail.popupMenu.getMenu().performIdentifierAction(R.id.m_hc, 0);
        waitFor("the refusal", 30_000, () -> heard("该单据已操作上交款确认，终端不能进行红冲"));
        pump(1000);
        // The refusal left no reversal on the device and the sale still unmarked on the server.
        assertEquals(1, localRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).getRowCount());
        assertEquals(ZERO, serverRows("SELECT HCDID FROM XS_CKZB WHERE ID = ?", sale).get(0).get("HCDID"));

        // Cleared on the same open detail, and the same steps repeated.
        server.ServerRows.exec("UPDATE XS_CKZB SET TJZT = '0' WHERE ID = ?", sale);
        find(R.id.iv_menu).performClick();
        pump(500);
        answer("红冲撤单");
        detail.popupMenu.getMenu().performIdentifierAction(R.id.m_hc, 0);
        waitFor("the reversal", 30_000, () -> heard("红冲成功！"));
        app.data.Table bills = localRows("SELECT ID, HCDID, HJJE FROM XS_CKZB WHERE KHID = ? ORDER BY HJJE", CUSTOMER);
        assertEquals(2, bills.getRowCount());
        String reversal = bills.getRow(0).getString("ID");
        assertEquals(sale, bills.getRow(0).getString("HCDID"));
        assertEquals(sale, bills.getRow(1).getString("HCDID"));
        // The two bills' amounts are exact opposites.
        assertEquals(0, decimal(bills.getRow(1), "HJJE").negate().compareTo(decimal(bills.getRow(0), "HJJE")));
        waitFor("the reversal on the server", 30_000, () -> serverRows("SELECT ID FROM XS_CKCB WHERE CKZBID = ?", reversal).size() == 1);
        assertEquals(sale, serverRows("SELECT HCDID FROM XS_CKZB WHERE ID = ?", sale).get(0).get("HCDID"));
        assertEquals(sale, serverRows("SELECT HCDID FROM XS_CKZB WHERE ID = ?", reversal).get(0).get("HCDID"));
        assertEquals(0, new BigDecimal("-12").compareTo(new BigDecimal(serverRows("SELECT SL FROM XS_CKCB WHERE CKZBID = ?", reversal).get(0).get("SL"))));
        // the detail refreshes once the reversal is up (startCheckUpload); the screen stays on the bill
        waitFor("the upload check", 30_000, () -> detail.checkTimer != null && localRows("SELECT SFSC FROM XS_CKZB WHERE ID = ?", reversal).getRow(0).getInt("SFSC") == 1);
        // By now the timer exists and the reversal has SFSC 1. The pause lets the refresh run
        // before the screen is checked.
        pump(2000);
        assertTrue(screen(), activity.currentFragment == detail);
        // Two messages: the refusal and 红冲成功！.
        assertEquals(said().toString(), 2, said().size());
    }

    /**
     * 红冲撤单 of a delivery (as DeliveryTaskTest makes it): the bill has an order behind it, so
     * the server rolls it back (rollback_sale_order: the bill voided, the order back to be delivered, ZT 104) and
     * answers the order, which the device stores again with its lines.
     */
    @Test
    public void revokesADeliveryOnTheServer() throws Exception {
        // The order starts at ZT 104. The delivery takes it to 105, and the rollback takes it back
        // to 104.
        String order = "81000000-0000-0000-0000-000000000001", now = server.Ops.now();
        server.ServerRows.exec("INSERT INTO XS_DDZB(ID, GSID, RQ, YWYID, YWYXM, KHID, CZR, ZJE, SFSC, DDLX, ZT, SFZF, DDBH, FHRQ, FHCKID, PSYWYID, CLID, DJLY)"
                + " VALUES (?, '0a000000-0000-0000-0000-000000000001', ?, ?, '张三', ?, '张三', '48.00', '1', '1401', '104', '0', '2099001', ?,"
                + " '0e000000-0000-0000-0000-000000000002', ?, ?, '0')", order, now, SALESMAN, CUSTOMER, now.substring(0, 10), SALESMAN, ZERO);
        server.ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, DDZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, XSDWLX)"
                + " VALUES ('81100000-0000-0000-0000-000000000001', ?, ?, ?, ?, '24', '2.00', '48.00', '1201', '0', '2', '0', '0', '0')", ZERO, order, WATER, BRAND);
        server.ServerRows.exec("INSERT INTO XS_DDCB(ID, DDZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL)"
                + " VALUES ('81200000-0000-0000-0000-000000000001', ?, ?, ?, '24', '2.00', '48.00', '1201', '0', '2')", order, WATER, BRAND);
        // Stock rows are dated to the server's day with their movements zeroed, so today's stock
        // is the one the app loads.
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?, RKSL = '0', CKSL = '0', TZSL = '0', YCKSL = '0'", now.substring(0, 10)); // the server's day, the one the app takes at login
        server.ServerRows.exec("INSERT INTO XS_YWYKQZB(ID, YWYID, RQ, QDSJ, ALILAT, ALILNG, ADDR) VALUES ('6a000000-0000-0000-0000-000000000001', ?,"
                + " LEFT(NOW_S(), 10), NOW_S(), '30.274', '120.155', '东街1号')", SALESMAN);
        businessGrid();
        tile("PSRW").colorBar.performClick();
        waitFor("today's order", 30_000, () -> activity.currentFragment instanceof app.checkout.on.DeliveryOrderFragment && text("东街便利店 (1单)") != null);
        find(R.id.btn_ps).performClick(); // 配送
        waitFor("the delivery", 30_000, () -> activity.currentFragment instanceof app.checkout.on.SalesFragment);
        app.checkout.on.SalesFragment delivery = (app.checkout.on.SalesFragment) activity.currentFragment;
        waitFor("the order's goods", 30_000, () -> delivery.cartData.getTableCount() > 0 && delivery.cartData.getTable(0).getRowCount() > 0);
        pause();
        find(R.id.btn_payment).performClick();
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof app.checkout.on.CalculateOrderTotalFragment && find(R.id.rbtn0) != null);
        find(R.id.rbtn0).performClick(); // no print
        pause();
        answer("确定"); // 确定提交吗？
        watchModalMessages();
        find(R.id.miSubmit).performClick();
        waitFor("the bill on the server", 60_000, () -> !serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).isEmpty());
        String bill = serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).get(0).get("ID");
        assertEquals(SALESMAN, serverRows("SELECT YWYID FROM XS_CKZB WHERE ID = ?", bill).get(0).get("YWYID")); // so 出库查询 lists it
        // Both the device's and the server's copy of the order must reach 105 before the detail is
        // opened.
        waitFor("the order delivered", 30_000, () -> localRows("SELECT ID FROM XS_DDZB WHERE ID = ? AND ZT = '105'", order).getRowCount() == 1
                && "105".equals(serverRows("SELECT ZT FROM XS_DDZB WHERE ID = ?", order).get(0).get("ZT")));
        waitFor("the bill kept", 30_000, () -> localRows("SELECT ID FROM XS_CKZB WHERE ID = ? AND SFSC = 1", bill).getRowCount() == 1);
        settled();

        SaleDetailFragment detail = saleDetail();
        find(R.id.iv_menu).performClick();
        pump(500);
        answer("红冲撤单"); // 之前与此单一起提交的单据，也将被一起红冲掉。
        detail.popupMenu.getMenu().performIdentifierAction(R.id.m_hc, 0);
        waitFor("the reversal", 30_000, () -> heard("红冲成功！"));
        pump(2000);
        // the server rolled the delivery back: the bill voided, the order to be delivered again (配货 104)
        assertEquals("1", serverRows("SELECT SFZF FROM XS_CKZB WHERE ID = ?", bill).get(0).get("SFZF"));
        assertEquals("104", serverRows("SELECT ZT FROM XS_DDZB WHERE ID = ?", order).get(0).get("ZT"));
        // One server bill: the rollback voided it instead of adding a reversing bill.
        assertEquals(1, serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).size()); // no reversal was made on the device
        // the device stored the order it answered, with its line
        assertEquals(1, localRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).getRowCount());
        // The device also keeps a single bill, and it holds the answered order's line again.
        app.data.Table lines = localRows("SELECT CPID, SL FROM XS_DDCB WHERE DDZBID = ?", order);
        assertEquals(1, lines.getRowCount());
        assertEquals(WATER, lines.getRow(0).getString("CPID"));
        assertEquals(24, lines.getRow(0).getInt("SL"));
        // no reversing bill is made, so the upload check (startCheckUpload) keeps waiting on the detail: stopped here
        waitFor("the upload check", 30_000, () -> detail.checkTimer != null);
        detail.checkTimer.cancel();
        assertTrue(screen(), activity.currentFragment == detail);
        // Only 红冲成功！ was said.
        assertEquals(said().toString(), 1, said().size());
    }
}
