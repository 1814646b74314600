package app.receipt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.sales.Customer;
import app.sales.SalesSession;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.customer.ui.RefreshFragment;
import app.customer.ui.SubmitCashSearchFragment;

import server.ServerRows;

/** Jobs 48-53: receipts and cash. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest extends SalesSession {

    /** Job 48: a prepayment of 100 from the visited customer is saved and reaches the server. */
    @Test
    public void collectsAPrepayment() throws Exception {
        login();
        AppConfig.setCustomerId(UUID.fromString(CUSTOMER));
        ReceivePaymentFragment pay = ReceiptFragment.newInstance();
        pay.selectedItem = Customer.findById(UUID.fromString(CUSTOMER)); // as the business grid does
        open(pay);
        find(R.id.rbtnSK).performClick();
        pump(300);
        pay.cashTab.chargeInput.requestFocus();
        pay.cashTab.chargeInput.setText("100");
        pay.refreshState(); // what Enter in the amount field ends in: the row is added
        assertEquals(1, pay.cashTab.table.getRowCount());
        find(R.id.btnSubmit).performClick();
        waitFor("the receipt's submit screen", 10_000, () -> activity.currentFragment instanceof SfkSubmitFragment);
        ((SfkSubmitFragment) activity.currentFragment).submitButton.performClick();
        click("提交");
        waitFor("the receipt on the server", 60_000,
                () -> !rows("SELECT SKJE FROM CW_CQKDZB WHERE WLDWID = ?", CUSTOMER).isEmpty());
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(rows("SELECT SKJE FROM CW_CQKDZB WHERE WLDWID = ?", CUSTOMER).get(0).get("SKJE"))));
    }

    /** Job 49: the detail of a receipt, from the server. */
    @Test
    public void showsAReceiptsDetail() throws Exception {
        login();
        serverReceipt();
        CollectMoneyDetailFragment detail = new CollectMoneyDetailFragment();
        detail.instanceId = UUID.fromString(RECEIPT);
        open(detail);
        waitFor("the receipt", 30_000, () -> text("预收款") != null);
        assertEquals("50.00", detail.binding.amountText.getText().toString());
        assertEquals(1, detail.adapter.getItemCount());
    }

    /** Job 50: today's receipts of the customer (the business grid's second SFK entry). */
    @Test
    public void listsTodaysReceipts() throws Exception {
        login();
        serverReceipt();
        AppConfig.setCustomerId(UUID.fromString(CUSTOMER));
        ReceiptSearchFragment list = SfkListFragment.newInstance(activity);
        list.requestId = UUID.fromString(CUSTOMER);
        open(list);
        waitFor("the list", 30_000, () -> list.adapter.getCount() > 0);
        assertEquals(1, list.adapter.getCount());
    }

    /** Job 52: the cash daily report counts today's receipt. */
    @Test
    public void cashDailyReportCountsTheReceipt() throws Exception {
        login();
        serverReceipt();
        SubmitCashSearchFragment report = open(RefreshFragment.newInstance());
        waitFor("the report", 30_000, () -> report.tvPaidIn.getText().length() > 0);
        assertEquals("50.00元", report.tvPaidIn.getText().toString());
    }

    static List<Map<String, String>> rows(String sql, String... args) {
        try {
            return ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
