package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.VisitReportFragment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store card's business history (the server's bills of the customer under their month), and the
 * history screen its month opens, with its date choice (the history up to another day).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerHistoryTest extends VisitSession {

    @Test
    public void storeCardHistoryThenHistoryScreen() throws Exception {
        serverReceipt(); // a receipt of 50.00 from 东街便利店 today, on the server only
        // The earlier receipt is dated the 10th of the month two months back. It heads its own
        // month group, apart from today's receipt, and a later choice of the 20th of that month
        // still includes it.
        LocalDate earlier = LocalDate.parse(server.Ops.now().substring(0, 10)).minusMonths(2).withDayOfMonth(10);
        server.ServerRows.exec("INSERT INTO CW_CQKDZB(ID, LX, WLDWID, PPID, KMID, JE, SSJE, SKJE, SKFY, BZ, CZR, CZRQ, YWYID, DJBH, sfzf, SFSC, HCDID, TJZT)"
                + " VALUES ('90000000-0000-0000-0000-000000000002', '1933', ?, ?, '63000000-0000-0000-0000-000000000003', '30.00', '30.00', '0', '0', '',"
                + " '李四', ?, ?, 'SK0002', '0', '1', ?, '0')", CUSTOMER, BRAND, earlier + " 10:00:00", SALESMAN, ZERO); // arrears collected two months ago
        routeTab();
        clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);
        // The month head has no leading zero. A server month of "05" parses to 5, giving "5月".
        String month = Integer.parseInt(server.Ops.now().substring(5, 7)) + "月";
        CustomerVisitFragment card = null;
        // The loop keeps the last store card the stack yields.
        for (Object f : activity.fragmentStack) if (f instanceof app.customer.ui.CustomerInfoFragment) card = ((app.customer.ui.CustomerInfoFragment) f).visitFragment;
        // The lambdas below need an effectively final local.
        CustomerVisitFragment storeCard = card;
        waitFor("the card's sections", 30_000, () -> storeCard.tabAdapter != null && storeCard.tabGroup.getChildCount() == 4);
        // The tab clicks are repeated each round because the card can fall back to its top while
        // it loads. The poll ends only when the section's label and the month head are both shown.
        waitFor("the history", 30_000, () -> {
            if (text("预收款") != null && text(month) != null) return true;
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
        // the list shows this month's head and the receipt's row, and the earlier month with its arrears receipt
        waitFor("its bills on screen", 30_000, () -> rows(history).contains("预收款"));
        // There are four rows: this month's head, the receipt, the earlier month's head and the
        // arrears receipt. Row 1 is the receipt under the first head.
        assertEquals(4, history.listAdapter.history.getRowCount());
        assertEquals(RECEIPT, history.listAdapter.history.getRow(1).getString("DJID"));
        String shown = rows(history);
        String today = server.Ops.now().substring(5, 10);
        // Row texts are joined by " | ", so the first head "M月" is directly followed by today's
        // MM-dd time text.
        assertTrue(shown, shown.startsWith(server.Ops.now().substring(5, 7) + "月 | " + today));
        assertTrue(shown, shown.contains("预收款 | 张三 | 50.00")); // the prepayment (1928)

        // the month head's calendar: the history up to a day of the earlier month
        history.recyclerView.getChildAt(0).findViewById(R.id.imageView_history_calendar).performClick();
        pump(300);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(earlier.getYear(), earlier.getMonthValue() - 1, 20);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the earlier history", 30_000, () -> rows(history).contains("收欠款") && !rows(history).contains("预收款")); // the list's animations over
        assertEquals(earlier.withDayOfMonth(20) + "", history.queryDate.substring(0, 10)); // the query is up to the chosen day
        shown = rows(history);
        assertTrue(shown, shown.startsWith(earlier.toString().substring(5, 7) + "月 | " + earlier.toString().substring(5) + " 10:00 | 收欠款 | 李四 | 30.00")); // the arrears receipt (1933)
        // Up to the 20th of the earlier month, only that month's head and its arrears receipt
        // remain.
        assertEquals(2, history.listAdapter.history.getRowCount());
    }

    /** The texts of the history list's laid-out rows, top to bottom. */
    static String rows(VisitReportFragment history) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < history.recyclerView.getChildCount(); i++) all(history.recyclerView.getChildAt(i), views);
        StringBuilder texts = new StringBuilder();
        // Only views that are shown and have a height count, so hidden or collapsed views add no
        // text.
        for (View v : views) if (v instanceof TextView && v.isShown() && v.getHeight() > 0) texts.append(((TextView) v).getText()).append(" | ");
        return texts.toString();
    }
}
