package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixrilor.fenxiao.R;

import app.customer.ui.VisitReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25: the store card's business history (the server's bills of the customer under their month), and the
 * history screen its month opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerHistoryTest extends VisitSession {

    @Test
    public void storeCardHistoryThenHistoryScreen() throws Exception {
        serverReceipt(); // a receipt of 50.00 from 东街便利店 today, on the server only
        routeTab();
        clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);
        String month = Integer.parseInt(server.Ops.now().substring(5, 7)) + "月";
        CustomerVisitFragment card = null;
        for (Object f : activity.fragmentStack) if (f instanceof app.customer.ui.CustomerInfoFragment) card = ((app.customer.ui.CustomerInfoFragment) f).visitFragment;
        CustomerVisitFragment storeCard = card;
        waitFor("the card's sections", 30_000, () -> storeCard.tabAdapter != null && storeCard.tabGroup.getChildCount() == 4);
        waitFor("the history", 30_000, () -> {
            if (text("收欠款") != null && text(month) != null) return true;
            storeCard.tabGroup.getChildAt(2).performClick(); // the card's 历史 tab (again while the card still loads and goes back to its top)
            storeCard.tabGroup.getChildAt(3).performClick();
            return false;
        });
        assertNotNull(texts(), text("50"));

        find(R.id.imageView_history_calendar).performClick(); // the month's calendar: the history screen
        pump(500);
        waitFor("the history screen", 30_000, () -> activity.currentFragment instanceof VisitReportFragment);
        VisitReportFragment history = (VisitReportFragment) activity.currentFragment;
        assertEquals(CUSTOMER, history.customerId.toString());
        waitFor("its bills", 30_000, () -> history.listAdapter.history != null && history.listAdapter.history.getRowCount() == 2);
        assertEquals("收欠款", history.listAdapter.history.getRow(1).getString("DJLXMC"));
        assertEquals("张三", history.listAdapter.history.getRow(1).getString("CZR"));
        assertEquals(RECEIPT, history.listAdapter.history.getRow(1).getString("DJID"));
    }
}
