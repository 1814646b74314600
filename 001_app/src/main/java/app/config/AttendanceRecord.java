/*
 * Holds one attendance row from the xs_ywykqcb table as public fields, each noted with the column
 * it comes from. findById selects a row by ID and copies it in through fillFromCursor, which reads
 * every value by column name. fromQuery builds a record from an already loaded Row by looking up
 * each column's index in that row's table. When no row is found, or a column is not read, the
 * field initialisers below decide the value: empty GUIDs, zero decimals, empty strings and the
 * current time.
 */
package app.config;

import android.database.Cursor;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class AttendanceRecord {
    public UUID id = GuidHelper.emptyGuid();;          // ID -- 考勤编号
    public UUID zoneId = GuidHelper.emptyGuid(); // kqzbid
    public UUID customerId = GuidHelper.emptyGuid(); // khid -- 客户编号
    /**
     * date, startTime and endTime start out as references to one Date object taken once at
     * construction, so changing that object in place would change all three until the readers
     * assign new values.
     */
    public Date date = DateUtils.now();
    public Date startTime = date;  // DDSJ
    public Date endTime = date;  // LDSJ
    public int deviceState;  // sbdds
    public boolean submitted ;  // sfsc


    public UUID routeId = GuidHelper.emptyGuid();  // XLID -- 路线ID
    public BigDecimal latitude = BigDecimal.ZERO; // AliLat -- 纬度
    public BigDecimal longitude = BigDecimal.ZERO; // AliLng -- 经度
    public int locationType;  // jwdlx -- 经纬度类型
    public String address = ""; // addr -- 定位标记的详细地址
    public String positionMode = "";  // dwfs -- 定位方式
    public BigDecimal positionLatitude = BigDecimal.ZERO;  // dwjd
    public BigDecimal positionLongitude = BigDecimal.ZERO; // dwjl
    public int attendanceType;   // kqlx -- 考勤类型

    public BigDecimal stateTime = BigDecimal.ZERO; // ztsj -- 状态时间

    public UUID reasonId = GuidHelper.emptyGuid(); // tdyyid -- 脱单原因编号
    public String visitNote = ""; // xcbftx -- 拜访跟进输入框
    public UUID salesmanId = GuidHelper.emptyGuid(); // ywyid -- 业务员编号

    public int inRange ; // sftd -- 是否脱单

    /**
     * Every column is found by name through result.table.getFieldIndex, so the Row may order its
     * columns freely. Unlike fillFromCursor, it reads no SFSC value, so submitted stays false, and
     * it passes -1 as the second argument of each getDecimal call.
     */
    public static AttendanceRecord fromQuery(Row result) {
        AttendanceRecord record = new AttendanceRecord();
        record.id = result.getUuid(result.table.getFieldIndex("ID"));
        record.zoneId = result.getUuid(result.table.getFieldIndex("kqzbid"));
        record.customerId = result.getUuid(result.table.getFieldIndex("khid"));
        record.startTime = result.getDate(result.table.getFieldIndex("DDSJ"));
        record.endTime = result.getDate(result.table.getFieldIndex("LDSJ"));
        record.deviceState = result.getInt(result.table.getFieldIndex("sbdds"));

        record.routeId = result.getUuid(result.table.getFieldIndex("XLID"));
        record.latitude = result.getDecimal(result.table.getFieldIndex("AliLat"), -1);
        record.longitude = result.getDecimal(result.table.getFieldIndex("AliLng"), -1);

        record.locationType = result.getInt(result.table.getFieldIndex("jwdlx"));
        record.address = result.getString(result.table.getFieldIndex("addr"));

        record.positionMode = result.getString(result.table.getFieldIndex("dwfs"));
        record.positionLatitude = result.getDecimal(result.table.getFieldIndex("dwjd"), -1);
        record.positionLongitude = result.getDecimal(result.table.getFieldIndex("dwjl"), -1);

        record.attendanceType = result.getInt(result.table.getFieldIndex("kqlx"));    //考勤类型
        record.stateTime = result.getDecimal(result.table.getFieldIndex("ztsj"), -1);   //状态时间
        record.reasonId = result.getUuid(result.table.getFieldIndex("tdyyid"));
        record.visitNote = result.getString(result.table.getFieldIndex("xcbftx"));
        record.salesmanId = result.getUuid(result.table.getFieldIndex("ywyid"));      //业务员
        record.inRange = result.getInt(result.table.getFieldIndex("sftd"));        //是否脱单
        return record;
    }


    public static AttendanceRecord findById(UUID id) {
        // ID is bound as a query argument in its UUID string form. The select lists Latitude and
        // Longitude as well as AliLat and AliLng, but fillFromCursor fills latitude and longitude
        // from the Ali columns only.
        String str = "select [ID], [KQZBID], [KHID], [DDSJ], [LDSJ]," +
                "[SBDDS] ,[SFSC], [XLID], [Latitude], [Longitude]," +
                " [jwdlx], [addr], [dwfs], [dwjd], [dwjl], [kqlx], [ztsj]," +
                " [tdyyid], [xcbftx],[ywyid], [AliLng], [AliLat], [SFTD] from xs_ywykqcb  where id = ? ";

        Cursor cursor = DbUtils.rawQueryWithArgs(str, new String[]{id.toString()});
        AttendanceRecord result = new AttendanceRecord();
        // Only the first matching row is copied. With no match the caller still gets a non-null
        // record holding the field defaults, so absence has to be detected from its values, for
        // example an empty id.
        if (cursor.moveToNext()) {
            result.fillFromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Overwrites the fields in place from the cursor's current row, so the cursor must already be
     * positioned on a row. Most values go through ValueHelper by column name; jwdlx is read as a
     * string and converted with ConvertUtils.toInteger, and addr, dwfs and xcbftx are taken as raw
     * strings.
     */
    public final void fillFromCursor(Cursor cursor) {
        id = (ValueHelper.readCursorUuid(cursor, "ID"));
        zoneId = (ValueHelper.readCursorUuid(cursor, "KQZBID"));
        customerId = (ValueHelper.readCursorUuid(cursor, "KHID"));
        startTime = (ValueHelper.readCursorDate(cursor, "DDSJ"));
        endTime = (ValueHelper.readCursorDate(cursor, "LDSJ"));
        deviceState = ValueHelper.readCursorInt(cursor, "SBDDS");
        submitted = ValueHelper.readCursorBoolean(cursor, "SFSC");

        routeId = (ValueHelper.readCursorUuid(cursor, "XLID"));
        latitude = (ValueHelper.readCursorDecimal(cursor, "AliLat"));
        longitude = (ValueHelper.readCursorDecimal(cursor, "AliLng"));

        locationType = ConvertUtils.toInteger(cursor.getString(cursor.getColumnIndex("jwdlx")));
        address = (cursor.getString(cursor.getColumnIndex("addr")));

        positionMode = (cursor.getString(cursor.getColumnIndex("dwfs")));
        positionLatitude = (ValueHelper.readCursorDecimal(cursor, "dwjd"));
        positionLongitude = (ValueHelper.readCursorDecimal(cursor, "dwjl"));

        attendanceType = ValueHelper.readCursorInt(cursor, "kqlx");    //考勤类型
        stateTime = (ValueHelper.readCursorDecimal(cursor, "ztsj"));   //状态时间
        reasonId = (ValueHelper.readCursorUuid(cursor, "tdyyid"));
        visitNote = (cursor.getString(cursor.getColumnIndex("xcbftx")));
        salesmanId = (ValueHelper.readCursorUuid(cursor, "ywyid"));      //业务员
        // 列名大小写可能不同，都不存在时不读取
        String temp = "SFTD";
        // The SFTD check sits last so that its early return skips no other field; when the column
        // is missing in both spellings, inRange keeps its earlier value, which is 0 on a new
        // record.
        if ((cursor.getColumnIndex("SFTD")) == -1) {
            temp = "sftd";
            if ((cursor.getColumnIndex("sftd")) == -1) return;
        }
        inRange = (ValueHelper.readCursorInt(cursor, temp));        //是否脱单
    }


    public void setPositionLatitude(BigDecimal value) {
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            value = BigDecimal.valueOf(1.5);
        }
        positionLatitude = value;
    }

    /**
     * Values of 999999 or more are stored as zero and everything smaller, negatives included, is
     * kept; a null argument throws from compareTo.
     */
    public void setPositionLongitude(BigDecimal value) {
        if (value.compareTo(BigDecimal.valueOf(999999)) >= 0)
            value = BigDecimal.ZERO;
        positionLongitude = value;
    }
}
