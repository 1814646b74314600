package app.checkout.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.archive.CustomerPromotionAdapter;
import app.sales.SalesJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The promotions of the visited store on its store card, and a sale under one of them. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends SalesJobs {
    /** 买十赠一 (seed): for the customer category of 东街便利店, 10 boxes of water at 24.00 a bottle, a box free. */
    static final UUID PROMOTION = UUID.fromString("30000000-0000-0000-0000-000000000001");

    /** The store card of 东街便利店, from the route list of the customer tab, with the visit started (进店). */
    void storeCard() throws Exception {
        // The sign-in row is written before login() and dated by the server's own clock, so it
        // falls on the server's day.
        server.ServerRows.exec("INSERT INTO XS_YWYKQZB(ID, YWYID, RQ, QDSJ, ALILAT, ALILNG, ADDR) VALUES ('6a000000-0000-0000-0000-000000000001', ?,"
                + " LEFT(NOW_S(), 10), NOW_S(), '30.274', '120.155', '东街1号')", SALESMAN); // signed in today
        login();
        // Set before the customer tab is opened, as if the route had been chosen on an earlier
        // run.
        AppConfig.setRouteId(UUID.fromString("0f000000-0000-0000-0000-000000000001")); // 周一线路, the route chosen before
        dashboard().tabGroup.getChildAt(2).performClick(); // the customer tab
        waitFor("the categories", 30_000, () -> text("历史拜访") != null);
        tap("线路拜访");
        waitFor("the route's customers", 30_000, () -> rowOf("东街便利店", false));
        tap("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);
        // Gives the location reading time to arrive before 进店 is pressed.
        pump(2500); // a location fix
        find(R.id.btnInStore).performClick();
        pump(500);
        // The visit warning does not always appear, so it is confirmed only when shown.
        if (find(R.id.button_visitWarn_confirm) != null) find(R.id.button_visitWarn_confirm).performClick();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
    }

    /** Taps the row that shows this text (the list may not have laid it out yet: the Choreographer is paused). */
    static void tap(String label) {
        for (View v : shown()) {
            // From a matching text the walk climbs to the nearest clickable ancestor. It stops
            // below an AdapterView, whose rows are clicked through performItemClick rather than a
            // listener of their own.
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().contains(label)) continue;
            while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) v = (View) v.getParent();
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (!(v.getParent() instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
            return;
        }
        // Rows not yet laid out are not in shown(), so the adapters are searched before this
        // fails.
        if (!rowOf(label, true)) throw new AssertionError("no list row shows " + label + "; on screen: " + texts());
    }

    /** Whether a shown list holds a row with this text (laid out or not); taps it when asked. */
    static boolean rowOf(String label, boolean tap) {
        for (View l : shown()) {
            if (!(l instanceof AdapterView) || ((AdapterView<?>) l).getAdapter() == null) continue;
            AdapterView<?> list = (AdapterView<?>) l;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built anew with no convertView, so rows the list has not laid out
                // are found too. A tap then goes to this built row, not to one on screen.
                View row = list.getAdapter().getView(i, null, (android.view.ViewGroup) list);
                List<View> views = new ArrayList<>();
                all(row, views);
                for (View v : views) {
                    // An exact match here, where tap() accepts any text that contains the label.
                    if (!(v instanceof TextView) || !((TextView) v).getText().toString().equals(label)) continue;
                    while (v != row && !v.hasOnClickListeners()) v = (View) v.getParent();
                    if (!tap) return true;
                    if (v.hasOnClickListeners()) v.performClick(); else list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        return false;
    }

    static void all(View v, List<View> out) {
        out.add(v);
        // Depth-first, each view before its children.
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) all(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    static List<CustomerPromotionAdapter.CustomerPromotionItemView> promotionRows() {
        List<CustomerPromotionAdapter.CustomerPromotionItemView> rows = new ArrayList<>();
        for (View v : shown()) if (v instanceof CustomerPromotionAdapter.CustomerPromotionItemView) rows.add((CustomerPromotionAdapter.CustomerPromotionItemView) v);
        return rows;
    }

    /**
     * The store card lists 买十赠一 with its water; 销售 on it opens the van-sale cart on that promotion, where 10 boxes
     * sold at the promotion's price bring a box free.
     */
    @Test
    public void listsTheStorePromotionAndSellsUnderIt() throws Exception {
        storeCard();
        for (View v : shown()) { // the user scrolls the store card's sections to 促销
            // Scrolling the card's section list to position 1 brings 促销 into view, so its rows get
            // created.
            if (v instanceof androidx.recyclerview.widget.RecyclerView
                    && ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() instanceof app.customer.archive.CustomerVisitFragment.CustomerTabAdapter) {
                ((androidx.recyclerview.widget.RecyclerView) v).scrollToPosition(1);
            }
        }
        waitFor("the store's promotion", 30_000, () -> text("买十赠一") != null && !promotionRows().isEmpty());
        CustomerPromotionAdapter.CustomerPromotionItemView water = promotionRows().get(0);
        assertTrue(water.binding.tvProductName.getText().toString(), water.binding.tvProductName.getText().toString().contains("矿泉水"));
        assertEquals(PROMOTION, water.promotion.id);
        // Set before the tap so that any message the cart raises is recorded. said() must still be
        // empty at the end.
        watchModalMessages();
        water.binding.buttonSales.performClick();
        waitFor("the cart", 30_000, () -> activity.currentFragment instanceof SalesCartFragment);
        pump(3000);
        assertEquals(PROMOTION, ((SalesCartFragment) activity.currentFragment).promotionId); // on the promotion's products
        assertTrue(texts(), text("清泉矿泉水550ml") != null);
        app.ui.list.SaleItemView7 sold = null; // the promotion's sold line, at its own price: 24.00 a bottle, 288 a box
        // The last SaleItemView7 shown is taken as the promotion's line.
        for (View v : shown()) if (v instanceof app.ui.list.SaleItemView7) sold = (app.ui.list.SaleItemView7) v;
        // 288 = 24.00 a bottle × 12 bottles a box.
        assertEquals("288", sold.priceInput.getText().toString());
        assertEquals("", sold.errorView.getText().toString());
        for (int i = 0; i < 10; i++) { // the user adds 10 boxes: one box of water comes free
            sold.plusButton.performClick();
            // Each press is allowed to settle before the next.
            pump(300);
        }
        SalesCartFragment cart = (SalesCartFragment) activity.currentFragment;
        List<String> lines = new ArrayList<>();
        for (app.data.Row r : cart.cartData.getTable(0).rows) {
            // setScale(2) without a rounding mode throws when the amount has non-zero digits past
            // two places, so each amount must be exact in cents.
            lines.add(r.getString(r.table.getFieldIndex("saleType")) + " " + r.getDecimal(r.table.getFieldIndex("quantity"), -1).intValue()
                    + " " + r.getDecimal(r.table.getFieldIndex("amount"), -1).setScale(2));
        }
        // Quantities are in bottles. The 10 boxes make 120 bottles at 24.00, 2880.00, under 1201.
        // The free box is 12 bottles at 0.00, under 1202.
        assertEquals(List.of("1201 120 2880.00", "1202 12 0.00"), lines); // bottles
        assertEquals("2880.00", cart.amountText.getText().toString());
        assertEquals("the app said nothing", List.of(), said());
    }
}
