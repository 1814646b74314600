package app.customer.archive;

import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.config.UserSession;
import app.customer.ui.SalesDashboardFragment;
import app.sales.SalesSession;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;

/** The visit tests' start: the logged-in, synced salesman, signed in for today, on the route tab. */
abstract class VisitSession extends SalesSession {

    /** Each test starts from the seed's settings and visits (the server lives for the whole class). */
    @Before
    public void seedSettings() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET JCKHWZ = '0', SFJDPZ = '0' WHERE YHM = 'demo'");
        server.ServerRows.exec("DELETE FROM XS_YWYKQCB");
    }

    @After
    public void defaultPosition() {
        System.clearProperty("fenxiao.location");
    }

    /** Clicks the list row that shows this text, as a tap on it does. */
    static void clickRow(String label) {
        for (View v : shown()) {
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

    /** Logs in, signs in for today (the XS_YWYKQZB row the clock-in screen leaves) and opens the route tab. */
    void routeTab() throws Exception {
        login();
        ContentValues values = new ContentValues();
        values.put("ID", UUID.randomUUID().toString());
        values.put("YWYID", UserSession.salesmanGuid.toString());
        values.put("RQ", DateUtils.getTodayString());
        values.put("QDSJ", DateUtils.getNowDateTime());
        DbUtils.insert("XS_YWYKQZB", values);
        UserSession.isCheckedOut = true; // what the dashboard sets when it finds that row
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(2);
        waitFor("the route's customers", 30_000, () -> text("东街便利店") != null && text("西街超市") != null);
    }
}
