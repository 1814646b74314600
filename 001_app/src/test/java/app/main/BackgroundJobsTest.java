package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.sales.SalesJobs;

import com.ixrilor.fenxiao.service.GpsService_;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Background jobs: the GPS trace upload and the push deep link. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends SalesJobs {
    /**
     * Kept so that stopGps can destroy the service; it stays null when a test ends before the
     * service is built.
     */
    ServiceController<GpsService_> gps;

    @After
    public void stopGps() {
        if (gps != null) {
            gps.destroy();
        }
        // Cleared after each test so the fixed position does not carry over to other tests in the
        // same JVM.
        System.clearProperty("fenxiao.location");
    }

    /** The login starts the GPS service; its fix is stored locally and uploaded: the server's XS_GPS holds the position. */
    @Test
    public void loginStartsGpsTraceThatReachesTheServer() throws Exception {
        // Set before login, because the login starts the GPS service whose fix must match the
        // coordinates asserted below.
        System.setProperty("fenxiao.location", "30.274,120.155");
        login();
        Intent started = null;
        // Drains every recorded start and keeps the last GpsService_ one, since the login may
        // start other services as well.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && GpsService_.class.getName().equals(i.getComponent().getClassName())) {
                started = i;
            }
        }
        assertNotNull("the login started no GpsService_", started);
        // the host records the start; the system would create and start the service
        gps = Robolectric.buildService(GpsService_.class, started).create().startCommand(0, 1);
        waitFor("the trace on the server", 30_000, () -> !gpsRows().isEmpty());
        List<Map<String, String>> rows = gpsRows();
        // Exactly one trace; a second row would mean the same fix was uploaded twice.
        assertEquals(1, rows.size());
        System.out.println("XS_GPS " + rows);
        Map<String, String> row = rows.get(0);
        // The 1e-6 tolerance absorbs the conversion of the stored coordinate back to a double.
        assertEquals(30.274, Double.parseDouble(value(row, "ALILAT")), 1e-6);
        assertEquals(120.155, Double.parseDouble(value(row, "ALILNG")), 1e-6);
        // the trace is kept in the app's second database (fenxiao2.db, XS_Gps), marked as uploaded
        waitFor("the local trace", 10_000, () -> localGps("1") == 1);
        // Nothing of this fix is left waiting for upload.
        assertEquals(0, localGps("0"));
        assertEquals(SALESMAN, value(row, "SALERID"));
    }

    static final String BILL = "83000000-0000-0000-0000-000000000001";

    /**
     * Push deep link: a JPush custom message about a sale bill (messagetype 1) makes the receiver post a
     * notification whose intent carries command 2 and the message JSON; delivered to the running activity,
     * it opens the sale order info screen, which loads the bill, numbered by the server, from it (download_xs_ckzb_info).
     */
    @Test
    public void pushedBillOpensTheSaleOrderInfo() throws Exception {
        // The number is taken from the server so that the info screen can be matched against it
        // below.
        String number = server.ServerRows.billNumber("CK");
        server.ServerRows.exec("INSERT INTO XS_CKZB(ID, KHID, YWYID, RQ, HJJE, CKDH, BZ, SFZF, HCDID) VALUES (?, ?, ?, NOW_S(), '48.00', ?, 'push', '0', ?)",
                BILL, CUSTOMER, SALESMAN, number, ZERO);
        server.ServerRows.exec("INSERT INTO XS_CKCB(ID, CKZBID, CPID, PPID, SCRQ, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, DDW, ZDW, XDW) VALUES ('83100000-0000-0000-0000-000000000001', ?, ?, ?, NOW_S(), '24', '2.00', '48.00', '1', '0', '2', '0', '0', '箱', '', '瓶')",
                BILL, WATER, BRAND);
        login();
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        push.putExtra("cn.jpush.android.TITLE", "销售单");
        push.putExtra("cn.jpush.android.MESSAGE", "您有一张销售单");
        push.putExtra("cn.jpush.android.MSG_ID", "m1");
        // messagetype 1 marks a sale bill, and ckzbid is the bill inserted above.
        push.putExtra("cn.jpush.android.EXTRA", "{\"messagetype\":1,\"ckzbid\":\"" + BILL + "\",\"hcdid\":\"" + ZERO
                + "\",\"rowid\":\"" + ZERO + "\"}");
        // The receiver is called directly, with the activity as its context, in place of delivery
        // by the push service.
        new com.ixrilor.fenxiao.broadcast.jiguang.JiguangMessageReceiver().onReceive(activity, push);
        pump(500);
        android.app.Notification shown = null;
        for (android.app.Notification n : Shadows.shadowOf((android.app.NotificationManager)
                activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only a notification with a content intent can be tapped; the last such one is kept.
            if (n.contentIntent != null) shown = n;
        }
        assertNotNull("no notification", shown);
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra("command", -1));
        answerLater("确定"); // the push's text is shown as a message first
        activity.onNewIntent(tap); // the user taps the notification; FrmMaster_ is running
        // The wait checks the bill number as well as the screen, because the fragment is current
        // before its bill has loaded.
        waitFor("the sale order info", 30_000, () -> activity.currentFragment instanceof app.customer.ui.SalesOrderInfoFragment
                && number.equals(((app.customer.ui.SalesOrderInfoFragment) activity.currentFragment).orderNoView.getText().toString()));
        app.customer.ui.SalesOrderInfoFragment info = (app.customer.ui.SalesOrderInfoFragment) activity.currentFragment;
        assertEquals("东街便利店", info.customerNameView.getText().toString());
        // 24 bottles at 2.00 make 48.00.
        assertEquals(48.0, Double.parseDouble(info.amountView.getText().toString()), 1e-9);
        assertEquals(1, info.itemAdapter.getCount());
    }

    /** The server's stored traces (the table is made by the first upload). */
    static List<Map<String, String>> gpsRows() {
        try {
            return server.ServerRows.select("SELECT * FROM XS_GPS");
        } catch (Exception e) {
            // A failing query, as happens before the table exists, reads as no rows, so waitFor
            // keeps polling instead of failing.
            return java.util.Collections.emptyList();
        }
    }

    /**
     * The AliLat filter counts only this test's fix; uploaded is "1" for traces already sent and
     * "0" for those still waiting.
     */
    static int localGps(String uploaded) {
        app.util2.DbConnection.ensureOpen();
        try (android.database.Cursor c = app.util2.DbConnection.database.rawQuery(
                "SELECT COUNT(*) FROM XS_Gps WHERE IsUpload = ? AND AliLat = 30.274", new String[] {uploaded})) {
            // COUNT(*) always returns one row, so moveToFirst needs no check.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    static String value(Map<String, String> row, String column) {
        // Column names are matched without regard to case, so the case of the server's column
        // names is not relied on.
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        // Throws rather than returning null, so a missing column fails with the whole row in the
        // message.
        throw new AssertionError("no " + column + " in " + row);
    }
}
