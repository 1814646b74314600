/*
 * Holds one credit-check record: loadFromCursor fills it from a row of the local xy_xyjc table,
 * which findByCostAndCreditId queries by cost id and credit id, and save() sends it to the server
 * as JSON. save() first tries ArchiveDownloader with the DES-encrypted JSON and, only when that
 * yields null or a negative code, retries over a SocketClient query before returning whichever
 * result it has.
 */
package app.sales;

import java.util.concurrent.ExecutionException;
import java.net.UnknownHostException;
import java.net.ConnectException;
import android.database.Cursor;

import app.net.Settings2;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import app.sales.query.ArchiveDownloader;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCheck
{
    // ID
    public UUID creditId;
    // 信用ID
    public UUID creditTypeId;
    // 业务员客户成本ID
    public UUID businessCostId;
    // 客户ID
    public UUID customerId;
    // 是否异常
    public Boolean abnormal;
    // 用户标志
    public String userFlag;
    // 检查日期
    public Date checkDate;
    // 操作人
    public String operator;
    // 操作人ID
    public UUID operatorId;
    // 唯一ID
    public String mobileId;
    // 公司ID
    public UUID companyGuid;
    // 是否删除
    public boolean deleted;




    /**
     * Column positions 0 to 11 must follow the select order in findByCostAndCreditId; userFlag is
     * passed through UiHelper.sanitizeFileName rather than stored as read.
     */
    public final void loadFromCursor(Cursor cursor)
    {
        creditId = ConvertUtils.toUuid(cursor.getString(0));
        creditTypeId = ConvertUtils.toUuid(cursor.getString(1));
        businessCostId = ConvertUtils.toUuid(cursor.getString(2));
        customerId = ConvertUtils.toUuid(cursor.getString(3));
        abnormal = ConvertUtils.toBoolean(cursor.getString(4));
        userFlag = UiHelper.sanitizeFileName(cursor.getString(5));
        checkDate = ConvertUtils.toDate(cursor.getString(6));
        operator = cursor.getString(7);
        operatorId = ConvertUtils.toUuid(cursor.getString(8));
        mobileId = cursor.getString(9);
        companyGuid = ConvertUtils.toUuid(cursor.getString(10));
        deleted = ConvertUtils.toBoolean(cursor.getString(11));

        // Marks that the fields came from a database row rather than constructor defaults.
        loaded = true;
    }

    /**
     * Every UUID field is converted with toString(), so none may be null; the constructor gives
     * each an empty guid. The deleted flag and extras are not part of the payload.
     */
    public Settings2 save() throws JSONException, UnknownHostException, ConnectException, ExecutionException
    {
        JSONObject jo = new JSONObject();
        jo.put("id", creditId.toString());
        jo.put("xyid", creditTypeId.toString());
        jo.put("ywykqcbid", businessCostId.toString());
        jo.put("khid", customerId.toString());
        jo.put("sfyc", ConvertUtils.boolToString(abnormal));
        jo.put("yhbz", userFlag);
        jo.put("jcrq", DateUtils.formatDateTime(checkDate));
        jo.put("czr", operator);
        jo.put("czrid", operatorId.toString());
        jo.put("mobileid", mobileId);
        jo.put("companyguid", companyGuid.toString());

        String param = jo.toString();

        Settings2 dt = new ArchiveDownloader().requestWithTimeout("save_xyjc", DesUtils.encrypt(param, DesUtils.KEY));

        if (dt == null || dt.code < 0)
        {
            //网络通信失败，才需要启用备用通道
            SocketClient client = UiHelper.getServerConfig();
            // Query 90034 carries the JSON text in param directly, and the client is disconnected
            // right after the reply.
            Packet p = client.sendQuery(90034, param);
            client.disconnect();
            // A packet with a non-negative type wins; otherwise the original dt is returned, which
            // may be null or carry a negative code, so callers must check both.
            if (p != null && p.type >= 0)
            {
                return new Settings2(p.text);
            }
        }
        return dt;
    }

    public static CreditCheck findByCostAndCreditId(UUID costId, UUID creditId)
    {
        String sql = "select id, xyid, ywykqcbid, khid, sfyc, yhbz, jcrq, czr, czrid, mobileid, companyguid, sfsc from xy_xyjc "+
                " where ywykqcbid = ? and xyid = ?";

        String [] params = new String[] { costId.toString(), creditId.toString()};

        CreditCheck record = new CreditCheck();

        // Both ids are bound as arguments for ywykqcbid and xyid; the first row found is returned,
        // and the cursor is closed on both the found and not-found paths.
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, params);

        if (cursor.moveToNext())
        {
            record.loadFromCursor(cursor);
            cursor.close();
            return record;
        }

        cursor.close();
        return null;
    }

    /**
     * Set only by loadFromCursor; a constructed record keeps false.
     */
    public boolean loaded;
    public HashMap<String, Object> extras = new HashMap<String, Object>();

    public CreditCheck()
    {
        creditId = GuidHelper.emptyGuid();
        creditTypeId = GuidHelper.emptyGuid();
        businessCostId = GuidHelper.emptyGuid();
        customerId = GuidHelper.emptyGuid();
        abnormal = false;
        userFlag = "";
        // Unlike the other date defaults in this package, the check date starts at the current
        // time.
        checkDate = DateUtils.now();
        operator = "";
        operatorId = GuidHelper.emptyGuid();
        mobileId = "";
        companyGuid = GuidHelper.emptyGuid();
        deleted = false;
    }
}
