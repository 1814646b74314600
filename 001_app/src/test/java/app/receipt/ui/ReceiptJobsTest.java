package app.receipt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.BusinessFragment;
import app.customer.ui.SubmitCashSearchFragment;
import app.sales.SalesJobs;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import server.ServerRows;

/** Receipts and cash. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest extends SalesJobs {

    /**
     * One login, over a prepayment of 50 the server holds: the cash daily report (reports grid 现金日报)
     * counts it as money received; its detail from the server, as the customer's history opens a receipt not held
     * locally; 收付款查询, with a second receipt of the customer that day (20 of arrears), lists the day and the
     * customer with both (70.00) and the customer's two receipts, and the prepayment is red-reversed, asked
     * yes/no, so that the server holds it reversed.
     */
    @Test
    public void reportsShowsAndReversesAReceipt() throws Exception {
        login();
        serverReceipt();
        int toasts = ShadowToast.shownToastCount();
        openReport("现金日报");
        SubmitCashSearchFragment report = (SubmitCashSearchFragment) activity.currentFragment;
        waitFor("the report", 30_000, () -> report.listAdapter.getCount() > 0 || ShadowToast.shownToastCount() > toasts);
        assertEquals(toast(), 1, report.listAdapter.getCount());
        assertEquals("50.00元", report.tvPaidIn.getText().toString());
        back();
        waitFor("the dashboard", 30_000, () -> activity.currentFragment == dashboard());

        CollectMoneyDetailFragment shown = new CollectMoneyDetailFragment();
        shown.instanceId = UUID.fromString(RECEIPT);
        shown.activity = activity;
        activity.showFragment(shown, false);
        waitFor("the receipt", 30_000, () -> shown.binding != null && shown.binding.amountText.getText().length() > 0);
        assertEquals("预收款", shown.binding.typeText.getText().toString());
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(shown.binding.amountText.getText().toString())));
        assertEquals("清泉", shown.binding.brandText.getText().toString()); // the brand (PPMC) of the header
        assertEquals(1, shown.adapter.getItemCount()); // its one line (account 预收款)
        back();
        waitFor("the dashboard", 30_000, () -> activity.currentFragment == dashboard());

        ServerRows.exec("INSERT INTO CW_CQKDZB(ID, LX, WLDWID, PPID, KMID, JE, SSJE, SKJE, SKFY, BZ, CZR, CZRQ, YWYID, DJBH, sfzf, SFSC, HCDID, TJZT)"
                + " VALUES ('90000000-0000-0000-0000-0000000000f1', '1933', ?, ?, '63000000-0000-0000-0000-000000000003', '20.00', '20.00', '0', '0', '',"
                + " '张三', ?, ?, 'SK00F1', '0', '1', ?, '0')", CUSTOMER, BRAND, server.Ops.now().substring(0, 10) + " 00:00:00", SALESMAN, ZERO);
        ServerRows.exec("INSERT INTO CW_CQKDCB(ID, ZBID, JDFX, KMID, JE, CZRQ, HCDID, sfzf) VALUES ('90100000-0000-0000-0000-0000000000f1',"
                + " '90000000-0000-0000-0000-0000000000f1', '1', '63000000-0000-0000-0000-000000000003', '20.00', ?, ?, '0')", server.Ops.now(), ZERO);
        openReport("收付款查询");
        ReceiptSearchFragment list = (ReceiptSearchFragment) activity.currentFragment;
        waitFor("the list", 30_000, () -> list.adapter.getCount() == 2 || ShadowToast.shownToastCount() > toasts);
        assertEquals(toast(), 2, list.adapter.getCount()); // the day, then the customer
        assertEquals("东街便利店", list.adapter.dataSet.getRow(1).getString("KHMC"));
        assertEquals(0, new BigDecimal("70").compareTo(new BigDecimal(list.adapter.dataSet.getRow(1).getString("JE"))));
        list.listView.performItemClick(null, 1, 1);
        waitFor("the customer's receipts", 30_000, () -> activity.currentFragment instanceof SfkDetailFragment
                && ((SfkDetailFragment) activity.currentFragment).adapter.getCount() == 2);
        SfkDetailFragment detail = (SfkDetailFragment) activity.currentFragment;
        int prepayment = RECEIPT.equals(detail.adapter.header.getRow(0).getString("ID")) ? 0 : 1;
        detail.showRedReverseMenu(detail.listView, null, prepayment, 0); // the long press
        pump(300);
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        answerLater("确定"); // 您确认要操作红冲撤单么？
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor("the reversal on the server", 30_000,
                () -> RECEIPT.equals(rows("SELECT HCDID FROM CW_CQKDZB WHERE ID = ?", RECEIPT).get(0).get("HCDID")));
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

    /**
     * 收付款 on the visited store's business grid takes a prepayment (tab 预收, amount, Enter, submit,
     * 确认提交吗？ 提交): an amount over 10,000,000 is refused with the code's message and adds no row; 100 is added,
     * the server stores the receipt (CW_CQKDZB, account 预收款), its ticket is kept for reprint (XS_DJNR, on the device and
     * the server), today's receipts on the grid go from 50.00 to 150.00 and the cash daily report counts both.
     */
    @Test
    public void collectsAPrepayment() throws Exception {
        serverReceipt(); // 50 taken earlier today
        businessGrid();
        waitFor("today's figures", 30_000, () -> text("今日收付款:") != null);
        assertEquals("今日收付款:50.00元", text("今日收付款:").getText().toString());
        BusinessFragment grid = (BusinessFragment) activity.currentFragment;
        // a receipt page kept from another store (西街超市) opens for this one
        ReceiptFragment kept = ReceiptFragment.newInstance();
        kept.selectedItem = app.sales.Customer.findById(UUID.fromString("10000000-0000-0000-0000-000000000002"));
        app.config.AppConfig.setAccountRecord(kept);
        ReceivePaymentFragment pay = openPrepayment();
        assertTrue(pay == kept);
        assertEquals(CUSTOMER, pay.selectedItem.id.toString());
        assertEquals("东街便利店", pay.backButton.subtitle.getText().toString());
        app.config.AppConfig.setAccountRecord(null);
        pay.cashTab.cashInput.setText("20000000");
        List<String> seen = answerNoting("确定");
        pay.refreshState(); // Enter in the amount field
        pump(500);
        assertTrue(seen.toString(), seen.toString().contains("输入的金额过大，请重新输入"));
        assertEquals(0, pay.cashTab.table.getRowCount());
        pay.cashTab.cashInput.setText("100");
        seen = answerNoting("确定");
        pay.refreshState();
        pump(300);
        assertEquals(seen.toString(), 1, pay.cashTab.table.getRowCount());
        find(R.id.btnSubmit).performClick();
        waitFor("the receipt's submit screen", 10_000, () -> activity.currentFragment instanceof SfkSubmitFragment);
        pump(600);
        find(R.id.btnSubmit).performClick();
        waitFor("the question", 30_000, () -> text("确认提交吗？") != null);
        click("提交");
        waitFor("the receipt on the server", 60_000, () -> !serverRows("SELECT JE FROM CW_CQKDZB WHERE WLDWID = ? AND ID <> ?", CUSTOMER, RECEIPT).isEmpty());
        Map<String, String> row = serverRows("SELECT JE, LX, KMID FROM CW_CQKDZB WHERE WLDWID = ? AND ID <> ?", CUSTOMER, RECEIPT).get(0);
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(row.get("JE"))));
        assertEquals("1928", row.get("LX")); // a prepayment
        assertEquals("63000000-0000-0000-0000-000000000003", row.get("KMID")); // account 0202 预收款
        // the receipt's ticket (收/付款单) is kept for reprint, on the device and on the server
        waitFor("the ticket", 30_000, () -> localRows("SELECT DJNR FROM XS_DJNR WHERE KHID = ? AND DJLX = '收付款'", CUSTOMER).getRowCount() > 0);
        app.data.Table ticket = localRows("SELECT DJNR FROM XS_DJNR WHERE KHID = ? AND DJLX = '收付款'", CUSTOMER);
        assertEquals(1, ticket.getRowCount());
        assertTrue(ticket.getRow(0).getString(0), ticket.getRow(0).getString(0).contains("（收预收款）"));
        assertTrue(ticket.getRow(0).getString(0), ticket.getRow(0).getString(0).contains("清泉，100.00，"));
        waitFor("the ticket on the server", 30_000, () -> !serverRows("SELECT ID FROM XS_DJNR WHERE KHID = ? AND DJLX = '收付款'", CUSTOMER).isEmpty());
        grid.loadStatistics(); // the visit reloads its figures on the finished broadcast
        waitFor("today's receipts after the new one", 30_000, () -> text("今日收付款:150.00元") != null);
        back();
        waitFor("the dashboard", 30_000, () -> activity.currentFragment == dashboard());
        openReport("现金日报");
        SubmitCashSearchFragment report = (SubmitCashSearchFragment) activity.currentFragment;
        waitFor("the report", 30_000, () -> report.listAdapter.getCount() == 2);
        assertEquals("150.00元", report.tvPaidIn.getText().toString());

        // the 应收 tab: the user taps the total debt (bills of 70 and 50) and submits it; the brand balance moves by 120 once
        back();
        waitFor("the dashboard", 30_000, () -> activity.currentFragment == dashboard());
        open(BusinessFragment.newInstance(activity));
        waitFor("the business grid", 30_000, () -> tile("SFK") != null);
        tile("SFK").colorBar.performClick();
        waitFor("the debt by bill", 30_000, () -> activity.currentFragment instanceof ReceivePaymentFragment
                && "120.00".equals(((ReceivePaymentFragment) activity.currentFragment).refundTab.totalDebtText.getText().toString()));
        String balance = "SELECT SUM(JRYE) FROM XS_PPKHYE WHERE KHID = ? AND PPID = ?";
        BigDecimal before = localRows(balance, CUSTOMER, BRAND).getRow(0).getDecimal(0, -1);
        ((ReceivePaymentFragment) activity.currentFragment).refundTab.totalDebtText.performClick();
        pump(600); // the amount is spread over the bills
        find(R.id.btnSubmit).performClick();
        waitFor("the receipt's submit screen", 10_000, () -> activity.currentFragment instanceof SfkSubmitFragment);
        pump(600);
        find(R.id.btnSubmit).performClick();
        waitFor("the question", 30_000, () -> text("确认提交吗？") != null);
        click("提交");
        waitFor("the debt receipt", 60_000, () -> localRows("SELECT ID FROM CW_CQKDZB WHERE LX = '1933'").getRowCount() > 0);
        assertEquals(new BigDecimal("120.00"), localRows(balance, CUSTOMER, BRAND).getRow(0).getDecimal(0, -1).subtract(before).setScale(2));
    }

    /** The grid's 收付款 tile (it opens on the 应收 tab, its first brand chosen), then the 预收 tab. */
    ReceivePaymentFragment openPrepayment() throws Exception {
        tile("SFK").colorBar.performClick();
        pump(1000);
        waitFor("the receipt screen", 10_000, () -> activity.currentFragment instanceof ReceivePaymentFragment && find(R.id.rbtnSK) != null);
        ReceivePaymentFragment pay = (ReceivePaymentFragment) activity.currentFragment;
        find(R.id.rbtnSK).performClick();
        pump(300);
        assertTrue(pay.currentTab == pay.cashTab);
        return pay;
    }

    /**
     * The user answers the next modal question (UiHelper.showModal) with this button; returns the texts the
     * question showed. The clock runs while the question waits on the main thread.
     */
    List<String> answerNoting(String label) {
        List<String> seen = new CopyOnWriteArrayList<>();
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                if (UiHelper.alertDialog != null) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                    android.app.Dialog dialog = UiHelper.alertDialog;
                    View decor = dialog == null || dialog.getWindow() == null ? null : dialog.getWindow().peekDecorView(); // no decor made off the main thread
                    if (decor == null) {
                        sleep(50);
                        continue;
                    }
                    TextView button = null;
                    StringBuilder all = new StringBuilder();
                    for (View v : all(decor)) {
                        if (!(v instanceof TextView)) continue;
                        all.append(((TextView) v).getText()).append(" | ");
                        if (((TextView) v).getText().toString().equals(label)) button = (TextView) v;
                    }
                    if (button != null) {
                        seen.add(all.toString());
                        new Handler(Looper.getMainLooper()).post(button::performClick);
                        long stop = System.currentTimeMillis() + 10_000;
                        while (UiHelper.alertDialog != null && System.currentTimeMillis() < stop) {
                            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                            sleep(50);
                        }
                        return;
                    }
                }
                sleep(50);
            }
        }, "user");
        user.setDaemon(true);
        user.start();
        return seen;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
