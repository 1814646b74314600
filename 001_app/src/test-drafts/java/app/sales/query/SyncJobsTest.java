package app.sales.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import app.config.AppConfig;
import app.sales.SalesSession;
import app.util2.DbConnection;
import app.util2.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data sync jobs: the full download of the base archives and the upload of pending data. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SalesSession {
    static final String NEW_CUSTOMER = "10000000-0000-0000-0000-0000000000a1";

    static int count(String sql) {
        return DbUtils.queryIntValue(sql);
    }

    /** Runs ApiRequest.syncData the way the dashboard does (off the main thread) and gives its result. */
    boolean sync() throws Exception {
        boolean[] result = new boolean[1];
        Thread t = new Thread(() -> result[0] = new ApiRequest(activity).syncData());
        t.start();
        waitFor("the end of the sync", 300_000, () -> !t.isAlive());
        return result[0];
    }

    /** Job 11: the login's full sync fills the local tables; the next sync brings the rows changed since then. */
    @Test
    public void fullSyncThenOnlyChangedRows() throws Exception {
        login();
        assertEquals(3, count("SELECT COUNT(*) FROM XS_KHDA"));
        assertEquals(server.ServerRows.select("SELECT ID FROM XS_CPDA").size(), count("SELECT COUNT(*) FROM XS_CPDA"));
        assertEquals("东街便利店", DbUtils.queryString("SELECT KHMC FROM XS_KHDA WHERE ID = ?", new String[]{CUSTOMER}));
        assertEquals(1, count("SELECT COUNT(*) FROM XS_XLDA"));
        assertFalse(AppConfig.getLastUpdate().startsWith("1900"));
        Thread.sleep(1100);
        server.ServerRows.exec("UPDATE XS_KHDA SET KHMC = '东街便利店二店', SRV_T = NOW_S() WHERE ID = ?", CUSTOMER);
        assertTrue(sync());
        assertEquals("东街便利店二店", DbUtils.queryString("SELECT KHMC FROM XS_KHDA WHERE ID = ?", new String[]{CUSTOMER}));
        assertEquals(3, count("SELECT COUNT(*) FROM XS_KHDA"));
    }

    /** Jobs 11-12: a new customer waiting for upload blocks the sync; the upload sends it and marks it uploaded. */
    @Test
    public void pendingUploadBlocksSyncUntilUploaded() throws Exception {
        login();
        DbUtils.executeWithArgs("INSERT INTO XS_KHDATemp(ID, KHLBID, QYID, KHBH, KHMC, LXR, XXDZ, DH, BZ, SFZF, SFSC, ZT, XLID, KHLXID, YWYID, YWYMS, BFZQ)"
                + " VALUES (?, '11000000-0000-0000-0000-000000000001', '13000000-0000-0000-0000-000000000001', 'K101', '北门新店', '钱七', '北门4号',"
                + " '13900000004', '', 0, 0, 0, '0f000000-0000-0000-0000-000000000001', '12000000-0000-0000-0000-000000000001', ?, '张三', '7')",
                new String[]{NEW_CUSTOMER, SALESMAN});
        boolean[] result = {true};
        Thread t = new Thread(() -> result[0] = new ApiRequest(activity).syncData());
        t.start();
        waitFor("the refusal", 30_000, () -> text("终端有数据待上传") != null);
        click("确定");
        waitFor("the end of the sync", 30_000, () -> !t.isAlive());
        assertFalse(result[0]);
        SyncManager.start();
        waitFor("the upload", 60_000, () -> count("SELECT COUNT(*) FROM XS_KHDATemp WHERE SFSC = 1") == 1);
        assertEquals("北门新店", server.ServerRows.select("SELECT KHMC FROM XS_KHDATEMP WHERE ID = ?", NEW_CUSTOMER).get(0).get("KHMC"));
        assertTrue(sync());
    }
    /** Job 17: a system log line is stored locally and sent to the server's log. */
    @Test
    public void systemLogIsUploaded() throws Exception {
        login();
        SalesQueries.writeLog("同步测试日志", "详细信息");
        waitFor("the log on the server", 30_000,
                () -> DatabaseUtils.longForQuery(DbConnection.database,
                        "SELECT COUNT(*) FROM SysLog WHERE Message = '同步测试日志' AND IsUpLoad = '1'", null) == 1);
        assertEquals("详细信息", server.ServerRows.select("SELECT EXCEPTION FROM SYSLOG WHERE MESSAGE = ?", "同步测试日志").get(0).get("EXCEPTION"));
    }
}
