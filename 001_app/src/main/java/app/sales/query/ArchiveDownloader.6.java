package app.sales.query;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.config.DateText;
import app.config.DownloadType;
import app.config.UserSession;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import common.json.JsonUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

/**
 * Sales archive downloader
 */
public class ArchiveDownloader {

    public boolean downloadPromotionAllocation() throws Exception {
        boolean result = false;
        if (!ApplicationGlobal.lockSway) {
            Map<String, String> jsonParams = ValueHelper.newLoggedMap("正在下载促销分配...");
            String manStr = UserSession.salesmanGuid.toString();
            DateText dateText = StateStore.getDateText("XS_CXFP");
            jsonParams.put("ywyid", manStr);
            String jsonStr = ValueHelper.putAndSerializeList(jsonParams, "gxsj", dateText.dateText, jsonParams);
            Date dateTime = DateUtils.now();
            ResultSet ds;
            Settings2 dsrs = null;
            Table table;
            UiHelper.showProgress("正在下载促销分配......");
            Settings2 dsrs2 = requestDownload("DOWNLOAD_XS_CXFP", jsonStr);
            // A nonzero code from requestDownload is not treated as an error here. It switches to
            // the TCP socket path, where a nonzero code does throw.
            if (dsrs2.code == 0) {
                ds = dsrs2.source;
                table = ds.getTable(0);
            } else {
                SocketClient tcpClient = UiHelper.getServerConfig();
                if (!tcpClient.isConnected()) {
                    tcpClient.connect();
                }
                byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_XS_CXFP.code, jsonStr);
                // The socket is closed before decompressing, so it is not held open during the
                // slower parse.
                tcpClient.disconnect();
                UiHelper.showProgress(String.format("正在解压促销分配数据(%1$s)......", bytes.length));
                String jsonData = new String(JsonUtil.decompress(bytes), "UTF-8");
                dsrs = JsonUtil.parseResult(jsonData);
                int errorNumber = dsrs.code;
                String errorMessage = dsrs.name;
                ds = dsrs.source;
                String actionStamp = dsrs.remark;
                String errorLevel = dsrs.token;
                boolean hasDs = dsrs.enabled;
                if (errorNumber != 0) {
                    throw new Exception(errorMessage);
                }
                table = ds.getTable(0);
            }
            syncPromotionAllocation(table);
            // The sync timestamp is taken before the request and saved only after
            // syncPromotionAllocation succeeds. Changes made on the server while downloading fall
            // after the stored time, so they are fetched again next run. A failed sync leaves the
            // old timestamp in place.
            dateText.setDateText(dateTime);
            StateStore.saveDateText(dateText);
            result = true;
        }
        return result;
    }

    public boolean downloadPromotionMaster() throws Exception {
        boolean result;
        boolean lockSway = ApplicationGlobal.lockSway;
        if (lockSway) {
            result = false;
        } else {
            Map<String, String> jsonParams = ValueHelper.newLoggedMap("正在下载促销主表...");
            String manStr = UserSession.salesmanGuid.toString();
            DateText dateText = StateStore.getDateText("XS_CXZB");
            jsonParams.put("ywyid", manStr);
            String jsonStr = ValueHelper.putAndSerializeList(jsonParams, "gxsj", dateText.dateText, jsonParams);
            Date dateTime = DateUtils.now();
            ResultSet ds;
            Settings2 dsrs = null;
            Table table;
            UiHelper.showProgress("正在下载促销主表......");
            Settings2 dsrs2 = requestDownload("Download_XS_CXZB", jsonStr);
            if (dsrs2.code == 0) {
                ds = dsrs2.source;
                table = ds.getTable(0);
            } else {
                SocketClient tcpClient = UiHelper.getServerConfig();
                if (!tcpClient.isConnected()) {
                    tcpClient.connect();
                }
                byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_XS_CXZB.code, jsonStr);
                tcpClient.disconnect();
                UiHelper.showProgress(String.format("正在解压促销主表数据(%1$s)......", bytes.length));
                String jsonData = new String(JsonUtil.decompress(bytes), "UTF-8");
                dsrs = JsonUtil.parseResult(jsonData);
                int errorNumber = dsrs.code;
                String errorMessage = dsrs.name;
                ds = dsrs.source;
                String actionStamp = dsrs.remark;
                String errorLevel = dsrs.token;
                boolean hasDs = dsrs.enabled;
                if (errorNumber != 0) {
                    throw new Exception(errorMessage);
                }
                table = ds.getTable(0);
            }
            syncPromotionMaster(table);
            // As with the allocation download, the time captured before the request is stored only
            // after the sync succeeds.
            dateText.setDateText(dateTime);
            StateStore.saveDateText(dateText);
            result = true;
        }
        return result;
    }

    public final void downloadOrderFinanceInfo() {
        try {
            Map<String, String> obj0 = new HashMap<String, String>();
            obj0.put("ckid", UserSession.companyId.toString());
            List<Map<String, String>> obj1 = new ArrayList<Map<String, String>>();
            obj1.add(obj0);
            String jsonStr = JsonUtil.toJson(obj1);
            ResultSet ds;
            Settings2 dsrs = null;
            Table table;
            try {
                Settings2 jobj;
                UiHelper.showProgress("正在下订单附属财务信息表......");
                // Any exception from the timed request is swallowed, and the code falls through to
                // the socket download. It returns early only when the request succeeds with code
                // 0.
                jobj = requestWithTimeout("downloadxs_ddfscwb", jsonStr);
                if (jobj.code == 0) {
                    ds = jobj.source;
                    table = ds.getTable(0);
                    syncOrderFinanceInfo(table);
                    return;
                }
            } catch (Exception e) {
            }
            SocketClient tcpClient = UiHelper.getServerConfig();
            if (!tcpClient.isConnected()) {
                tcpClient.connect();
            }
            byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_XS_DDFSCWB.code, jsonStr);
            tcpClient.disconnect();
            // A reply of at most one byte is treated as "nothing to sync". The method returns
            // without touching local data or throwing.
            if (bytes.length <= 1)
                return;
            jsonStr = EncodingUtils.getString(JsonUtil.decompress(bytes), "UTF-8");
            dsrs = JsonUtil.parseResult(jsonStr);
            int errorNumber = dsrs.code;
            String errorMessage = dsrs.name;
            ds = dsrs.source;
            String actionStamp = dsrs.remark;
            String errorLevel = dsrs.token;
            boolean hasDs = dsrs.enabled;
            if (errorNumber != 0) {
                throw new Exception(errorMessage);
            }
            table = ds.getTable(0);
            syncOrderFinanceInfo(table);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void downloadPendingDeliveryDocs() {
        try {
            Map<String, String> obj0 = new HashMap<String, String>();
            obj0.put("ckid", UserSession.companyId.toString());
            List<Map<String, String>> obj1 = new ArrayList<Map<String, String>>();
            obj1.add(obj0);
            String jsonStr = JsonUtil.toJson(obj1);
            ResultSet ds;
            Settings2 dsrs = null;
            Table table;
            try {
                Settings2 jobj;
                UiHelper.showProgress("正在下待配送单据......");
                jobj = requestWithTimeout("download_xs_ddzb_2_ps", jsonStr);
                if (jobj.code == 0) {
                    ds = jobj.source;
                    table = ds.getTable(0);
                    // Table 0 holds the order headers and table 1 holds their detail lines.
                    // Headers are synced first, in the same order on both paths.
                    syncOrders(table);
                    table = ds.getTable(1);
                    syncOrderDetails(table);
                    return;
                }
            } catch (Exception e) {
            }
            SocketClient tcpClient = UiHelper.getServerConfig();
            if (!tcpClient.isConnected()) {
                tcpClient.connect();
            }
            byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_XS_DDZB_2_PS.code, jsonStr);
            tcpClient.disconnect();
            // As in downloadOrderFinanceInfo, a reply of at most one byte ends the method with no
            // sync.
            if (bytes.length <= 1)
                return;
            jsonStr = EncodingUtils.getString(JsonUtil.decompress(bytes), "UTF-8");
            dsrs = JsonUtil.parseResult(jsonStr);
            int errorNumber = dsrs.code;
            String errorMessage = dsrs.name;
            ds = dsrs.source;
            String actionStamp = dsrs.remark;
            String errorLevel = dsrs.token;
            boolean hasDs = dsrs.enabled;
            if (errorNumber != 0) {
                throw new Exception(errorMessage);
            }
            table = ds.getTable(0);
            syncOrders(table);
            table = ds.getTable(1);
            syncOrderDetails(table);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void syncWarehouseArchive(Table table) {
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "仓库档案", table.getRowCount()));
        String[] fieldNames = new String[]{"ID", "GSID", "CKMC", "SFZCK", "SFZF", "ZCCKID", "CKLX"};
        List<Field2> fields = new ArrayList<Field2>();
        // The loop body is empty. addItemAndSum appends each name as a field and returns the next
        // index.
        for (int i = 0; i < fieldNames.length; i = ValueHelper.addItemAndSum(fieldNames[i], fields, i, 1)) {
        }
        // The yxfkc column is synced only when the downloaded table has it, so servers that do not
        // send it still sync the other seven columns.
        if (table.fieldNames.contains("yxfkc"))
            fields.add(new Field2("yxfkc"));
        // filterZf is false here, so voided warehouses are still inserted rather than dropped.
        insertRowsFiltered(table, "XS_CK", "仓库档案", fields, "ID", false);
    }

    public static void insertRows(Table table, String stmtType, String modDesc, List<Field2> fields, String fdName0) {
        SQLiteDatabase db = DbUtils.getDatabase();
        try {
            DbUtils.beginTransaction2();
            if (table.getRowCount() > 0) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT");
                sql.append(" INTO ");
                sql.append(stmtType);
                sql.append('(');
                int fdCount = fields.size();
                if (fdCount > 0) {
                    int vi = 0;
                    for (Field2 field : fields) {
                        sql.append(vi > 0 ? "," : "");
                        sql.append(field.name);
                        vi++;
                    }
                }
                sql.append(") values (");
                for (int i = 0; i < fdCount; i++)
                    sql.append(i > 0 ? ",?" : "?");
                sql.append(")");

                SQLiteStatement stmtinst = db.compileStatement(sql.toString());
                int rc = table.getRowCount();
                for (int ri = 0; ri < rc; ri++) {
                    Row row = table.getRow(ri);

                    // SQLite bind indexes start at 1, and the order follows fields, matching the
                    // column order written into the INSERT. For example, three fields give
                    // "(A,B,C) values (?,?,?)" bound at 1, 2 and 3.
                    int fi = 1;
                    for (Field2 field : fields) {
                        stmtinst.bindString(fi, row.getString(field.name));
                        fi++;
                    }
                    // 同步前先删除新数据中的ID
                    String sid = row.getString(row.table.getFieldIndex(fdName0));
                    // The existing row with the same key is deleted before each insert, so a
                    // re-downloaded record replaces the local copy instead of duplicating it. The
                    // delete and the insert run inside one transaction, so a failure on any row
                    // rolls back the whole batch.
                    DbUtils.delete2(stmtType, " " + fdName0 + " = ?", new String[]{sid});
                    stmtinst.executeInsert();
                }
            }
            // The commit is reached for an empty table too, so a zero-row download still completes
            // the transaction that was begun.
            DbUtils.commitTransaction();
        } catch (RuntimeException ex) {
            DbUtils.rollbackTransaction();
            throw new RuntimeException(String.format("同步%1$s失败。错误信息：%2$s", modDesc, ex.getMessage()));
        }
    }

    public static void insertRowsFiltered(Table table, String stmtType, String modDesc, List<Field2> fields, String fdName0, boolean filterZf) {
        SQLiteDatabase db = DbUtils.getDatabase();
        try {
            DbUtils.beginTransaction2();
            if (table.getRowCount() > 0) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT");
                sql.append(" INTO ");
                sql.append(stmtType);
                sql.append('(');
                int fdCount = fields.size();
                if (fdCount > 0) {
                    int vi = 0;
                    for (Field2 field : fields) {
                        sql.append(vi > 0 ? "," : "");
                        sql.append(field.name);
                        vi++;
                    }
                }
                sql.append(") values (");
                for (int i = 0; i < fdCount; i++)
                    sql.append(i > 0 ? ",?" : "?");
                sql.append(")");

                SQLiteStatement stmtinst = db.compileStatement(sql.toString());
                int rc = table.getRowCount();
                for (int ri = 0; ri < rc; ri++) {
                    Row row = table.getRow(ri);

                    int fi = 1;
                    for (Field2 field : fields) {
                        stmtinst.bindString(fi, row.getString(field.name));
                        fi++;
                    }
                    // 同步前先删除新数据中的ID
                    String sid = row.getString(row.table.getFieldIndex(fdName0));
                    // The delete happens even when the insert below is skipped, so with filterZf
                    // set, a record the server now marks as voided is also removed locally, not
                    // just left unrefreshed.
                    DbUtils.delete2(stmtType, " " + fdName0 + " = ?", new String[]{sid});
                    // filterZf 为真时不再插入已作废(SFZF)的记录
                    if (!(row.getBoolean("SFZF") && filterZf))
                        stmtinst.executeInsert();
                }
            }
            DbUtils.commitTransaction();
        } catch (RuntimeException ex) {
            DbUtils.rollbackTransaction();
            throw new RuntimeException(String.format("同步%1$s失败。错误信息：%2$s", modDesc, ex.getMessage()));
        }
    }

    // 下载客户的实时应收款余额
    public void downloadCustomerReceivable(UUID customerId) throws Exception {
        String objKey;
        // These defaults are never read after assignment in this method.
        String docNo = GuidHelper.emptyGuid().toString();
        String customerid = GuidHelper.emptyGuid().toString();
        long isceng = DateUtils.defaultDate().getTime();
        String salsmanid = GuidHelper.emptyGuid().toString();
        String customerdm = GuidHelper.emptyGuid().toString();
        String customername = GuidHelper.emptyGuid().toString();
        String csomerregion = GuidHelper.emptyGuid().toString();
        String customgrade = GuidHelper.emptyGuid().toString();
        BigDecimal billamount = BigDecimal.ZERO;
        String money = GuidHelper.emptyGuid().toString();
        String summary = GuidHelper.emptyGuid().toString();
        // The timestamp key is per customer, so each customer's receivables track their own last
        // download time.
        objKey = customerId.toString() + "CW_YISK";
        DateText dateText = StateStore.getDateText(objKey);
        Map<String, String> obj0 = new HashMap<String, String>();
        obj0.put("khid", customerId.toString());
        String json = ValueHelper.putAndSerializeList(obj0, "gxsj", dateText.dateText, obj0);

        Date dateDownload = DateUtils.now();
        ResultSet ds;
        Settings2 dsrs = null;
        SocketClient tcpClient;
        try {
            UiHelper.showProgress("正在下载客户应收款......");
            dsrs = requestDownload("download_cw_yisk", json);
            if (dsrs.code == 0) {
                ds = dsrs.source;
                // All local cw_yisk rows for this customer are cleared before the downloaded rows
                // are inserted, so the local balance ends up as the server's full set rather than
                // a merge. This runs only after a successful response, so a failed request leaves
                // the old rows in place.
                DbUtils.executeStatement("delete from cw_yisk where khid = ?", new String[]{customerId.toString()});
                syncCustomerReceivables(ds.getTable(0));

                dateText.setDateText(dateDownload);
                StateStore.saveDateText(dateText);
                return;
            }
        } catch (Exception e) {
            // Failures of the primary request are logged and fall through to the socket path
            // instead of propagating.
            e.printStackTrace();
        }
        tcpClient = UiHelper.getServerConfig();
        if (!tcpClient.isConnected()) {
            tcpClient.connect();
        }
        byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_CW_YISK.code, json);
        tcpClient.disconnect();

        String jsonStr = new String(JsonUtil.decompress(bytes), "UTF-8");
        dsrs = JsonUtil.parseResult(jsonStr);
        int errorNumber = dsrs.code;
        String errorMessage = dsrs.name;
        ds = dsrs.source;
        if (errorNumber != 0) {
            throw new Exception(errorMessage);
        }
        // 同步前先删除对应客户的数据
        DbUtils.executeStatement("delete from cw_yisk where khid = ?", new String[]{customerId.toString()});

        syncCustomerReceivables(ds.getTable(0));

        dateText.setDateText(dateDownload);
        StateStore.saveDateText(dateText);
    }

    public boolean downloadCustomerPointsReport(UUID customerId) throws Exception {
        // While lockSway is set nothing is downloaded, and false is returned instead of throwing.
        if (ApplicationGlobal.lockSway)
            return false;

        Map<String, String> obj0 = ValueHelper.newLoggedMap("正在下载客户积分日报...");
        obj0.put("ywyid", UserSession.salesmanGuid.toString());
        obj0.put("khid", customerId.toString());
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list.add(obj0);
        String json = JsonUtil.toJson(list);

        ResultSet ds;
        Settings2 dsrs = null;
        Table table;
        SocketClient tcpClient;

        UiHelper.showProgress("正在下载客户积分日报......");
        dsrs = requestDownload("DOWNLOAD_XS_KHJFRB", json);
        if (dsrs.code == 0) {
            ds = dsrs.source;
            table = ds.getTable(0);
        } else {
            tcpClient = UiHelper.getServerConfig();
            if (!tcpClient.isConnected()) {
                tcpClient.connect();
            }
            byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_XS_KHJFRB.code, json);
            tcpClient.disconnect();
            UiHelper.showProgress(String.format("正在解压客户积分日报数据(%1$s)......", bytes.length));
            String jsonData = new String(JsonUtil.decompress(bytes), "UTF-8");
            dsrs = JsonUtil.parseResult(jsonData);
            int errorNumber = dsrs.code;
            String errorMessage = dsrs.name;
            ds = dsrs.source;
            String actionStamp = dsrs.remark;
            String errorLevel = dsrs.token;
            boolean hasDs = dsrs.enabled;
            if (errorNumber != 0) {
                throw new Exception(errorMessage);
            }
            table = ds.getTable(0);
        }
        // No timestamp is stored here, so every call requests the full report for the customer
        // again.
        syncCustomerPoints(table);
        return true;
    }

    /**
     * Nothing is written locally. The raw ResultSet is returned for the caller to read, and it
     * carries the account id (gsid) as well as the salesman and customer.
     */
    public final ResultSet downloadCustomerBalance(UUID customerId) throws Exception {
        Map<String, String> obj0 = ValueHelper.newLoggedMap("正在下载客户余额...");
        obj0.put("ywyid", UserSession.salesmanGuid.toString());
        obj0.put("khid", customerId.toString());
        obj0.put("gsid", UserSession.currentAccountId.toString());
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list.add(obj0);
        String json = JsonUtil.toJson(list);

        ResultSet ds;
        Settings2 dsrs = null;
        SocketClient tcpClient;

        UiHelper.showProgress("正在下载客户余额......");
        dsrs = requestDownload("Download_cw_khbdmx", json);
        if (dsrs.code == 0) {
            ds = dsrs.source;
        } else {
            tcpClient = UiHelper.getServerConfig();
            if (!tcpClient.isConnected()) {
                tcpClient.connect();
            }
            byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_CW_KHBDMX.code, json);
            tcpClient.disconnect();
            UiHelper.showProgress(String.format("正在解压客户余额数据(%1$s)......", bytes.length));
            String jsonData = new String(JsonUtil.decompress(bytes), "UTF-8");
            dsrs = JsonUtil.parseResult(jsonData);
            int errorNumber = dsrs.code;
            String errorMessage = dsrs.name;
            ds = dsrs.source;
            String actionStamp = dsrs.remark;
            String errorLevel = dsrs.token;
            boolean hasDs = dsrs.enabled;
            if (errorNumber != 0) {
                throw new Exception(errorMessage);
            }
        }
        return ds;
    }

}
