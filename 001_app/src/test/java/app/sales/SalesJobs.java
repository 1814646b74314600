package app.sales;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.customer.ui.CustomerInfoFragment;
import app.customer.ui.SalesDashboardFragment;
import app.ui.list.GridItemView;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The sales jobs' start: the salesman in 东街便利店 (a store visit), on its business grid. */
public abstract class SalesJobs extends SalesSession {

    /**
     * Logs in and shows the business grid of 东街便利店 as the store visit shows it (its 业务 tab): the visit
     * makes the store the current customer (AppConfig.setCustomerId, as CustomerVisitFragment does on 进店).
     */
    protected void businessGrid() throws Exception {
        login();
        // Set before the grid opens, because the grid reads the current customer.
        AppConfig.setCustomerId(UUID.fromString(CUSTOMER));
        app.customer.ui.BusinessFragment grid = open(app.customer.ui.BusinessFragment.newInstance(activity));
        waitFor("the business grid", 30_000, () -> tile("CXCK") != null);
        // Showing the tab is what loads today's figures. Without this call, the 今日收付款 text never
        // appears.
        grid.onHiddenChanged(false); // the visit shows its 业务 tab (CustomerInfoFragment.switchFragment: show -> figures load)
    }

    /** The business grid's tile of this key (CXCK, DDSB, PSRW, SFK, DHGL, Tuihuo2Dinghuo). */
    protected static GridItemView tile(String key) {
        // Returns null while the tile is not on screen, so callers can poll it in waitFor.
        for (View v : shown()) {
            if (v instanceof GridItemView && ((GridItemView) v).item != null && key.equals(((GridItemView) v).item.key)) return (GridItemView) v;
        }
        return null;
    }

    /** The user scrolls the category list to this category and taps it. */
    protected void category(String name) throws Exception {
        android.widget.ListView categories = (android.widget.ListView) find(R.id.lv_product_category);
        waitFor("the category " + name, 30_000, () -> position(categories, name) >= 0);
        // Brings the row on screen, since clickRow searches only shown views.
        categories.setSelection(position(categories, name));
        pump(500);
        clickRow(name);
        pump(1000);
    }

    /**
     * Returns -1 when no row matches. It expects the rows to be app.data.Row with a CPLBMC field.
     */
    static int position(android.widget.ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            app.data.Row r = (app.data.Row) list.getItemAtPosition(i);
            if (name.equals(r.getString(r.table.getFieldIndex("CPLBMC")))) return i;
        }
        return -1;
    }

    /** Clicks the list row that shows this text, as a tap on it does. */
    protected static void clickRow(String label) {
        for (View v : shown()) {
            // The first view whose text contains the label is used. Text outside any list is
            // skipped.
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().contains(label)) continue;
            while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            if (!(v.getParent() instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
            return;
        }
        throw new AssertionError("no list row shows " + label + "; on screen: " + texts());
    }

    /**
     * The user answers the next dialog with this button or list row: a helper thread waits until a dialog
     * shows it and posts the press to the main looper (the question waits on the main thread). When no such
     * dialog comes within 30 s the dialog is closed and the test fails with what it showed.
     */
    protected void answer(String label) {
        // Windows already open are counted first, so only a dialog that appears later is answered.
        final int before = windows().size();
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                List<View> all = windows();
                if (all.size() > before) {
                    // time passes while the question waits on the main thread (its frames lay the dialog out)
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
                    // The last window is taken to be the newest dialog.
                    TextView button = inWindow(all.get(all.size() - 1), label);
                    if (button != null) {
                        new Handler(Looper.getMainLooper()).post(() -> press(button));
                        return;
                    }
                    // For list dialogs whose rows are not laid out, each row is built from the
                    // adapter and matched by contained text.
                    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    if (d instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) d).getListView() != null) {
                        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) d).getListView();
                        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                            View row = list.getAdapter().getView(i, null, list);
                            if (inAny(row, label)) {
                                final int position = i;
                                new Handler(Looper.getMainLooper()).post(() -> list.performItemClick(row, position, list.getAdapter().getItemId(position)));
                                return;
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread without reporting anything.
                    return;
                }
            }
            List<View> all = windows();
            String seen = all.size() > before ? collectTexts(all.get(all.size() - 1)) : "(no dialog)";
            // A failure on this thread cannot fail the test directly, so it goes into crashes
            // under the list's lock.
            synchronized (crashes) {
                crashes.add(new AssertionError("no dialog offered \"" + label + "\": " + seen));
            }
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Dismissing the dialog unblocks the main thread that is waiting on the question.
            if (d != null) new Handler(Looper.getMainLooper()).post(d::dismiss);
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    /**
     * Matches on contained text, while inWindow needs an exact, shown text.
     */
    static boolean inAny(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(label)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (inAny(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    static String collectTexts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(collectTexts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    /** A press on a button, or on the list row that shows the text. */
    static void press(View v) {
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    static TextView inWindow(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = inWindow(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static List<Map<String, String>> serverRows(String sql, String... args) {
        try {
            return server.ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static app.data.Table localRows(String sql, String... args) {
        // Only the first table of the query result is returned.
        return DbUtils.queryHelper(sql, args).getTable(0);
    }

    protected static UUID customer() {
        return AppConfig.getCustomerId();
    }
}
