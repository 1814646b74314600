package app.receipt.ui;

import static org.junit.Assert.assertEquals;

import app.sales.SalesSession;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 48-53: receipts and cash. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest extends SalesSession {

    /** Job 49: the detail of a receipt, from the server (what the customer's history opens for a receipt not held locally). */
    @Test
    public void showsAReceiptsDetail() throws Exception {
        login();
        serverReceipt();
        CollectMoneyDetailFragment detail = new CollectMoneyDetailFragment();
        detail.instanceId = UUID.fromString(RECEIPT);
        detail.activity = activity;
        activity.showFragment(detail, false);
        waitFor("the receipt", 30_000, () -> detail.binding != null && detail.binding.amountText.getText().length() > 0);
        assertEquals("预收款", detail.binding.typeText.getText().toString());
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(detail.binding.amountText.getText().toString())));
        assertEquals("清泉", detail.binding.brandText.getText().toString()); // the brand (PPMC) of the header
        assertEquals(1, detail.adapter.getItemCount()); // its one line (account 预收款)
    }
}
