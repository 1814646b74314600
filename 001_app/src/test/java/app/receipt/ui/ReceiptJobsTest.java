package app.receipt.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.SubmitCashSearchFragment;
import app.sales.SalesSession;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerRows;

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

    /** Jobs 50 and 51: today's receipts in 收付款查询; the customer's receipt is red-reversed (asked yes/no) and the server holds it reversed. */
    @Test
    public void listsAndRedReversesAReceipt() throws Exception {
        login();
        serverReceipt();
        int toasts = ShadowToast.shownToastCount();
        openReport("收付款查询");
        ReceiptSearchFragment list = (ReceiptSearchFragment) activity.currentFragment;
        waitFor("the list", 30_000, () -> list.adapter.getCount() == 2 || ShadowToast.shownToastCount() > toasts);
        assertEquals(toast(), 2, list.adapter.getCount()); // the day, then the customer
        assertEquals("东街便利店", list.adapter.dataSet.getRow(1).getString("KHMC"));
        list.listView.performItemClick(null, 1, 1);
        waitFor("the customer's receipts", 30_000, () -> activity.currentFragment instanceof SfkDetailFragment
                && ((SfkDetailFragment) activity.currentFragment).adapter.getCount() == 1);
        SfkDetailFragment detail = (SfkDetailFragment) activity.currentFragment;
        detail.showRedReverseMenu(detail.listView, null, 0, 0); // the long press
        pump(300);
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        answerLater("确定"); // 您确认要操作红冲撤单么？
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor("the reversal on the server", 30_000,
                () -> RECEIPT.equals(rows("SELECT HCDID FROM CW_CQKDZB WHERE ID = ?", RECEIPT).get(0).get("HCDID")));
    }

    /** Job 52: the cash daily report (reports grid 现金日报) counts today's receipt as money received. */
    @Test
    public void cashDailyReportCountsTheReceipt() throws Exception {
        login();
        serverReceipt();
        int toasts = ShadowToast.shownToastCount();
        openReport("现金日报");
        SubmitCashSearchFragment report = (SubmitCashSearchFragment) activity.currentFragment;
        waitFor("the report", 30_000, () -> report.listAdapter.getCount() > 0 || ShadowToast.shownToastCount() > toasts);
        assertEquals(toast(), 1, report.listAdapter.getCount());
        assertEquals("50.00元", report.tvPaidIn.getText().toString());
    }

    /** Opens a tile of the reports grid (dashboard tab 报表), as the user does. */
    void openReport(String title) throws Exception {
        dashboard().viewPager.setCurrentItem(1);
        pump(1000);
        waitFor("the tile " + title, 30_000, () -> text(title) != null);
        View v = text(title), block = null;
        while (block == null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            block = v.findViewById(R.id.framelayout);
        }
        block.performClick(); // the tile's colour block takes the press
        pump(1000);
    }

    static String toast() {
        return "toast: " + ShadowToast.getTextOfLatestToast();
    }

    static List<Map<String, String>> rows(String sql, String... args) {
        try {
            return ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
