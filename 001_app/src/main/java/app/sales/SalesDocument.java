/*
 * Holds one sales document row of xs_djnr and moves it between a data-layer Row, the local
 * database and the server. restore and findById fill an instance, insert writes a new row, and
 * update writes back only the columns whose setters recorded a change. The dirty flags are the
 * shared state: setPrintCount and setDeleted raise them, clearDirty resets them after a load or an
 * insert, and update reads them. upload sends the whole record and, once the server accepts it,
 * sets sfsc to true locally through the same dirty path.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.sales.query.ArchiveDownloader;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import comm.packet.Packet;
import d.t.JsonUtil;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesDocument {
    public UUID id = GuidHelper.emptyGuid();
    public Date date = DateUtils.defaultDate();
    public UUID customerId = GuidHelper.emptyGuid();
    public String customerName = "";
    public String content = "";
    public String type = "";

    public int printCount = 0;

    public String signature = "";
    public UUID printId = GuidHelper.emptyGuid();
    public String mobileId = "";

    public UUID userId = GuidHelper.emptyGuid();
    public boolean deleted = false;
    public boolean deletedDirty, printCountDirty;

    /**
     * Column positions are resolved by name through the row's own table, so this works whatever
     * column order that table has.
     */
    public void restore(Row row) {
        Table ds = row.table;

        id = row.getUuid(ds.getFieldIndex("id"));
        date = row.getDate(ds.getFieldIndex("rq"));
        customerId = row.getUuid(ds.getFieldIndex("khid"));
        customerName = row.getString(ds.getFieldIndex("khmc"));
        content = row.getString(ds.getFieldIndex("djnr"));
        type = row.getString(ds.getFieldIndex("djlx"));
        setPrintCount(row.getInt(ds.getFieldIndex("dycs")));
        signature = row.getString(ds.getFieldIndex("qm"));
        printId = row.getUuid(ds.getFieldIndex("printid"));
        mobileId = row.getString(ds.getFieldIndex("mobileid"));
        userId = row.getUuid(ds.getFieldIndex("yhid"));

        // Unlike the fields above, sfsc is read by name directly rather than through
        // getFieldIndex.
        setDeleted(row.getBoolean("sfsc"));
        // The setters above mark a field dirty whenever the loaded value differs from the initial
        // one, for example a dycs of 3 against the starting 0. Clearing here means a freshly
        // restored record has no pending changes, so update writes nothing.
        clearDirty();
    }

    public void insert() {
        final ContentValues cv = new ContentValues();
        cv.put("id", id.toString());
        cv.put("rq", DateUtils.formatDateTime(date));
        cv.put("khid", customerId.toString());
        cv.put("khmc", customerName);
        cv.put("djnr", content);
        cv.put("djlx", type);
        cv.put("dycs", printCount + "");

        cv.put("qm", signature);
        cv.put("printid", printId.toString());
        cv.put("mobileid", mobileId);
        cv.put("yhid", userId.toString());
        cv.put("sfsc", ConvertUtils.boolToString(deleted));

        DbUtils.insert("xs_djnr", cv);
        // The stored row now matches the object, so no change is pending.
        clearDirty();
    }

    public void update() {
        ContentValues cv = new ContentValues();
        if (deletedDirty) {
            cv.put("sfsc", ConvertUtils.boolToString(deleted));
        }
        if (printCountDirty) {
            cv.put("dycs", printCount);
        }
        // With no dirty field the database is not touched. The flags stay set after the write.
        if (cv.size() > 0) {
            DbUtils.update2("xs_djnr", cv, " id = ?", new String[]{id.toString()});
        }
    }

    public void upload() throws Exception {
        final ArchiveDownloader dl = new ArchiveDownloader();
        final JSONObject jo = new JSONObject();
        try {
            jo.put("id", id.toString());
            jo.put("rq", DateUtils.formatDateTime(date));
            jo.put("khid", customerId.toString());
            jo.put("khmc", customerName);
            jo.put("djnr", content);
            jo.put("djlx", type + "");
            jo.put("dycs", printCount + "");

            jo.put("qm", signature);
            jo.put("printid", printId.toString());
            jo.put("mobileid", mobileId);
            jo.put("yhid", userId.toString());
            jo.put("sfsc", ConvertUtils.boolToString(deleted));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This local string shadows the content field. It holds the serialized JSON of the whole
        // record and is reused by the socket path below.
        String content = jo.toString();

        try {
            // The HTTP request carries the JSON DES-encrypted, and a response code of 0 counts as
            // accepted. Exceptions here are only logged, so the socket path still runs.
            if (dl.requestWithTimeout("djnr_upload", DesUtils.encrypt(content, DesUtils.KEY)).code == 0) {
                setDeleted(true);
                update();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the socket connection when the request above did not succeed
        final SocketClient sc = UiHelper.getServerConfig();
        // The socket path sends the plain JSON and disconnects before the reply is checked. Any
        // packet type other than 0 becomes an exception whose message is the name parsed from the
        // reply text.
        final Packet packet = sc.sendQuery(90036, content);
        sc.disconnect();
        if (packet.type == 0) {
            setDeleted(true);
            update();
            return;
        } else {
            final Settings2 s2 = JsonUtil.parseSettings(packet.text);
            throw new Exception(s2.name);
        }
    }

    public static SalesDocument findById(UUID id) {
        final Cursor cs = DbUtils.rawQueryWithArgs("select ID, RQ, KHID, KHMC, DJNR, DJLX, DYCS, QM, PRINTID, mobileId, yhid, sfsc" +
                " from xs_djnr " +
                " where id = ?", new String[]{id.toString()});
        SalesDocument rec = null;
        // Only the first row is used; when no row matches, the method returns null.
        if (cs.moveToNext()) {
            rec = new SalesDocument();
            rec.id = ConvertUtils.toUuid(cs.getString(0));
            rec.date = ConvertUtils.toDate(cs.getString(1));
            rec.customerId = ConvertUtils.toUuid(cs.getString(2));
            rec.customerName = cs.getString(3);
            rec.content = cs.getString(4);
            rec.type = cs.getString(5);
            rec.setPrintCount(ConvertUtils.toInt(cs.getString(6)));
            rec.signature = cs.getString(7);
            rec.printId = ConvertUtils.toUuid(cs.getString(8));
            rec.mobileId = cs.getString(9);
            // yhid goes through parseUuid, while the other ids use toUuid.
            rec.userId = ConvertUtils.parseUuid(cs.getString(10));

            // clearDirty follows the setters for the same reason as in restore: the loaded values
            // must not count as pending changes.
            rec.setDeleted(ConvertUtils.toBoolean(cs.getString(11)));
            rec.clearDirty();
        }
        cs.close();
        return rec;
    }

    public void setPrintCount(int printCount) {
        if (this.printCount != printCount) {
            printCountDirty = true;
            this.printCount = printCount;
        }
    }

    /**
     * Counts rows whose rq lies from dt's formatted date up to, but not including, the formatted
     * date of the following day, which covers one calendar day.
     */
    public static int countByDate(Date dt) {
        return DbUtils.queryInt("select count(*) a from xs_djnr where rq >= ? and rq < ?",
                new String[]{
                        DateUtils.formatDate(dt), DateUtils.formatDate(DateUtils.addDays(dt, 1))
                });
    }

    public final void clearDirty() {
        printCountDirty = deletedDirty = false;
    }

    /**
     * Unlike setPrintCount, this assigns the value even when it is unchanged; only a real change
     * raises deletedDirty.
     */
    public void setDeleted(boolean deleted) {
        if (this.deleted != deleted) {
            deletedDirty = true;
        }
        this.deleted = deleted;
    }
}
