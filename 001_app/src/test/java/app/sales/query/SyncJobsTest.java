package app.sales.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.config.AppConfig;
import app.config.UserSession;
import app.customer.ui.CustomerMainFragment;
import app.dialog.BaseFragment;
import app.sales.SalesSession;
import app.util2.DbConnection;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Data sync: the full download of the base archives into the local tables, the download of
 * only the rows changed since the last sync (gxsj), no sync while data waits for upload, the automatic upload of
 * pending data, the request for a new route when the server voided the chosen one, the system log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SalesSession {
    static final String NEW_CUSTOMER = "10000000-0000-0000-0000-0000000000a1";
    static final String ORDER = "91000000-0000-0000-0000-0000000000b1", ORDER_LINE = "91100000-0000-0000-0000-0000000000b1";

    static int count(String sql, String... args) {
        return DbUtils.queryInt(sql, args);
    }

    static int serverCount(String table) throws Exception {
        return server.ServerRows.select("SELECT ID FROM " + table).size();
    }

    /** Everything the app writes to its error stream while a test runs (the app prints caught exceptions there). */
    final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    PrintStream realErr;

    /**
     * Each byte still reaches the real stream and is also copied into errors. The lock is there
     * because app threads write while sqlErrors reads.
     */
    void watchErrors() {
        PrintStream err = realErr = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (errors) {
                    errors.write(b, off, len);
                }
            }
        }, true));
    }

    @After
    public void stopWatching() {
        // Restores the stream only when watchErrors replaced it.
        if (realErr != null) System.setErr(realErr);
    }

    /** The SQL failures the app reported: in its error stream, its log (ShadowLog) and its own system log table. */
    List<String> sqlErrors() {
        List<String> found = new ArrayList<>();
        String printed;
        synchronized (errors) {
            printed = errors.toString();
        }
        for (String line : printed.split("\n")) if (line.contains("SQLite") || line.contains("no such column")) found.add(line);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            String text = item.msg + " " + item.throwable;
            if (text.contains("SQLite") || text.contains("no such column")) found.add(item.tag + ": " + text);
        }
        // SysLog is matched more broadly than the other sources ("no such", "column").
        try (Cursor c = DbConnection.database.rawQuery("SELECT Message, Exception FROM SysLog", null)) {
            while (c.moveToNext()) {
                String text = c.getString(0) + " " + c.getString(1);
                if (text.contains("SQLite") || text.contains("no such") || text.contains("column")) found.add("SysLog: " + text);
            }
        }
        return found;
    }

    /**
     * A server change time one second after the device's last sync of the table (its gxsj, kept in SYS_SJGX in
     * the device's clock, which is Robolectric's and not the host's).
     */
    static String afterLastSync(String table) {
        // A date starting with 1900 means the table was never synced.
        String gxsj = StateStore.load(table).dateText;
        assertFalse(table, gxsj.startsWith("1900"));
        // One second later, the server row counts as changed since that sync.
        return DateUtils.formatDateTime(DateUtils.addSeconds(DateUtils.parseDate(gxsj), 1));
    }

    /** Runs ArchiveDownloader.syncData the way the dashboard does (off the main thread) and gives its result. */
    boolean sync() throws Exception {
        boolean[] result = new boolean[1];
        // The one-element array lets the lambda hand back syncData's result.
        Thread t = new Thread(() -> result[0] = new ArchiveDownloader(activity).syncData());
        t.start();
        waitFor("the end of the sync", 300_000, () -> !t.isAlive());
        return result[0];
    }

    /** The dashboard's full sync after the login fills the local tables with the server's rows, without an SQL error. */
    @Test
    public void fullSyncLandsInLocalTables() throws Exception {
        watchErrors();
        login();
        // A last update starting with 1900 means no sync finished.
        assertFalse(AppConfig.getLastUpdate().startsWith("1900"));
        for (String table : new String[]{"XS_KHDA", "XS_CPDA", "XS_CPLB", "XS_JLDW", "XS_QYJG", "XS_CK", "XS_XLDA", "XS_XLDY", "XS_PP"}) {
            assertEquals(table, serverCount(table), count("SELECT COUNT(*) FROM " + table));
        }
        // the stock of the user's own warehouse
        assertEquals(server.ServerRows.select("SELECT ID FROM XS_KC WHERE CKID = ?", UserSession.companyId.toString()).size(),
                count("SELECT COUNT(*) FROM XS_KC WHERE CKID = ?", UserSession.companyId.toString()));
        assertTrue(count("SELECT COUNT(*) FROM XS_KC") > 0);
        assertEquals("东街便利店", DbUtils.queryString("SELECT KHMC FROM XS_KHDA WHERE ID = ?", new String[]{CUSTOMER}));
        // Compared with an empty list, so a failure prints every error found.
        assertEquals(new ArrayList<String>(), sqlErrors());
    }

    /** The next sync asks for the rows changed since the last one (gxsj): a changed row comes down, an unchanged one does not. */
    @Test
    public void nextSyncBringsOnlyChangedRows() throws Exception {
        login();
        String later = afterLastSync("XS_KHDA");
        String other = server.ServerRows.select("SELECT ID FROM XS_KHDA WHERE ID <> ? ORDER BY ID", CUSTOMER).get(0).get("ID");
        // The old change time keeps this row out of the next sync. The local copy is deleted, so
        // it would reappear if it came down.
        server.ServerRows.exec("UPDATE XS_KHDA SET SRV_T = '2026-01-01 00:00:00' WHERE ID = ?", other); // unchanged since then
        DbUtils.executeWithArgs("DELETE FROM XS_KHDA WHERE ID = ?", new String[]{other});
        server.ServerRows.exec("UPDATE XS_KHDA SET KHMC = '东街便利店二店', SRV_T = ? WHERE ID = ?", later, CUSTOMER);
        assertTrue(sync());
        assertEquals("东街便利店二店", DbUtils.queryString("SELECT KHMC FROM XS_KHDA WHERE ID = ?", new String[]{CUSTOMER}));
        assertEquals(0, count("SELECT COUNT(*) FROM XS_KHDA WHERE ID = ?", other));
    }

    /** The next sync brings one changed stock row; the unchanged stock rows stay in the local table. */
    @Test
    public void nextSyncKeepsUnchangedStock() throws Exception {
        login();
        String warehouse = UserSession.companyId.toString();
        int rows = count("SELECT COUNT(*) FROM XS_KC WHERE CKID = ?", warehouse);
        assertTrue(rows > 1);
        String changed = server.ServerRows.select("SELECT ID FROM XS_KC WHERE CKID = ? ORDER BY ID", warehouse).get(0).get("ID");
        // Every stock row is first made old; then only one is newer than the last sync.
        server.ServerRows.exec("UPDATE XS_KC SET SRV_T = '2026-01-01 00:00:00'"); // unchanged since then
        server.ServerRows.exec("UPDATE XS_KC SET KYKC = '1100', SRV_T = ? WHERE ID = ?", afterLastSync("XS_KC"), changed);
        assertTrue(sync());
        assertEquals("1100", DbUtils.queryString("SELECT KYKC FROM XS_KC WHERE ID = ?", new String[]{changed}));
        // The partial sync replaces the changed row without dropping the others.
        assertEquals(rows, count("SELECT COUNT(*) FROM XS_KC WHERE CKID = ?", warehouse));
    }

    /** A new customer waiting for upload blocks the sync; the automatic upload sends it and marks it uploaded, then the sync runs. */
    @Test
    public void pendingCustomerBlocksSyncUntilUploaded() throws Exception {
        login();
        DbUtils.executeWithArgs("INSERT INTO XS_KHDATemp(ID, KHLBID, QYID, KHBH, KHMC, LXR, XXDZ, DH, BZ, SFZF, SFSC, ZT, XLID, KHLXID, YWYID, YWYMS, BFZQ)"
                + " VALUES (?, '11000000-0000-0000-0000-000000000001', '13000000-0000-0000-0000-000000000001', 'K101', '北门新店', '钱七', '北门4号',"
                + " '13900000004', '', 0, 0, 0, '0f000000-0000-0000-0000-000000000001', '12000000-0000-0000-0000-000000000001', ?, '张三', '7')",
                new String[]{NEW_CUSTOMER, SALESMAN});
        String before = AppConfig.getLastUpdate();
        answerLater("确定");
        // A blocked sync returns false and leaves the last update time as it was.
        assertFalse(sync());
        assertEquals(before, AppConfig.getLastUpdate());
        SyncManager.start();
        // SFSC 1 marks the new customer as uploaded.
        waitFor("the upload", 60_000, () -> count("SELECT COUNT(*) FROM XS_KHDATemp WHERE ID = ? AND SFSC = 1", NEW_CUSTOMER) == 1);
        assertEquals("北门新店", server.ServerRows.select("SELECT KHMC FROM XS_KHDATEMP WHERE ID = ?", NEW_CUSTOMER).get(0).get("KHMC"));
        assertTrue(sync());
    }

    /**
     * After a sync, the chosen route that the server has voided is dropped and the dashboard asks the customer
     * tab to have a route chosen again (the action.ixrilor.selectLineRoute broadcast). The tab's receiver is taken
     * out here: its route list is a modal dialog that, raised inside Robolectric's idle step, cannot be answered
     * from the test (a press posted from another thread never reaches that nested loop).
     */
    @Test
    public void voidedRouteIsDroppedAfterSync() throws Exception {
        login();
        String route = "0f000000-0000-0000-0000-000000000001";
        AppConfig.setRouteId(UUID.fromString(route));
        CustomerMainFragment customers = null;
        for (BaseFragment f : dashboard().fragments) if (f instanceof CustomerMainFragment) customers = (CustomerMainFragment) f;
        // Taken out for the reason in the method comment. A customer tab must exist, or this fails
        // on null.
        activity.unregisterReceiver(customers.lineRouteReceiver);
        List<String> asked = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the route at broadcast time, to prove it was reset before the request.
                asked.add(AppConfig.getRouteId().toString());
            }
        }, new IntentFilter("action.ixrilor.selectLineRoute"));
        // Voided with a change time after the last sync, so the next sync brings the change down.
        server.ServerRows.exec("UPDATE XS_XLDA SET SFZF = '1', SRV_T = ? WHERE ID = ?", afterLastSync("XS_XLDA"), route);
        dashboard().checkLocationAndSync();
        waitFor("the request to choose a route", 120_000, () -> !asked.isEmpty());
        // One request, made after the route was reset to ZERO.
        assertEquals(List.of(ZERO), asked);
        // No unvoided local row of the route remains.
        assertEquals(0, count("SELECT COUNT(*) FROM XS_XLDA WHERE ID = ? AND SFZF = 0", route));
    }

    /** A bill saved while offline (an order, XS_HHDD, not uploaded) goes up with the automatic upload and is marked uploaded. */
    @Test
    public void pendingBillIsUploaded() throws Exception {
        login();
        DbUtils.executeWithArgs("INSERT INTO XS_HHDD(ID, GSID, SYBID, KHID, RQ, YWYID, SFSC, HCBZ, HCDID, ZJE, CZR, BZ, SKJE, SKFY, SKSKFS, YSK, mobileId, sfzf, SYJE, jskhid)"
                + " VALUES (?, ?, ?, ?, datetime('now'), ?, '0', '0', ?, '48.00', '张三', '补货', '0', '0', '0', '48.00', ?, '0', '48.00', ?)",
                new String[]{ORDER, ZERO, ZERO, CUSTOMER, SALESMAN, ZERO, ORDER, CUSTOMER});
        DbUtils.executeWithArgs("INSERT INTO XS_HHDDCB(ID, HHZBID, PPID, CPID, SL, JE, SFSC, GSID, BZ, sfzf, xslx, TZSL, TZJE, SYSL)"
                + " VALUES (?, ?, ?, ?, '2', '48.00', '0', ?, '', '0', '1201', '0', '0', '2')",
                new String[]{ORDER_LINE, ORDER, BRAND, WATER, ZERO});
        SyncManager.start();
        waitFor("the upload", 60_000, () -> count("SELECT COUNT(*) FROM XS_HHDD WHERE ID = ? AND SFSC = '1'", ORDER) == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM XS_HHDDCB WHERE ID = ? AND SFSC = '1'", ORDER_LINE));
        // compareTo ignores scale, so 48 and 48.00 count as equal.
        assertEquals(0, new BigDecimal("48").compareTo(new BigDecimal(server.ServerRows.select("SELECT ZJE FROM XS_HHDD WHERE ID = ?", ORDER).get(0).get("ZJE"))));
        assertEquals(WATER, server.ServerRows.select("SELECT CPID FROM XS_HHDDCB WHERE HHZBID = ?", ORDER).get(0).get("CPID"));
    }

    /** A system log line is stored locally and sent to the server's log, and the local row is marked uploaded. */
    @Test
    public void systemLogIsUploaded() throws Exception {
        login();
        SalesQueries.writeLog("同步测试日志", "详细信息");
        // Waits for the row and its IsUpLoad '1' together. count2 reads the app's own database
        // directly.
        waitFor("the log on the server", 60_000, () -> count2("SELECT COUNT(*) FROM SysLog WHERE Message = '同步测试日志' AND IsUpLoad = '1'") == 1);
        assertEquals("详细信息", server.ServerRows.select("SELECT EXCEPTION FROM SYSLOG WHERE MESSAGE = ?", "同步测试日志").get(0).get("EXCEPTION"));
    }

    static long count2(String sql) {
        return android.database.DatabaseUtils.longForQuery(DbConnection.database, sql, null);
    }
}
