package app.customer.archive;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.data.Row;
import app.util2.DbUtils;
import app.sales.SalesSession;

import java.util.UUID;


import org.junit.After;

/** The visit tests' start: the logged-in, synced salesman, signed in for today, on the route tab. */
abstract class VisitSession extends SalesSession {

    @After
    public void defaultPosition() {
        // Each test starts from the default position again.
        System.clearProperty("fenxiao.location");
    }

    /** Clicks the list row that shows this text, as a tap on it does. */
    static void clickRow(String label) {
        for (View v : shown()) {
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().contains(label)) continue;
            while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) v = (View) v.getParent();
            if (v.hasOnClickListeners()) { v.performClick(); return; } // rows that take their own clicks (tag = position)
            // A match outside any list is skipped, and the search goes on.
            if (!(v.getParent() instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
            return;
        }
        // The fallback asks the adapters, for rows not laid out yet.
        if (!tapListed(label)) throw new AssertionError("no list row shows " + label + "; on screen: " + texts());
    }

    /** Whether a shown list holds a row with this text, laid out or not. */
    static boolean listed(String label) {
        return rowOf(label, false);
    }

    /** Taps a list row the list has not laid out yet (the Choreographer is paused): the adapter's own view of it. */
    static boolean tapListed(String label) {
        return rowOf(label, true);
    }

    static boolean rowOf(String label, boolean tap) {
        for (View l : shown()) {
            // Views that are not lists, or lists with no adapter, hold no rows to search.
            if (!(l instanceof AdapterView) || ((AdapterView<?>) l).getAdapter() == null) continue;
            AdapterView<?> list = (AdapterView<?>) l;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A fresh view is built for every position, so rows never laid out are found too.
                // The match here is exact, unlike clickRow's substring match.
                View row = list.getAdapter().getView(i, null, (android.view.ViewGroup) list);
                java.util.List<View> views = new java.util.ArrayList<>();
                all(row, views);
                for (View v : views) {
                    if (!(v instanceof TextView) || !((TextView) v).getText().toString().equals(label)) continue;
                    while (v != row && !v.hasOnClickListeners()) v = (View) v.getParent();
                    if (!tap) return true;
                    // A row without its own click listener is clicked through its list, as a tap
                    // would be.
                    if (v.hasOnClickListeners()) v.performClick(); else list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        return false;
    }

    static void all(View v, java.util.List<View> out) {
        out.add(v);
        // Views are listed parent first, then children in order, depth first.
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) all(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Signs in for today (the server's XS_YWYKQZB row the app downloads at login), logs in and opens the customer tab. */
    void routeTab() throws Exception {
        server.ServerRows.exec("INSERT INTO XS_YWYKQZB(ID, YWYID, RQ, QDSJ, ALILAT, ALILNG, ADDR) VALUES ('6a000000-0000-0000-0000-000000000001', ?,"
                + " LEFT(NOW_S(), 10), NOW_S(), '30.274', '120.155', '东街1号')", SALESMAN);
        login();
        // The route is set before the tab opens, so the list shows its customers.
        AppConfig.setRouteId(UUID.fromString("0f000000-0000-0000-0000-000000000001")); // 周一线路, the route chosen before
        dashboard().tabGroup.getChildAt(2).performClick(); // the customer tab
        waitFor("the categories", 30_000, () -> text("历史拜访") != null);
        clickRow("线路拜访");
        waitFor("the route's customers", 30_000, () -> listed("东街便利店") && listed("西街超市"));
    }

    static final UUID EMPTY = new UUID(0, 0);

    /** Opens 东街便利店's store card and taps 进店 after a location fix. */
    protected void tapInStore() throws Exception {
        // The card is opened only if it is not already on screen.
        if (find(R.id.btnInStore) == null) clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);
        // The pump gives time for a location fix before the tap.
        pump(2500); // a location fix
        find(R.id.btnInStore).performClick();
        pump(500);
        // The warning appears only for some customers, so it is confirmed only when shown.
        if (find(R.id.button_visitWarn_confirm) != null) find(R.id.button_visitWarn_confirm).performClick(); // reminder/arrears warning
        pump(500);
    }

    protected static Row visit() throws Exception {
        app.data.Table t = DbUtils.queryHelper("select * from XS_YWYKQCB where KHID = ?", new String[] {CUSTOMER}).getTable(0);
        // This returns null when there is no visit row, otherwise the first one.
        return t.getRowCount() == 0 ? null : t.getRow(0);
    }

    /** What CameraPreview.PhotoCallback sends once the camera has taken the picture (no camera under the host); the screen keeps it. */
    protected void handOverPicture(app.customer.ui.CameraFragment3 camera) throws Exception {
        android.os.Message picture = camera.handler.obtainMessage(2);
        android.os.Bundle data = new android.os.Bundle();
        // Any bitmap will do, because its content is never checked.
        data.putParcelable("bitmap", android.graphics.Bitmap.createBitmap(72, 128, android.graphics.Bitmap.Config.RGB_565));
        picture.setData(data);
        camera.handler.sendMessage(picture);
        pump(500);
        // One handover leaves exactly one photo held by the screen.
        org.junit.Assert.assertEquals(1, camera.fwtpdq.getRowCount());
    }
}
