package app.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.customer.ui.OrderListFragment2;
import app.customer.ui.OrderReversalFragment;
import app.order.calculate.CheckoutFragment;
import app.order.calculate.SelectProductOrderFragment;
import app.sales.SalesJobs;
import app.sales.order.AddOrderProductFragment;
import app.sales.order.CalculateOrderTotalFragment;
import app.ui.list.SaleItemEditView2;
import app.ui.list.SaleItemView10;
import app.refund2.ReturnOrderProductFragment;
import app.refund2.RefundToOrderFragment;
import app.ui.list.SaleRowView7;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A pre-sale order, an order/return-goods bill and
 * its amendment, a return turned into an order, for the visited store, from the business grid's tiles to the bills
 * the server stored. A phone's height (780dp): the product screens stack their heads above the product list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h780dp")
public class OrderJobsTest extends SalesJobs {

    /**
     * A device's spinner tells its listener of a selection in the next layout and only on a change; the host's
     * calls it at once on every setSelection, and the 订还货 checkout's pay type spinner (CheckoutFragment.setPayType
     * <-> onPayTypeSelected) would recurse for ever.
     */
    @Override
    protected boolean usesRealSpinnerSelection() {
        return true;
    }

    /** The message of the last modal question the user answered (UiHelper's showMessage). */
    volatile String modalMessage;

    /**
     * The user presses OK on the next modal message (UiHelper.showMessage waits on the main thread in its own
     * loop): a helper thread waits for it, keeps its text, presses the positive button and lets the clock run
     * until it is closed (the nested loop needs frames). Call it right before the press that brings it up.
     */
    void okLater() {
        answerLater(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** As okLater, with the button the user presses (DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE). */
    void answerLater(int which) {
        modalMessage = null;
        final Object turn = new Object();
        userTurn = turn; // a later call (or nobody()) ends this one's wait
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end && userTurn == turn) {
                android.app.Dialog d = app.util2.UiHelper.alertDialog;
                if (d instanceof androidx.appcompat.app.AlertDialog) {
                    android.widget.TextView m = null;
                    for (int i = 0; i < 40 && (m == null || m.getText().length() == 0); i++) { // the dialog is laid out in a frame
                        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                        sleepQuietly(50);
                        m = d.findViewById(android.R.id.message);
                    }
                    modalMessage = m == null ? "" : m.getText().toString();
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick());
                    for (int i = 0; i < 200 && app.util2.UiHelper.alertDialog != null; i++) {
                        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                        sleepQuietly(50);
                    }
                    return;
                }
                if (d != null) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                sleepQuietly(50);
            }
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    /** The user waits for the latest okLater/answerLater's message. */
    volatile Object userTurn;

    /** No modal message is expected any more: the user stops waiting for one. */
    void nobody() {
        userTurn = null;
    }

    static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The product screen of this class refuses an empty bill with the app's message; then the water's row under 酒水. */
    <T extends View> T refusesEmptyThenWater(String screen, Class<?> fragment, String refusal, Class<T> row) throws Exception {
        waitFor(screen, 30_000, () -> fragment.isInstance(activity.currentFragment));
        pump(1000);
        okLater();
        find(R.id.btn_payment).performClick();
        pump(1000);
        assertEquals(refusal, modalMessage);
        category("酒水");
        return product(row, "矿泉水");
    }

    /** The user scrolls the product list until the row of this product shows. */
    <T extends View> T product(Class<T> type, String name) throws Exception {
        androidx.recyclerview.widget.RecyclerView products = (androidx.recyclerview.widget.RecyclerView) find(R.id.gridList);
        waitFor("the products", 30_000, () -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        for (int i = 0; row(type, name) == null && i < products.getAdapter().getItemCount(); i++) {
            products.scrollToPosition(i);
            pump(500);
        }
        waitFor("the row of " + name, 30_000, () -> row(type, name) != null);
        return row(type, name);
    }

    static <T extends View> T row(Class<T> type, String name) {
        for (View v : shown()) {
            if (v instanceof SaleRowView7 && type.isInstance(v) && ((SaleRowView7) v).productName.contains(name)) return type.cast(v);
            if (v instanceof SaleItemView10 && type.isInstance(v) && ((SaleItemView10) v).productName.contains(name)) return type.cast(v);
            if (v instanceof SaleItemEditView2 && type.isInstance(v) && ((SaleItemEditView2) v).productName.contains(name)) return type.cast(v);
        }
        return null;
    }

    /** The business grid's DHGL tile, its lower part: today's 订还货 bills (OrderListFragment2), once loaded. */
    void orderReturnGoodsList() throws Exception {
        waitFor("the business grid", 30_000, () -> tile("DHGL") != null);
        pump(1000);
        tile("DHGL").findViewById(R.id.llSearch).performClick();
        waitFor("the 订还货 list", 30_000, () -> activity.currentFragment instanceof OrderListFragment2
                && ((OrderListFragment2) activity.currentFragment).dataLoaded);
        pump(1000);
    }

    static BigDecimal decimal(Row row, String field) {
        return row.getDecimal(row.table.getFieldIndex(field), -1);
    }

    static BigDecimal decimal(String text) {
        return new BigDecimal(text.trim());
    }

    /**
     * 订单申报 from the DDSB tile: the delivery screen (tomorrow), the product screen refuses an empty
     * order, 2 boxes + 3 bottles of water (a box holds 12) = 27 bottles at 22.00, the settlement screen, 提交:
     * the server holds the order for the store with its line.
     */
    @Test
    public void declaresAPreSaleOrder() throws Exception {
        businessGrid();
        tile("DDSB").colorBar.performClick();
        waitFor("the delivery screen", 30_000, () -> text("订单申报") != null && find(R.id.miSubmit) != null);
        click("提交");
        SaleRowView7 water = refusesEmptyThenWater("the product screen", AddOrderProductFragment.class, "请录入要申报的产品信息！", SaleRowView7.class);
        water.quantityPlusButton.performClick();
        water.quantityPlusButton.performClick();
        assertEquals(android.view.View.GONE, water.middleUnitLayout.getVisibility()); // water has no middle unit
        for (int i = 0; i < 3; i++) water.middlePlusButton.performClick(); // the bottles' plus
        pump(500);
        BigDecimal amount = new BigDecimal("594.00");
        assertEquals(0, new BigDecimal(27).compareTo(decimal(water.currentRow, "quantity")));
        assertEquals(0, amount.compareTo(decimal(water.currentRow, "Amount")));

        find(R.id.btn_payment).performClick(); // the cart
        pump(1000);
        find(R.id.btn_payment).performClick(); // to the settlement
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CalculateOrderTotalFragment);
        assertTrue(texts(), text("金额：594.00") != null);
        pump(1000);
        answer("提交");
        find(R.id.miSubmit).performClick();
        waitFor("the order on the server", 60_000, () -> !serverRows("SELECT c.ID FROM XS_DDCB c JOIN XS_DDZB z ON z.ID = c.DDZBID WHERE z.KHID = ?", CUSTOMER).isEmpty());
        pump(1000);
        List<Map<String, String>> orders = serverRows("SELECT * FROM XS_DDZB WHERE KHID = ?", CUSTOMER);
        assertEquals(1, orders.size());
        List<Map<String, String>> lines = serverRows("SELECT * FROM XS_DDCB WHERE DDZBID = ?", orders.get(0).get("ID"));
        assertEquals(1, lines.size());
        assertEquals(WATER, lines.get(0).get("CPID"));
        assertEquals(0, new BigDecimal(27).compareTo(decimal(lines.get(0).get("SL"))));
        assertEquals(0, amount.compareTo(decimal(lines.get(0).get("JE"))));
        assertEquals(0, amount.compareTo(decimal(orders.get(0).get("ZJE"))));
        // back on the business grid, today's orders count it (the app keeps the order it sent)
        waitFor("today's orders", 30_000, () -> text("今日订单 1单 594.00元") != null);
    }

    /**
     * 订还货 from the DHGL tile: an empty bill is refused, 2 boxes + 3 bottles of water, the
     * checkout, 提交: the server stores the bill with its line and numbers it; the app keeps the number (in its
     * bill history, the company keeping what is left of each bill). Then the red-reverse and amendment (红冲改单): the tile's
     * lower part lists the bill, its 红冲修改 reverses it (the server's check, a reversing bill of -27 on the
     * server and the device) and opens a copy for editing; one box less (15 bottles) is saved as the amended bill;
     * the amended bill's 复制 opens a new bill with its product at today's price and no quantity.
     */
    @Test
    public void savesAnOrderReturnGoodsBill() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET SFDHSYFPC = '1' WHERE YHM = 'demo'"); // the company keeps what is left of each bill (分批冲)
        businessGrid();
        tile("DHGL").colorBar.performClick();
        SaleItemEditView2 water = refusesEmptyThenWater("the 订还货 product screen", SelectProductOrderFragment.class, "请录入要订还货的产品信息！", SaleItemEditView2.class);
        water.bigIncButton.performClick();
        water.bigIncButton.performClick();
        for (int i = 0; i < 3; i++) water.smallIncButton.performClick();
        pump(500);
        assertEquals(0, new BigDecimal(27).compareTo(decimal(water.sourceRow, "quantity")));
        assertEquals(0, new BigDecimal("594.00").compareTo(decimal(water.sourceRow, "Amount")));

        okLater(); // "in the cart"
        find(R.id.btn_payment).performClick();
        pump(1000);
        find(R.id.btn_payment).performClick();
        waitFor("the checkout", 30_000, () -> activity.currentFragment instanceof CheckoutFragment);
        pump(1000);
        answer("提交");
        answerLater(android.content.DialogInterface.BUTTON_NEGATIVE); // saved: "go on to deliver the goods?" - no
        find(R.id.miSubmit).performClick();
        waitFor("the bill on the server", 60_000, () -> !serverRows("SELECT c.ID FROM XS_HHDDCB c JOIN XS_HHDD z ON z.ID = c.HHZBID WHERE z.KHID = ?", CUSTOMER).isEmpty());
        waitFor("the checkout closed", 60_000, () -> !(activity.currentFragment instanceof CheckoutFragment));
        assertTrue(String.valueOf(modalMessage), String.valueOf(modalMessage).startsWith("订还货单保存完毕，是否进行还货？"));
        List<Map<String, String>> bills = serverRows("SELECT * FROM XS_HHDD WHERE KHID = ?", CUSTOMER);
        assertEquals(1, bills.size());
        assertEquals(0, new BigDecimal("594.00").compareTo(decimal(bills.get(0).get("ZJE"))));
        assertTrue(bills.get(0).get("HHBH"), bills.get(0).get("HHBH").matches("\\d{9,10}"));
        List<Map<String, String>> lines = serverRows("SELECT * FROM XS_HHDDCB WHERE HHZBID = ?", bills.get(0).get("ID"));
        assertEquals(1, lines.size());
        assertEquals(WATER, lines.get(0).get("CPID"));
        assertEquals(0, new BigDecimal(27).compareTo(decimal(lines.get(0).get("SL"))));
        assertEquals(0, new BigDecimal("594.00").compareTo(decimal(lines.get(0).get("JE"))));
        // the app keeps the bill it sent, and in its history (分批冲) the number the server gave it
        String bill = bills.get(0).get("ID");
        assertEquals(1, localRows("SELECT ID FROM XS_HHDD WHERE ID = ?", bill).getRowCount());
        assertEquals(bills.get(0).get("HHBH"), localRows("SELECT HHBH FROM XS_HHDDHIS WHERE ID = ?", bill).getRow(0).getString(0));

        // Then the red-reverse and amendment (红冲改单): the tile's lower part lists today's bills, the bill's 红冲修改 reverses it on the
        // server and opens a copy of it for editing; one box less is saved as the amended bill.
        orderReturnGoodsList();
        assertTrue(texts(), text("共1单。") != null);
        clickRow("东街便利店");
        waitFor("the bill's detail", 30_000, () -> activity.currentFragment instanceof OrderReversalFragment
                && ((OrderReversalFragment) activity.currentFragment).orderRow != null);
        pump(1000);
        answer("红冲改单");
        okLater(); // a refusal would come as a modal message
        find(R.id.btnRedModify).performClick();
        waitFor("the copy for editing", 60_000, () -> activity.currentFragment instanceof SelectProductOrderFragment || modalMessage != null);
        nobody();
        assertEquals(null, modalMessage);
        pump(1000);
        List<Map<String, String>> reversing = serverRows("SELECT * FROM XS_HHDD WHERE HCDID = ? AND ID <> ?", bill, bill);
        assertEquals(1, reversing.size());
        assertEquals(0, new BigDecimal("-594.00").compareTo(decimal(reversing.get(0).get("ZJE"))));
        assertEquals("2", reversing.get(0).get("HCBZ"));
        List<Map<String, String>> reversed = serverRows("SELECT * FROM XS_HHDDCB WHERE HHZBID = ?", reversing.get(0).get("ID"));
        assertEquals(1, reversed.size());
        assertEquals(WATER, reversed.get(0).get("CPID"));
        assertEquals(0, new BigDecimal(-27).compareTo(decimal(reversed.get(0).get("SL"))));
        assertEquals(bill, serverRows("SELECT HCDID FROM XS_HHDD WHERE ID = ?", bill).get(0).get("HCDID")); // marked reversed by itself
        // on the device: the original marked reversed by itself, the reversing bill kept, the customer's stock of water back to 0
        app.data.Row original = localRows("SELECT HCDID, HCBZ, BZ FROM XS_HHDD WHERE ID = ?", bill).getRow(0);
        assertEquals(bill, original.getString(0));
        assertTrue(original.getString(2), original.getString(2).startsWith("红冲（原单），"));
        assertEquals(1, localRows("SELECT ID FROM XS_HHDD WHERE ID = ? AND HCDID = ?", reversing.get(0).get("ID"), bill).getRowCount());

        SaleItemEditView2 copy = product(SaleItemEditView2.class, "矿泉水");
        assertEquals(0, new BigDecimal(27).compareTo(decimal(copy.sourceRow, "quantity")));
        copy.bigDecButton.performClick();
        pump(500);
        assertEquals(0, new BigDecimal(15).compareTo(decimal(copy.sourceRow, "quantity")));
        assertEquals(0, new BigDecimal("330.00").compareTo(decimal(copy.sourceRow, "Amount")));
        find(R.id.btn_payment).performClick();
        waitFor("the checkout", 30_000, () -> activity.currentFragment instanceof CheckoutFragment);
        pump(1000);
        answer("提交");
        answerLater(android.content.DialogInterface.BUTTON_NEGATIVE);
        find(R.id.miSubmit).performClick();
        waitFor("the amended bill on the server", 60_000, () -> !serverRows("SELECT c.ID FROM XS_HHDDCB c JOIN XS_HHDD z ON z.ID = c.HHZBID WHERE z.KHID = ? AND c.SL = '15'", CUSTOMER).isEmpty());
        waitFor("the checkout closed", 60_000, () -> !(activity.currentFragment instanceof CheckoutFragment));
        List<Map<String, String>> amended = serverRows("SELECT * FROM XS_HHDD WHERE KHID = ? AND ID NOT IN (?, ?)", CUSTOMER, bill, reversing.get(0).get("ID"));
        assertEquals(1, amended.size());
        assertEquals(0, new BigDecimal("330.00").compareTo(decimal(amended.get(0).get("ZJE"))));
        assertTrue(amended.get(0).get("HHBH"), amended.get(0).get("HHBH").matches("\\d{9,10}"));
        assertEquals(1, localRows("SELECT ID FROM XS_HHDD WHERE ID = ?", amended.get(0).get("ID")).getRowCount());
        assertEquals(0, new BigDecimal(15).compareTo(new BigDecimal(localRows("SELECT SL FROM XS_KHDHKC WHERE KHID = ? AND CPID = ?", CUSTOMER, WATER).getRow(0).getString(0))));

        // 复制: the amended bill's copy opens a new bill with its product at today's price and no quantity
        String amendedId = amended.get(0).get("ID");
        waitFor("back from the checkout", 30_000, () -> activity.currentFragment instanceof OrderListFragment2 || tile("DHGL") != null);
        if (activity.currentFragment instanceof OrderListFragment2) back();
        orderReturnGoodsList();
        assertTrue(texts(), text("共3单。") != null);
        OrderListFragment2 list = (OrderListFragment2) activity.currentFragment;
        int position = -1;
        for (int i = 0; i < list.adapter.getCount(); i++) {
            Row r = (Row) list.adapter.getItem(i);
            if (amendedId.equalsIgnoreCase(r.getString(r.table.getFieldIndex("id")))) position = i;
        }
        assertTrue(texts(), position > 0);
        list.listView.performItemClick(null, position, 0);
        waitFor("the amended bill's detail", 30_000, () -> activity.currentFragment instanceof OrderReversalFragment
                && ((OrderReversalFragment) activity.currentFragment).orderRow != null);
        pump(1000);
        okLater(); // "单据已复制"
        find(R.id.btnCopy).performClick();
        waitFor("the copy", 30_000, () -> activity.currentFragment instanceof SelectProductOrderFragment);
        pump(1000);
        assertEquals("单据已复制", modalMessage);
        SaleItemEditView2 again = product(SaleItemEditView2.class, "矿泉水");
        assertEquals(0, BigDecimal.ZERO.compareTo(decimal(again.sourceRow, "quantity")));
        assertEquals(0, new BigDecimal("22.00").compareTo(decimal(again.sourceRow, "Price")));
    }

    /**
     * 红冲改单's copy (mode 1, as OrderReversalFragment hands it over) of a bill the device keeps with a line of no
     * quantity beside 12 bottles of water at 264.00: the copy opens with the water at 22.00 and the empty line at 0.
     */
    @Test
    public void copiesABillWithAnEmptyLine() throws Exception {
        businessGrid();
        String bill = "a1000000-0000-0000-0000-000000000001";
        String[][] lines = {{"a1100000-0000-0000-0000-000000000001", WATER, "12", "264.00"},
                {"a1100000-0000-0000-0000-000000000002", "20000000-0000-0000-0000-000000000002", "0", "0"}};
        for (String[] l : lines) {
            app.util2.DbUtils.executeWithArgs("INSERT INTO XS_HHDDCB(ID, HHZBID, PPID, CPID, SL, JE, SFSC, sfzf, xslx, SYSL) VALUES (?, ?, ?, ?, ?, ?, '1', '0', '0', ?)",
                    new String[]{l[0], bill, BRAND, l[1], l[2], l[3], l[2]});
        }
        SelectProductOrderFragment copy = new SelectProductOrderFragment();
        copy.pendingData = "1|" + bill + "|" + CUSTOMER + "|";
        open(copy);
        assertEquals(2, copy.mCachedCartTable.getRowCount());
        for (Row r : copy.mCachedCartTable.rows) {
            boolean water = WATER.equalsIgnoreCase(r.getString(r.table.getFieldIndex("ProductId")));
            assertEquals(0, new BigDecimal(water ? "22" : "0").compareTo(decimal(r, "Price")));
        }
    }

    /**
     * 退货转订还货 from the Tuihuo2Dinghuo tile: an empty return is refused, 1 box of water (12 bottles at
     * 22.00) taken back, the checkout, 提交: the server stores the return bill (304 退货) and the 订还货 bill it
     * turns into, numbers both, and the app keeps the 订还货 number; the return's screens close.
     */
    @Test
    public void turnsAReturnIntoAnOrder() throws Exception {
        businessGrid();
        tile("Tuihuo2Dinghuo").colorBar.performClick();
        SaleItemView10 water = refusesEmptyThenWater("the return product screen", ReturnOrderProductFragment.class, "请录入要销售的产品信息！", SaleItemView10.class);
        water.bigPlusButton.performClick();
        pump(500);
        assertEquals(0, new BigDecimal(12).compareTo(decimal(water.boundRow, "quantity")));
        assertEquals(0, new BigDecimal("264.00").compareTo(decimal(water.boundRow, "Amount")));

        find(R.id.btn_payment).performClick(); // the cart
        pump(1000);
        find(R.id.btn_payment).performClick(); // checkout
        waitFor("the checkout", 30_000, () -> activity.currentFragment instanceof RefundToOrderFragment);
        pump(1000);
        answer("提交");
        find(R.id.miSubmit).performClick();
        waitFor("the bills on the server", 60_000, () -> !serverRows("SELECT c.ID FROM XS_HHDDCB c JOIN XS_HHDD z ON z.ID = c.HHZBID WHERE z.KHID = ?", CUSTOMER).isEmpty());
        waitFor("the return's screens closed", 60_000, () -> !(activity.currentFragment instanceof RefundToOrderFragment)
                && !(activity.currentFragment instanceof ReturnOrderProductFragment));

        List<Map<String, String>> orders = serverRows("SELECT * FROM XS_HHDD WHERE KHID = ?", CUSTOMER);
        assertEquals(1, orders.size());
        assertEquals(0, new BigDecimal("264.00").compareTo(decimal(orders.get(0).get("ZJE"))));
        assertTrue(orders.get(0).get("HHBH"), orders.get(0).get("HHBH").matches("\\d{9,10}"));
        List<Map<String, String>> lines = serverRows("SELECT * FROM XS_HHDDCB WHERE HHZBID = ?", orders.get(0).get("ID"));
        assertEquals(1, lines.size());
        assertEquals(WATER, lines.get(0).get("CPID"));
        assertEquals(0, new BigDecimal(12).compareTo(decimal(lines.get(0).get("SL"))));
        List<Map<String, String>> returns = serverRows("SELECT * FROM XS_CKZB WHERE KHID = ? AND CKLXID = '304'", CUSTOMER);
        assertEquals(1, returns.size());
        assertTrue(returns.get(0).get("CKDH"), returns.get(0).get("CKDH").matches("\\d{9,10}"));
        List<Map<String, String>> returned = serverRows("SELECT * FROM XS_CKCB WHERE CKZBID = ?", returns.get(0).get("ID"));
        assertEquals(1, returned.size());
        assertEquals(WATER, returned.get(0).get("CPID"));
        assertEquals(0, new BigDecimal(12).compareTo(decimal(returned.get(0).get("SL"))));
        // the app keeps the 订还货 bill it sent
        assertEquals(1, localRows("SELECT ID FROM XS_HHDD WHERE ID = ?", orders.get(0).get("ID")).getRowCount());
    }
}
