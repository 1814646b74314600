package app.customer.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.config.AppConfig;
import app.receipt.ui.ReceivePaymentFragment;
import app.sales.SalesSession;
import app.ui.list.GridItemView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 32: the business grid of the visited customer, with today's figures (job 53: today's receipts, from the server). */
@RunWith(RobolectricTestRunner.class)
public class BusinessGridTest extends SalesSession {

    @Test
    public void showsTodaysFiguresAndOpensTheReceipt() throws Exception {
        login();
        serverReceipt();
        AppConfig.setCustomerId(UUID.fromString(CUSTOMER)); // the visit (CustomerVisitFragment does this)
        open(BusinessFragment.newInstance(activity));
        waitFor("today's figures", 30_000, () -> text("今日收付款:") != null);
        assertNotNull(texts(), text("今日销售 0单"));
        assertNotNull(texts(), text("今日订单 0单"));
        assertNotNull(texts(), text("已配送:0未配送:0"));
        assertNotNull(texts(), text("今日收付款:50.00元"));
        assertNotNull(texts(), text("今日订还货 0单"));

        for (View v : shown()) {
            if (v instanceof GridItemView && "SFK".equals(((GridItemView) v).item.key)) ((GridItemView) v).colorBar.performClick();
        }
        pump(1000);
        assertTrue(String.valueOf(activity.currentFragment), activity.currentFragment instanceof ReceivePaymentFragment);
    }
}
