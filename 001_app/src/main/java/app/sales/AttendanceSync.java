/*
 * Runs a salesman's daily attendance against a remote service and mirrors the server's reply into
 * the local table xs_ywykqzb. Each request builds a one-element list holding a parameter map,
 * turns it into JSON, and encrypts it with DesUtils under SquareCode. It then sends the result
 * through ArchiveDownloader under one event name, with cmd set to "qd", "qt" or "cx". On result
 * code 0 the first row of the first returned table is stored locally: inserted for "qd" and "cx",
 * and used to update an existing row for "qt". The two upload methods rethrow failures, while
 * syncAttendance turns any failure into an empty table for its callback.
 */
package app.sales;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;

import d.t.JsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AttendanceSync {
    public interface AttendanceCallback {
        void onResult(Table data);
    }

    private static final String SquareCode = DesUtils.KEY;
    private static final String evtUploadYwyQdqt = "upload_ywykq";

    public UUID recordId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public Date attendanceDate = DateUtils.defaultDate();
    public Date signInTime = DateUtils.defaultDate();
    public Date otherTime = DateUtils.defaultDate();
    public int signInFlag = 0;
    public int otherFlag = 0;

    public double aliLat = 0;
    public double aliLng = 0;
    public int uploaded = 0;

    public String addr = "";
    public String qtAddr = "";
    public BigDecimal totalSales = BigDecimal.ZERO;
    public BigDecimal cashAmount = BigDecimal.ZERO;
    public BigDecimal cardAmount = BigDecimal.ZERO;
    public String remark = "";
    public BigDecimal discountAmount = BigDecimal.ZERO;
    public int discountType = 0;
    public BigDecimal refundAmount  = BigDecimal.ZERO;
    public int refundType = 0;
    public BigDecimal balanceAmount = BigDecimal.ZERO;
    public BigDecimal finalAmount = BigDecimal.ZERO;

    /**
     * Identity values are read from UserSession when the call is made, so the session must be
     * filled first; a null salesmanGuid or loginUserId throws NullPointerException here. zdrq is
     * stamped with the current time, not with the attendance date.
     */
    public final Map<String, String> buildUploadParams(String cmd, String lat, String lng, String addr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ywyid", UserSession.salesmanGuid.toString());
        params.put("clid", UserSession.loginUserId.toString());
        params.put("bflx", UserSession.currentSaleType.code + "");
        params.put("cmd", cmd);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("addr", addr);
        params.put("mobileid", DeviceUtils.getDeviceId2());
        params.put("zdrq", DateUtils.getNowDateTime());
        return params;
    }

    public final void updateQtFields(Row row) {
        // Only the qt columns are rewritten, on the local row whose id matches the server row; if
        // no such row exists, nothing changes.
        String sql = "update xs_ywykqzb set  qtsj = ?, qtlatitude = ?, qtLongitude = ?, qtaddr = ? where id = ? ";

        // Values are looked up by column name, so the server's column order does not matter, but
        // their order here must match the five placeholders above.
        String[] args = new String[] {
                row.getString(row.table.getFieldIndex("qtsj")),
                row.getString(row.table.getFieldIndex("qtlatitude")),
                row.getString(row.table.getFieldIndex("qtlongitude")),
                row.getString(row.table.getFieldIndex("qtaddr")),
                row.getString(row.table.getFieldIndex("id")),
        };
        DbUtils.executeWithArgs(sql, args);
    }

    public final void insertRecord(Row row) {
        // isupload is always written as 1 rather than taken from the server row.
        String sql = "insert into xs_ywykqzb(id, ywyid, rq, qdsj, qtsj, isupload, alilat, alilng, addr, qtlatitude, qtlongitude, qtaddr)\n" +
                "values(?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?)";
        // Eleven values for the eleven placeholders, in column order.
        String[] args = new String[] {
                row.getString(row.table.getFieldIndex("id")),
                row.getString(row.table.getFieldIndex("ywyid")),
                row.getString(row.table.getFieldIndex("rq")),
                row.getString(row.table.getFieldIndex("qdsj")),
                row.getString(row.table.getFieldIndex("qtsj")),

                row.getString(row.table.getFieldIndex("alilat")),
                row.getString(row.table.getFieldIndex("alilng")),

                row.getString(row.table.getFieldIndex("addr")),
                row.getString(row.table.getFieldIndex("qtlatitude")),
                row.getString(row.table.getFieldIndex("qtlongitude")),
                row.getString(row.table.getFieldIndex("qtaddr")),

        };
        DbUtils.executeWithArgs(sql, args);
    }

    public Table queryToday() {
        // Matches the current salesman and today's date string; an empty result table is how
        // syncAttendance knows it must ask the server.
        String query = "select * from XS_YWYKQZB where YWYID= ? and  RQ= ?";
        String[] args = new String[] { UserSession.salesmanGuid.toString(),
                DateUtils.getTodayString(),};
        return DbUtils.queryHelper(query, args).getTable(0);
    };

    public Table uploadQdRecord(String lat, String lng, String addr)  {
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        // Unlike uploadQtRecord, lat and lng go through ValueHelper.concatStrings before being
        // sent.
        params.add(buildUploadParams("qd", ValueHelper.concatStrings(lat, ""), ValueHelper.concatStrings(lng, ""), addr));
        String reqJson = JsonUtil.toJson(params);

        ArchiveDownloader downloader = new ArchiveDownloader();
        try {
            Settings2 result = downloader.requestWithTimeout(evtUploadYwyQdqt, DesUtils.encrypt(reqJson, SquareCode));
            // A non-zero code becomes an Exception carrying result.name, which the catch below
            // rethrows.
            if (result.code == 0) {
                Table data = result.source.getTable(0);
                // A successful reply with no rows writes nothing locally and falls through to
                // return null.
                if (data.getRowCount() > 0) {
                    insertRecord(data.getRow(0));
                    return data;
                }
            }
            else
                throw new Exception(result.name);

        } catch (Exception e1) {
            e1.printStackTrace();
            // Printed, then rethrown unchanged through sneakyThrow, so callers receive the
            // original checked exception even though this method declares none.
            throw sneakyThrow(e1);
        }
        // Reached only when the code is 0 and the returned table is empty.
        return null;
    }

    public Table uploadQtRecord(String lat, String lng, String addr)  {
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        params.add(buildUploadParams("qt", lat, lng, addr));
        String reqJson = JsonUtil.toJson(params);

        ArchiveDownloader downloader = new ArchiveDownloader();
        try {
            Settings2 result = downloader.requestWithTimeout(evtUploadYwyQdqt, DesUtils.encrypt(reqJson, SquareCode));
            if (result.code == 0) {
                Table data = result.source.getTable(0);
                if (data.getRowCount() > 0) {
                    // This is an update, not an insert, so the matching "qd" row must already be
                    // stored locally for the qt values to persist.
                    updateQtFields(data.getRow(0));
                    return data;
                }
            }
            else
                throw new Exception(result.name);

        } catch (Exception e1) {
            // Same rethrow as in uploadQdRecord, but with no stack trace printed.
            throw sneakyThrow(e1);
        }
        return null;
    }

    public void syncAttendance(final AttendanceCallback callback) {
        String cmd = "cx";
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        // The "cx" query sends empty location fields.
        params.add(buildUploadParams(cmd, "", "", ""));
        String reqJson = JsonUtil.toJson(params);
        ArchiveDownloader downloader = new ArchiveDownloader();

        Object evtData = null;
        try {
            Table data = queryToday();
            // The server is contacted only when no local record exists for today; otherwise the
            // local table is returned as is.
            if (data.getRowCount() <= 0) {
                Settings2 result = downloader.requestWithTimeout(evtUploadYwyQdqt, DesUtils.encrypt(reqJson, SquareCode));

                // On a non-zero code, data keeps the empty local table, so the callback receives
                // zero rows and no error.
                if (result.code == 0) {
                    evtData = result.source.getTable(0);
                    data = (Table) evtData;
                }
                if (data.getRowCount() > 0) {
                    insertRecord(data.getRow(0));
                }
                evtData = data;
            }
            else
                evtData = data;
        } catch (Exception e1) {
            // Any failure, including one from the local query or insert, is replaced by a new
            // empty Table.
            evtData = new Table();
        }
        // The callback runs on the calling thread before this method returns; a null callback
        // skips it.
        if (callback != null)
            callback.onResult((Table)evtData);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of generic erasure the cast is never checked, so the original throwable
        // propagates from here; the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
