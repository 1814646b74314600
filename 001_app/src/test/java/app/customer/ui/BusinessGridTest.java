package app.customer.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.checkout.en.SalesCartFragment;
import app.sales.SalesJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The business grid of the visited store, with today's figures (today's receipts from the server). */
@RunWith(RobolectricTestRunner.class)
public class BusinessGridTest extends SalesJobs {

    @Test
    public void showsTodaysFiguresAndOpensTheVanSale() throws Exception {
        serverReceipt(); // a prepayment of 50 taken today
        businessGrid();
        // The figures come from the server, so the wait lasts until their label appears.
        waitFor("today's figures", 30_000, () -> text("今日收付款:") != null);
        // Only a receipt was seeded, so sales, orders and deliveries stay at zero.
        assertNotNull(texts(), text("今日销售 0单 0.00元"));
        assertNotNull(texts(), text("今日订单 0单"));
        assertNotNull(texts(), text("已配送:0未配送:0"));
        assertNotNull(texts(), text("今日收付款:50.00元"));

        // The van-sale tile opens through its colour bar.
        tile("CXCK").colorBar.performClick();
        waitFor("the van sale cart", 30_000, () -> activity.currentFragment instanceof SalesCartFragment);
        assertTrue(screen(), activity.currentFragment instanceof SalesCartFragment);
    }
}
