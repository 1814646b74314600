package app.checkout.en;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.SalesJobs;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;

/** The van sale tests' start: the cart of the business grid's CXCK tile, the water's row on it, the settlement's spinners. */
abstract class VanSaleSession extends SalesJobs {

    /**
     * The settlement's spinners are driven in these tests, so their selections go through the same
     * path as a user's.
     */
    @Override
    protected boolean usesRealSpinnerSelection() {
        return true;
    }

    /** The grid's CXCK tile: the cart, on the 酒水 category, showing the water's row. */
    SaleRowEditor2 cart() throws Exception {
        // the van's stock report of today as the server keeps it (no goods in or out yet today)
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?, RKSL = '0', CKSL = '0', TZSL = '0', YCKSL = '0'", server.Ops.now().substring(0, 10)); // the server's day, the one the app takes at login
        businessGrid();
        tile("CXCK").colorBar.performClick();
        waitFor("the cart", 30_000, () -> activity.currentFragment instanceof SalesCartFragment);
        pump(3000);
        category("酒水");
        return product("矿泉水");
    }

    /** The user scrolls the cart's product list to the row of the product whose name holds this text. */
    SaleRowEditor2 product(String name) throws Exception {
        androidx.recyclerview.widget.RecyclerView products = (androidx.recyclerview.widget.RecyclerView) find(R.id.gridList);
        waitFor("the products", 30_000, () -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        // Only rows bound to a view are found, so the list is scrolled one position at a time
        // until the row shows or the list ends.
        for (int i = 0; row(name) == null && i < products.getAdapter().getItemCount(); i++) {
            products.scrollToPosition(i);
            pump(500);
        }
        // A row still missing at the end of the list gets 30 more seconds to show before the test
        // fails.
        waitFor("the row of " + name, 30_000, () -> row(name) != null);
        return row(name);
    }

    /**
     * In the settlement: the ticket choice (rbtn0: none, rbtn1: one copy), 提交 and its question, the app's messages
     * watched from then on; the sale's id on the server once its lines are there.
     */
    String submitSale(int ticketChoice) throws Exception {
        // The ticket radio is waited for too, since it is pressed next.
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CardPayment && find(ticketChoice) != null);
        find(ticketChoice).performClick();
        pause();
        answer("确定"); // 确定提交吗？
        watchModalMessages();
        find(R.id.miSubmit).performClick();
        // The bill's header can reach the server before its lines, so the lines are waited for
        // separately. The id is the customer's first bill, so each test makes one sale.
        waitFor("the sale on the server", 60_000, () -> !serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).isEmpty());
        String id = serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).get(0).get("ID");
        waitFor("the sale's lines on the server", 30_000, () -> !serverRows("SELECT ID FROM XS_CKCB WHERE CKZBID = ?", id).isEmpty());
        return id;
    }

    /** The user waits a second (the app ignores a press within 800 ms of the last). */
    void pause() throws Exception {
        // Robolectric's clock moves only when advanced. Without this, the app's 800 ms guard sees
        // no time pass and drops the next press.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        pump(1000);
    }

    static SaleRowEditor2 water() {
        return row("矿泉水");
    }

    /**
     * Matches by substring and returns the first shown row, or null when none is shown.
     */
    static SaleRowEditor2 row(String name) {
        for (View v : shown()) {
            if (v instanceof SaleRowEditor2 && ((SaleRowEditor2) v).productName.contains(name)) return (SaleRowEditor2) v;
        }
        return null;
    }

    static BigDecimal decimal(Row row, String field) {
        return row.getDecimal(row.table.getFieldIndex(field), -1);
    }
}
