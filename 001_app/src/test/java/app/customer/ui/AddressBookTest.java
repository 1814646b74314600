package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.sales.SalesJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address book (tab 通讯录). */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest extends SalesJobs {

    /**
     * Set by addressBook(); every helper that reads book needs that call first.
     */
    CustomerListFragment book;

    /** Logs in and opens the address book tab. */
    void addressBook() throws Exception {
        login();
        // Tab index 3 is used for both the tab button and the fragment list, so the two must stay
        // in step.
        dashboard().tabGroup.getChildAt(3).performClick();
        book = (CustomerListFragment) dashboard().fragments.get(3);
        // A non-null adapter is the sign that the tab has loaded; the extra pump lets the first
        // rows lay out.
        waitFor("the address book", 30_000, () -> book.adapter != null);
        pump(500);
    }

    /** A tap on the address book's row that shows this name; a row below the shown ones through the list's own view of it. */
    @SuppressWarnings("unchecked")
    void tapRow(String name) {
        // First pass: only the rows the list has laid out, in child order; the first row with an
        // exactly equal text is clicked.
        androidx.recyclerview.widget.RecyclerView list = book.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView t : textsOf(list.getChildAt(i))) {
                if (t.getText().toString().equals(name)) {
                    list.getChildAt(i).performClick();
                    return;
                }
            }
        }
        // Second pass, for rows scrolled out of view: the adapter builds and binds a fresh holder
        // for each position, and the click goes to that holder's view, which the list never
        // attaches.
        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            for (TextView t : textsOf(holder.itemView)) {
                if (t.getText().toString().equals(name)) {
                    holder.itemView.performClick();
                    return;
                }
            }
        }
        // No row matched in either pass, so the test fails here.
        throw new AssertionError("no row " + name);
    }

    /** Presses the dialog button with this text when the next dialog shows it (titles may carry the same word). */
    void pressLater(String label) {
        // Runs off the test thread so it can be armed before the tap that opens the dialog. It
        // polls every 50 ms for up to 30 s and stops without error if no button appears.
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                List<View> all = windows();
                // Searches from the top window down and stops before index 0, so the activity's
                // own window is never searched. Only buttons match, because a title may carry the
                // same word.
                for (int i = all.size() - 1; i > 0; i--) {
                    for (TextView t : textsOf(all.get(i))) {
                        if (t instanceof android.widget.Button && t.getText().toString().equals(label) && t.isShown()) {
                            // The click is posted to the main looper because view methods must not
                            // run on this thread.
                            new Handler(Looper.getMainLooper()).post(t::performClick);
                            return;
                        }
                    }
                }
                sleep(50);
            }
        }, "user");
        // Daemon, so a thread still polling after the test ends does not keep the JVM alive.
        user.setDaemon(true);
        user.start();
    }

    /** Taps the row of a shown AdapterView list that shows this text (the adapter's own view of it when the list has not laid it out). */
    static boolean tapListed(String label) {
        for (View l : shown()) {
            if (!(l instanceof android.widget.AdapterView) || ((android.widget.AdapterView<?>) l).getAdapter() == null) continue;
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) l;
            // A null convertView makes the adapter build a new row for each position.
            // performItemClick then goes through the list's item listener, so the row need not be
            // laid out.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                for (TextView t : textsOf(row)) {
                    if (t.getText().toString().equals(label)) {
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Taps the view with this id in a row of a shown list (the list's own view of the row when it has not laid the row out). */
    @SuppressWarnings("unchecked")
    static boolean tapInList(int id) {
        // Lists are tried in the order shown() gives them. The first bound row, in any list, that
        // contains the id is clicked; false if none does.
        for (View l : shown()) {
            if (!(l instanceof androidx.recyclerview.widget.RecyclerView) || ((androidx.recyclerview.widget.RecyclerView) l).getAdapter() == null) continue;
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) l;
            androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                View v = holder.itemView.findViewById(id);
                if (v != null) {
                    v.performClick();
                    return true;
                }
            }
        }
        return false;
    }

    /** The message of the next modal message (UiHelper.showMessage), which the user closes with 确定. */
    final List<String> messages = new ArrayList<>();

    /**
     * Must be armed before the action that shows the message. It waits up to 30 s for
     * UiHelper.alertDialog to become non-null.
     */
    void closeNextMessage() {
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                if (app.util2.UiHelper.alertDialog != null) {
                    // Robolectric's clock moves only when pushed; each pass pushes it 16 ms.
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                    List<View> all = windows();
                    StringBuilder seen = new StringBuilder();
                    TextView ok = null;
                    // Starts at 1 to skip the activity window, so the record holds only the texts
                    // of windows above it, joined with " | ".
                    for (int i = 1; i < all.size(); i++) {
                        for (TextView t : textsOf(all.get(i))) {
                            seen.append(t.getText()).append(" | ");
                            if (t.getText().toString().equals("确定")) ok = t;
                        }
                    }
                    if (ok != null) {
                        synchronized (messages) {
                            // Recorded before the click is posted, so lastMessage can find it as
                            // soon as the press happens.
                            messages.add(seen.toString());
                        }
                        new Handler(Looper.getMainLooper()).post(ok::performClick);
                        long stop = System.currentTimeMillis() + 10_000;
                        // Waits up to 10 s for the dialog to clear, so a following
                        // closeNextMessage does not catch the same dialog again.
                        while (app.util2.UiHelper.alertDialog != null && System.currentTimeMillis() < stop) {
                            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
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
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Depth-first, with the parent before its children; hidden views are included, and callers
     * filter with isShown where needed.
     */
    static List<TextView> textsOf(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts of the top-most window (a dialog over the activity). */
    static String top() {
        List<View> all = windows();
        StringBuilder b = new StringBuilder();
        // Only shown texts of the last window count; windows() must return at least one view.
        for (TextView t : textsOf(all.get(all.size() - 1))) if (t.isShown()) b.append(t.getText()).append(" | ");
        return b.toString();
    }

    /** The last modal message shown. */
    String lastMessage() throws Exception {
        waitFor("a message", 10_000, () -> {
            synchronized (messages) {
                return !messages.isEmpty();
            }
        });
        synchronized (messages) {
            // Removes and returns the newest message; older ones stay in the list.
            return messages.remove(messages.size() - 1);
        }
    }

    /**
     * The address book lists the salesman's staff and customers; typing in its search box and
     * saying a name (the speech stand-in hears fenxiao.speech.text) narrow the list; a row opens the customer's card,
     * and its archive card (详细信息) opens the customer's prepayment by brand (PaymentDetailFragment) and debt
     * (ArrearsFragment), which follow the user's setting ZDHC (prepayments apart: JRYSK, and the debt's detail).
     */
    @Test
    public void listsSearchesAndHears() throws Exception {
        server.ServerRows.exec("UPDATE XS_PPKHYE SET RQ = LEFT(NOW_S(), 10), JRYSK = '30.00'"); // today's balance by brand: 120.00 of 清泉 owed by 东街便利店, 30.00 paid ahead
        server.ServerRows.exec("UPDATE XT_YH SET ZDHC = '1' WHERE YHM = 'demo'");
        addressBook();
        // Exact text, spacing included: 1 staff member and 3 customers before any search.
        assertEquals("共1条员工信息和 3条客户信息", book.countText.getText().toString());
        waitFor("the rows", 10_000, () -> text("东街便利店") != null && text("张三") != null);

        book.searchIcon.performClick();
        pump(300);
        book.searchEdit.setText("西街");
        // The search result arrives later, so the wait polls the customers table for a single 西街超市
        // row.
        waitFor("the search", 30_000, () -> book.customers.getRowCount() == 1
                && "西街超市".equals(book.customers.getRow(0).getString(book.customers.getFieldIndex("KHMC"))));
        assertEquals("共0条员工信息和 1条客户信息", book.countText.getText().toString());

        // Cleared in finally so that no later test hears this text.
        System.setProperty("fenxiao.speech.text", "东街");
        try {
            find(R.id.tv_speech).performClick();
            waitFor("the spoken search", 30_000, () -> book.customers.getRowCount() == 1
                    && "东街便利店".equals(book.customers.getRow(0).getString(book.customers.getFieldIndex("KHMC"))));
        } finally {
            System.clearProperty("fenxiao.speech.text");
        }
        // The spoken text lands in the search box as well.
        assertEquals("东街", book.searchEdit.getText().toString());
        assertEquals("共0条员工信息和 1条客户信息", book.countText.getText().toString());

        tapRow("东街便利店");
        pump(1000);
        assertTrue(top(), top().contains("东街1号"));

        find(R.id.button_customerInformation_detailInformation).performClick();
        waitFor("the archive card", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
        pump(2000);
        assertTrue("no prepayment block on the archive card", tapInList(R.id.linearLayout_customerInfo_prepayment));
        waitFor("the prepayment by brand", 30_000, () -> activity.currentFragment instanceof PaymentDetailFragment && text("清泉") != null);
        // With ZDHC '1', the brand page shows the 30.00 paid ahead and not the 120.00 owed.
        assertNotNull(texts(), text("30.0"));
        assertNull(texts(), text("120.0"));
        back();
        waitFor("the archive card again", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
        assertTrue("no debt block on the archive card", tapInList(R.id.linearLayout_customerInfo_arrears));
        waitFor("the debt by date", 30_000, () -> activity.currentFragment instanceof ArrearsFragment && text("清泉") != null);
        assertNotNull(texts(), text("70")); // the first of its bills (the seed's 70 + 50)

        // back out to the dashboard: the archive card's lists would otherwise lay out while the next test starts its app
        back();
        waitFor("the archive card again", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
        back();
        waitFor("the dashboard again", 30_000, () -> activity.currentFragment instanceof SalesDashboardFragment);
        pump(500);
    }

    /**
     * A new customer needs a name, and one that no customer has; saved, it is stored on the phone and on
     * the server under the id the phone gave it, and waits there for the back office's check.
     */
    @Test
    public void newCustomerIsCheckedAndSavedUnderItsId() throws Exception {
        addressBook();
        find(R.id.textView_newAddCustomer).performClick();
        waitFor("the new customers", 30_000, () -> activity.currentFragment instanceof AddCustomerFragment && find(R.id.text_add_customer) != null);
        find(R.id.text_add_customer).performClick();
        waitFor("the customer form", 30_000, () -> activity.currentFragment instanceof CustomerEditFragment2);
        CustomerEditFragment2 edit = (CustomerEditFragment2) activity.currentFragment;
        waitFor("a location fix", 30_000, () -> edit.latitudeText != null && !edit.latitudeText.getText().toString().isEmpty());
        // Each later submit is also preceded by a 1.2 s pump for the same reason.
        pump(1200); // a second after the form opened (the submit button refuses quicker presses)
        // Armed before the submit; an empty name must be refused with a message.
        closeNextMessage();
        find(R.id.text_sumbit_customer).performClick();
        assertTrue(lastMessage().contains("请录入客户名称"));

        find(R.id.lblKHLBMC).performClick(); // category: 零售客户 / 便利店
        waitFor("the categories", 10_000, () -> activity.currentFragment instanceof SelectCustomerTypeFragment);
        pump(500);
        assertTrue(tapListed("便利店"));
        waitFor("the form", 10_000, () -> activity.currentFragment == edit);
        pump(1000);
        find(R.id.lblKHLXMC).performClick(); // channel type: 零售类 / 零售
        waitFor("the channel types", 10_000, () -> activity.currentFragment instanceof SelectCustomerFragment);
        pump(500);
        assertTrue(tapListed("零售"));
        waitFor("the form", 10_000, () -> activity.currentFragment == edit);
        pump(1000);
        // Given before the tap on the route field; the assertion below expects it in routeEdit.
        answer("周一线路");
        find(R.id.editText_edit_xianlu).performClick();
        pump(1500);
        // The channel name joins the two chosen levels with "_".
        assertEquals("零售客户_便利店", edit.channelNameEdit.getText().toString());
        assertEquals("零售", edit.routeNameEdit.getText().toString());
        assertEquals("周一线路", edit.routeEdit.getText().toString());

        edit.nameEdit.setText("东街便利店");
        pump(1200);
        closeNextMessage();
        find(R.id.text_sumbit_customer).performClick();
        // The name of an existing customer is refused.
        assertTrue(lastMessage().contains("该客户名称已存在"));

        edit.nameEdit.setText("北站烟酒店");
        edit.contactNameEdit.setText("钱七");
        edit.phoneEdit.setText("13900000009");
        pump(1200);
        // Confirms the submit prompt that follows the press.
        answer("提交");
        closeNextMessage(); // this salesman's new customers are checked by the back office first
        find(R.id.text_sumbit_customer).performClick();
        waitFor("the save", 30_000, () -> !(activity.currentFragment instanceof CustomerEditFragment2));
        assertTrue(lastMessage().contains("新客户还未审核"));
        app.data.Table local = localRows("select ID, KHLBID, KHLXID, XLID, LXR, DH from XS_KHDATEMP where KHMC = ?", "北站烟酒店");
        assertEquals(1, local.getRowCount());
        String id = local.getRow(0).getString(0);
        // The phone stores the customer under the id the form generated, and the server copy must
        // carry the same id.
        assertEquals(edit.customerId.toString(), id);
        List<Map<String, String>> stored = serverRows("SELECT * FROM XS_KHDATEMP WHERE KHMC = ?", "北站烟酒店");
        assertEquals(1, stored.size());
        assertEquals(id, stored.get(0).get("ID"));
        assertEquals("11000000-0000-0000-0000-000000000001", stored.get(0).get("KHLBID"));
        assertEquals("12000000-0000-0000-0000-000000000001", stored.get(0).get("KHLXID"));
        assertEquals("0f000000-0000-0000-0000-000000000001", stored.get(0).get("XLID"));
        assertEquals("13900000009", stored.get(0).get("DH"));
        // Stored with ZT '0' while it waits for the back office's check.
        assertEquals("0", stored.get(0).get("ZT"));
    }

    /**
     * A customer without a position is located from its card in the address book (the phone's fix is
     * saved for it on the phone and on the server); its archive is then edited from the same card, and the change
     * goes to the server under the customer's own id.
     */
    @Test
    public void locateThenEdit() throws Exception {
        // All four position columns are zeroed so that the card treats this customer as unlocated.
        server.ServerRows.exec("UPDATE XS_KHDA SET ALILAT = '0', ALILNG = '0', LATITUDE = '0', LONGITUDE = '0' WHERE KHMC = '南门小卖部'");
        // Cleared in finally so that no later test gets this fix.
        System.setProperty("fenxiao.location", "30.2705,120.1585");
        try {
            addressBook();
            waitFor("the rows", 10_000, () -> text("东街便利店") != null);
            tapRow("南门小卖部");
            pump(1000);
            // Armed before the address tap because that tap opens the dialog.
            pressLater("定位"); // the card offers locating instead of navigating: 该客户未定位，无法进行导航。是否要对客户进行定位？
            find(R.id.textView_customerInformation_address).performClick();
            waitFor("the locate screen", 10_000, () -> activity.currentFragment instanceof CustomerLocateFragment);
            CustomerLocateFragment locate = (CustomerLocateFragment) activity.currentFragment;
            // Here latitudeText is a String, unlike the form's TextView of the same name.
            waitFor("a fix", 10_000, () -> !locate.latitudeText.isEmpty());
            pump(1000); // the address of the fix comes from the online geocoder, which is not reachable here
            // Armed before the submit, which opens this dialog.
            pressLater("确定"); // 未能获取到定位的地址信息，是否要保存？
            find(R.id.tvSubmit).performClick();
            waitFor("the save", 10_000, () -> !(activity.currentFragment instanceof CustomerLocateFragment));
            Map<String, String> stored = serverRows("SELECT ALILAT, ALILNG, LATITUDE, LONGITUDE FROM XS_KHDA WHERE KHMC = ?", "南门小卖部").get(0);
            // The fix is checked in ALILAT/ALILNG, on the server and on the phone;
            // LATITUDE/LONGITUDE are not checked.
            assertEquals("30.2705", stored.get("ALILAT"));
            assertEquals("120.1585", stored.get("ALILNG"));
            assertEquals(3, serverRows("SELECT ID FROM XS_KHDA").size()); // no other customer row appeared
            app.data.Table local = localRows("select AliLat, AliLng from XS_KHDA where KHMC = ?", "南门小卖部");
            assertEquals("30.2705", local.getRow(0).getString(0));
            assertEquals("120.1585", local.getRow(0).getString(1));

            // The save closed the card, so the row is tapped again.
            tapRow("南门小卖部");
            pump(1000);
            find(R.id.button_customerInformation_modifyFiles).performClick();
            waitFor("the archive form", 10_000, () -> activity.currentFragment instanceof CustomerEditFragment2
                    && ((CustomerEditFragment2) activity.currentFragment).phoneEdit != null);
            CustomerEditFragment2 edit = (CustomerEditFragment2) activity.currentFragment;
            pump(1200);
            assertEquals("13900000003", edit.phoneEdit.getText().toString());
            edit.phoneEdit.setText("13900000033");
            answer("提交");
            find(R.id.text_sumbit_customer).performClick();
            waitFor("the save", 30_000, () -> !(activity.currentFragment instanceof CustomerEditFragment2));
            pump(1000);
            assertEquals("13900000033", localRows("select DH from XS_KHDA where KHMC = ?", "南门小卖部").getRow(0).getString(0));
            // the list reloaded after the save: under 公司 still the staff (张三), then the customers
            StringBuilder rows = new StringBuilder();
            // Only shown texts, in child order.
            for (int i = 0; i < book.listView.getChildCount(); i++) for (TextView t : textsOf(book.listView.getChildAt(i))) if (t.isShown()) rows.append(t.getText()).append(" | ");
            assertTrue(rows.toString(), rows.toString().startsWith("公司 | 张三 | 销售部 | 13800000001 | D | 东街便利店 | "));
            // The edit is stored in XS_KHDATEMP under the customer's own id, as exactly one row.
            List<Map<String, String>> change = serverRows("SELECT * FROM XS_KHDATEMP WHERE ID = ?", "10000000-0000-0000-0000-000000000003");
            assertEquals(1, change.size());
            assertEquals("13900000033", change.get(0).get("DH"));
            assertEquals("南门小卖部", change.get(0).get("KHMC"));
        } finally {
            System.clearProperty("fenxiao.location");
        }
    }
}
