package app.checkout.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.SalesJobs;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 33 and 34: a van sale to the visited store, from the business grid to the bill on the server. */
@RunWith(RobolectricTestRunner.class)
public class VanSaleTest extends SalesJobs {

    /**
     * A spinner tells its listener of a new selection in its next layout, as on a device (the settlement's
     * payment spinner selects its row again from its own listener; Robolectric's default calls the listener
     * at once on every setSelection, which recurses there for ever).
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        if (watcher != null) watcher.interrupt();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The grid's CXCK tile: the cart, on the 酒水 category, showing the water's row. */
    SaleRowEditor2 cart() throws Exception {
        // the van's stock report of today as the server keeps it (no goods in or out yet today)
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?, RKSL = '0', CKSL = '0', TZSL = '0', YCKSL = '0'", app.util2.DateUtils.getTodayString());
        businessGrid();
        tile("CXCK").colorBar.performClick();
        waitFor("the cart", 30_000, () -> activity.currentFragment instanceof SalesCartFragment);
        pump(3000);
        ListView categories = (ListView) find(R.id.lv_product_category);
        waitFor("the categories", 30_000, () -> position(categories, "酒水") >= 0);
        categories.setSelection(position(categories, "酒水")); // the user scrolls down to it
        pump(500);
        clickRow("酒水");
        androidx.recyclerview.widget.RecyclerView products = (androidx.recyclerview.widget.RecyclerView) find(R.id.gridList);
        waitFor("the products", 30_000, () -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        for (int i = 0; water() == null && i < products.getAdapter().getItemCount(); i++) { // the user scrolls to the water
            products.scrollToPosition(i);
            pump(500);
        }
        waitFor("the water", 30_000, () -> water() != null);
        return water();
    }

    /** The user waits a second (the app ignores a press within 800 ms of the last). */
    void pause() throws Exception {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        pump(1000);
    }

    static final String PRINT_FAILED = "打印失败！请确认打印机已开机或蓝牙连接正常。";
    /** The app's word that it could not print (no printer is paired on this device). */
    static volatile boolean printFailed;

    /**
     * From now on the app's modal messages (UiHelper's, which wait on the main thread) are read and closed: the
     * print failure is noted, any other message fails the test with its text.
     */
    void watchMessages() {
        printFailed = false;
        watcher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                android.app.Dialog d = app.util2.UiHelper.alertDialog;
                if (d != null && d.isShowing()) {
                    android.widget.TextView m = d.findViewById(android.R.id.message);
                    String said = m == null ? "?" : m.getText().toString();
                    if (said.equals(PRINT_FAILED)) {
                        printFailed = true;
                    } else {
                        synchronized (crashes) {
                            crashes.add(new AssertionError("the app said: " + said));
                        }
                    }
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(d::dismiss);
                    for (int i = 0; i < 200 && app.util2.UiHelper.alertDialog == d; i++) {
                        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                        sleep(50);
                    }
                }
                sleep(100);
            }
        }, "watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    static Thread watcher;

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Row r = (Row) list.getItemAtPosition(i);
            if (name.equals(r.getString(r.table.getFieldIndex("CPLBMC")))) return i;
        }
        return -1;
    }

    static SaleRowEditor2 water() {
        for (View v : shown()) {
            if (v instanceof SaleRowEditor2 && ((SaleRowEditor2) v).productName.contains("矿泉水")) return (SaleRowEditor2) v;
        }
        return null;
    }

    /** The text of the last dialog the app showed. */
    static String lastMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static BigDecimal decimal(Row row, String field) {
        return row.getDecimal(row.table.getFieldIndex(field), -1);
    }

    /** Job 33 then 34: 2 boxes + 3 bottles (a box holds 12) = 27 bottles at the row's price, settled and stored. */
    @Test
    public void sellsWaterAndSettles() throws Exception {
        SaleRowEditor2 water = cart();
        water.dslPlusButton.performClick();
        water.dslPlusButton.performClick();
        for (int i = 0; i < 3; i++) water.xslPlusButton.performClick();
        pump(500);
        Row row = water.currentRow;
        assertEquals(0, new BigDecimal(27).compareTo(decimal(row, "quantity")));
        BigDecimal amount = water.price.multiply(new BigDecimal(27)).setScale(2, BigDecimal.ROUND_HALF_UP);
        assertEquals(0, amount.compareTo(decimal(row, "Amount")));
        SalesCartFragment cart = (SalesCartFragment) activity.currentFragment;
        assertEquals(amount.toPlainString(), cart.amountText.getText().toString());

        answerLater("确定"); // the cart's "in the cart" message
        find(R.id.btn_payment).performClick(); // the cart
        pause();
        find(R.id.btn_payment).performClick(); // submit
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CardPayment);
        find(R.id.rbtn1).performClick(); // print one copy
        pause();
        answer("确定"); // 确定提交吗？
        watchMessages();
        find(R.id.miSubmit).performClick();
        waitFor("the sale on the server", 60_000, () -> !serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).isEmpty());
        String id = serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).get(0).get("ID");
        waitFor("the sale's lines on the server", 30_000, () -> !serverRows("SELECT ID FROM XS_CKCB WHERE CKZBID = ?", id).isEmpty());
        List<Map<String, String>> lines = serverRows("SELECT SL, JE FROM XS_CKCB WHERE CKZBID = ?", id);
        assertEquals(1, lines.size());
        assertEquals(0, new BigDecimal(27).compareTo(new BigDecimal(lines.get(0).get("SL"))));
        assertEquals(0, amount.compareTo(new BigDecimal(lines.get(0).get("JE"))));
        // the sale's ticket, kept for reprints, went to the printer (none is paired here: the app says so)
        waitFor("the ticket", 30_000, () -> localRows("SELECT ID FROM XS_DJNR WHERE KHID = ? AND DJLX = '销售单'", CUSTOMER).getRowCount() > 0);
        app.data.Table tickets = localRows("SELECT DJNR, DYCS FROM XS_DJNR WHERE KHID = ? AND DJLX = '销售单'", CUSTOMER);
        assertEquals(1, tickets.getRowCount());
        assertTrue(tickets.getRow(0).getString("DJNR"), tickets.getRow(0).getString("DJNR").contains("清泉矿泉水"));
        assertEquals("2", tickets.getRow(0).getString("DYCS")); // a ticket sent to the printer
        waitFor("the print attempt", 30_000, () -> printFailed);
    }

    /** The cart's checks: nothing is settled from an empty cart, and a row can't take more than the van holds. */
    @Test
    public void refusesAnEmptyCartAndMoreThanTheStock() throws Exception {
        SaleRowEditor2 water = cart();
        answerLater("确定");
        find(R.id.btn_payment).performClick();
        assertEquals("请录入要销售的产品信息！", lastMessage());
        assertTrue(screen(), activity.currentFragment instanceof SalesCartFragment);

        water.dslEdit.requestFocus(); // the user types 21 boxes: 252 bottles; the van holds 240
        water.dslEdit.setText("21");
        pump(1500);
        assertTrue(texts(), water.errorView.getText().toString().contains("库存不足！"));
    }
}
