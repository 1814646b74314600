/*
 * Brings the local SQLite sales database up to date from the server. syncData refuses to run while
 * uploads are pending. It may first check for a new app version over HTTP, falling back to a
 * socket query. It then calls a fixed chain of download methods, prunes empty product categories,
 * records the start time as the last update time and broadcasts completion. The sync* methods
 * write a received Table into local tables, either through insertRowsFiltered or through prepared
 * statements built from the table's columns. downloadDisplayAgreement tries HTTP, then a socket
 * with a four-second limit, and advances a per-customer sync time only after the data is applied.
 */
package app.sales.query;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.DateText;
import app.config.DownloadType;
import app.config.UserSession;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import comm.listener.ScanListener;
import comm.packet.Packet;
import common.json.JsonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class ApiRequest {
    /**
     * Stays null until a caller sets it. syncData uses it for every dialog and for sendBroadcast,
     * so it must be set before a sync starts.
     */
    public MainActivity context = null;

    /**
     * Attached to the socket client only on the version-check fallback path, so the progress of
     * that transfer is shown in the loading UI.
     */
    public class ProgressListener implements ScanListener {
        public void onProgress(long total, long received) {
            // The guard keeps the percentage from dividing by zero when the size is unknown.
            // Example: total 2048000 and received 512000 show 25% (500K/2000K); all divisions are
            // integer and truncate.
            if (total > 0L) {
                UiHelper.showProgress(String.format("正在进行数据下载 %1$s%% (%2$sK/%3$sK)",
                        Long.valueOf(100L * received / total), Long.valueOf(received / 1024L), Long.valueOf(total / 1024L)));
            }
        }
    }

    /*
     * 下载基础数据
     */
    public boolean syncData() {
        // Returns true only when the whole download chain and the completion broadcast are
        // reached; every early exit returns false.
        UiHelper.showLoading(context, "数据同步", "正在进行数据下载，请稍候......");
        // Stops before anything is downloaded while local records are still waiting to be
        // uploaded, and tells the user to upload them manually first.
        if (SalesQueries.hasPendingUploads()) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context, "终端有数据待上传，请转至数据上传手动上传后再同步...");
            return false;
        }
        // Expired records are purged even if the pause check below then stops the sync.
        SalesQueries.purgeExpiredRecords();
        // The pause flag is checked here and again after the version check, so a pause set during
        // the update dialogs still stops the download.
        if (SyncManager.paused) {
            UiHelper.dismissProgress();
            return false;
        }
        boolean success = false;
        try {
            // Kept true for the whole run; the finally block resets it on every exit path,
            // including the early returns inside the try.
            AppConfig.configLoaded = true;
            UiHelper.showProgress("正在创建网络连接...");
            // Captured before any download; this start time, not the finish time, is stored as the
            // last update time at the end.
            Date startTime = DateUtils.now();

            try {
                UiHelper.showProgress("正在检测是否存在新的终端版本......");

                // The version check is skipped when the date parsed from AppConfig.getConfigPath()
                // equals today.
                if (DateUtils.parseWithPattern(AppConfig.getConfigPath(), "yyyy-MM-dd").compareTo(DateUtils.getToday()) != 0) {
                    UiHelper.showProgress("正在请求最新程序地址......");

                    int version = AppUtils.getVersionCode();

                    try {
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("version", version);
                        requestJson.put("appType", "android");
                        requestJson.put("updateType", "1");
                        requestJson.put("key", AppConfig.uuidAltTwo.toString());
                        requestJson.put("yhid", UserSession.userId.toString());

                        String result = DesUtils.encrypt(requestJson.toString(), "YOUR_KEY");

                        String dataByHttp;

                        // A null result or a non-zero code from the HTTP call switches to the
                        // socket query below; both paths leave the reply text in dataByHttp.
                        Settings2 forStatus = requestWithTimeout("query_fenxiao_update_info", result);

                        if (forStatus != null && forStatus.code == 0) {
                            dataByHttp = forStatus.text;
                        } else {
                            // 接口请求失败时改用套接字查询
                            SocketClient internal = UiHelper.getServerConfig();

                            internal.progressListener = new ProgressListener();
                            // The socket request carries the same values joined by '*'. For
                            // example, version 35 sends "35*android*1*" followed by the key.
                            Packet obj = internal.sendQuery(7001, version + "*android*1*" + AppConfig.uuidAltTwo.toString());
                            internal.disconnect();
                            dataByHttp = obj.content;
                        }

                        // The reply is split on '|' with limit -1 so trailing empty fields are
                        // kept. Field 0 is the download address, field 1 the message shown and
                        // field 2 the optional force flag; an empty field 0 means no update.
                        String[] arr = dataByHttp.split("[|]", -1);
                        boolean isForceUpdate = false;

                        if (!arr[0].equals("")) {
                            UiHelper.dismissProgress();

                            // If the user accepts and the package download succeeds, the sync ends
                            // with false. If the download fails, the code falls through and the
                            // data sync continues.
                            if (UiHelper.showConfirmDialog(context, "检测到新版本！", arr[1])) {
                                if (FileUtils.downloadWithDefaultListener(context, arr[0], AppUtils.packageName)) {
                                    UiHelper.dismissProgress();
                                    return false;
                                }
                            } else {
                                // The force flag is read only when the reply has at least three
                                // fields. Otherwise the update stays optional.
                                if (arr.length > 2)
                                    isForceUpdate = ConvertUtils.toBoolean(arr[2]);

                                // On a forced update that was declined, a second dialog gives one
                                // more chance; declining again exits the app.
                                if (isForceUpdate)
                                    if (UiHelper.showConfirmDialog(context, "提示", "系统必须升级才能正常使用。取消更新将退出系统。")) {
                                        if (FileUtils.downloadWithDefaultListener(context, arr[0], AppUtils.packageName)) {
                                            UiHelper.dismissProgress();
                                            return false;
                                        }
                                    } else
                                        UiHelper.exitApp();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the version check is only logged, and the data download
                        // still runs.
                        SalesQueries.writeLog("检测最新版本失败", e.getMessage());
                    }
                }
            } catch (Exception e) {
            }
            // Shown again because the update dialogs dismissed the progress UI.
            UiHelper.showLoading(context, "数据同步", "正在进行数据下载，请稍候......");

            if (SyncManager.paused) {
                UiHelper.dismissProgress();
                return false;
            }

            try {
                // The downloads run strictly in this order. The first exception skips the rest,
                // shows the error and returns false without updating the last update time.
                downloadSalesmanInfo();
                downloadOrders();
                downloadCompanyInfo();
                downloadRegions();
                downloadProductCategories();
                downloadBrands();
                downloadProducts();
                downloadProductUnits();
                downloadCustomerPoints();
                downloadCustomerCategories();
                downloadCustomerTypes();
                downloadPrices();
                downloadRoutes();
                downloadCustomers();
                downloadWarehouses();
                downloadStock();
                downloadSalesDetailHistory();
                downloadSalesHistory();
                downloadPromotions();
                downloadPromotionDetails();
                downloadGifts();
                downloadReceivables();
                downloadPaymentRecords();
                downloadOrderDetails();
                downloadDeliveryPlans();
                downloadVehicles();
                downloadVisitPlans();
                downloadVisitRecords();
                downloadNotices();
                downloadReturns();
                downloadReturnDetails();
                downloadCoupons();
                downloadCustomerPrices(GuidHelper.emptyGuid());
                downloadDictionaries();
                downloadParameters();
                downloadAgreementsSince(AppConfig.getConfigPath(), GuidHelper.emptyGuid());
                // Display agreements and the customer group are downloaded only while
                // UserSession.isSyncing is set.
                if (UserSession.isSyncing) {
                    downloadDisplayAgreementsSince(AppConfig.getConfigPath(), GuidHelper.emptyGuid());
                    downloadCustomerGroup(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()));
                }
                downloadChangesSince(AppConfig.getConfigPath());


                downloadSalesTargets();
                downloadSalesAreas();
                downloadBankAccounts();
                downloadExpenseTypes();
                downloadExpenseRecords();
                downloadStockTransfers();

                downloadMessages();
                downloadAttendanceRules();
                downloadRouteMappings();
                downloadMaterials();
                downloadTasks();
                downloadTaskDetails();
                downloadContracts();
                downloadPriceAdjustments();
                downloadReports();
                downloadReportItems();
                downloadPrintTemplates();
                downloadBarcodes();
                downloadPictures();
                downloadMenuRights();


            } catch (Exception e) {
                UiHelper.showMessage(context, "更新数据时出错。" + e.getMessage());
                UiHelper.dismissProgress();
                return false;
            }

            // 清除没有产品的子类别及没有子类别的顶级类别
            try {

                // Categories are refreshed first so the pruning below works on the newest category
                // and product rows.
                refreshProductCategories();

                DbUtils.beginTransaction2();

                // Removes sub-categories that no product references.
                DbUtils.executeSql("delete from xs_cplb where id not in ( select cplbid from xs_cpda ) and flbid<>'00000000-0000-0000-0000-000000000000'; ");

                // Then removes top-level categories that no remaining row names as its parent.
                // Running it after the first statement means a top-level category emptied by that
                // statement is removed too.
                DbUtils.executeSql(" delete from xs_cplb where id not in( \tselect flbid from xs_cplb where flbid <>'00000000-0000-0000-0000-000000000000' ) and flbid = '00000000-0000-0000-0000-000000000000'; ");

                DbUtils.commitTransaction();


            } catch (RuntimeException ex) {
                // A failed prune is rolled back and logged, but the sync still counts as
                // successful.
                DbUtils.rollbackTransaction();
                SalesQueries.writeLog("清除类别失败", ex.getMessage() + "\n" + ex.getMessage());
            }

            // Saved only after the downloads and the prune attempt finish.
            AppConfig.setLastUpdateTime(DateUtils.format2(startTime, "yyyy-MM-dd HH:mm:ss"));

            UiHelper.dismissProgress();
            UiHelper.showToast("数据下载成功！最后更新时间为：" + DateUtils.getNowDateTime());

            // The completion broadcast is limited to the app's own package.
            Intent i = new Intent("action.ixrilor.basedataDownloadFinish");
            i.setPackage(AppUtils.packageName);
            context.sendBroadcast(i);

            success = true;
        } catch (Exception e) {
            // Any other failure is logged and the method returns false.
            SalesQueries.writeLog("数据下载失败：", e.getMessage());
            UiHelper.dismissProgress();
            success = false;

        } finally {
            UiHelper.dismissProgress();
            AppConfig.configLoaded = false;
        }

        return success;
    }

    /**
     * Local orders with ZT=104, or voided and not in ZT 105, are deleted before the incoming rows
     * are inserted. A failure is rolled back and rethrown, so nothing is inserted.
     */
    public final void syncOrders(Table table) {
        try {
            DbUtils.beginTransaction2();
            // Detail rows go first because they are chosen by a subquery on the order headers.
            // Deleting the headers first would leave those details behind.
            DbUtils.executeSql("DELETE FROM XS_CKCB WHERE DDZBID IN(SELECT ID FROM XS_DDZB WHERE ZT=104 OR (SFZF = 1 AND ZT <> 105))");
            DbUtils.executeSql("DELETE FROM XS_DDZB WHERE ZT=104 OR (SFZF = 1 AND ZT <> 105)");
            DbUtils.commitTransaction();
        } catch (Exception e) {
            DbUtils.rollbackTransaction();
            throw e;
        }

        String[] tbFields = new String[]{"ID", "GSID", "RQ", "YWYID", "YWYXM", "KHID", "CZRID", "CZR", "ZJE", "SJK", "YSK", "ML", "SFSC", "DDLX", "ZT", "SFZF", "BZ", "DDBH", "sfyzp", "sfycx", "sfytj", "sfbj", "DJLY"};
        String tableName = "订单";

        List<Field2> fields = new ArrayList<Field2>();
        // The loop moves forward only by the index that addItemAndSum returns.
        int i = 0, max = tbFields.length;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        // The optional columns are added only when the incoming table carries them, so a table
        // without them still maps onto the fixed list.
        if (table.fieldNames.contains("sfdjclkc"))
            fields.add(new Field2("sfdjclkc"));

        if (table.fieldNames.contains("psywyid"))
            fields.add(new Field2("psywyid"));

        if (table.fieldNames.contains("clid"))
            fields.add(new Field2("clid"));

        if (table.fieldNames.contains("sfyxy"))
            fields.add(new Field2("sfyxy"));

        // Rows go to XS_DDZB keyed on id, with the same final flag as syncOrderDetails.
        insertRowsFiltered(table, "XS_DDZB", tableName, fields, "id", true);
    }

    public final void syncCustomers(Table table) {
        String tableName;
        String[] tbFields = new String[]{"ID", "KHLBID", "CLID", "QYID", "KHBH", "KHMC", "ZJM", "LXR", "YZBM", "XXDZ", "DH", "CZ", "DZYJ", "BZ", "SFZF", "SPKH", "KHYE", "Latitude", "Longitude", "BaiDuLat", "BaiDuLng", "XLID", "KHJFXS", "khdwdz", "KHLXID", "BMQYID", "sfscyh", "sklbid", "DDWXS", "ZHBFSJ", "ZHBFDCSJ", "AQQKJE", "DZRQ", "AQQKTS", "BFZQ", "ALiLat", "ALiLng", "jskhid", "YYZZH", "SFPZTKH"};


        Object[] strArray = new Object[2];
        tableName = "客户档案";
        strArray[0] = tableName;
        strArray[1] = table.getRowCount();

        // The progress text shows the table label and its row count.
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", strArray));

        List<Field2> fields = new ArrayList<Field2>();
        int i = 0, max = tbFields.length;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        // The column is added only when the incoming field names contain it.
        if (table.fieldNames.contains("isprinttmbarcode"))
            fields.add(new Field2("isPrintTmBarcode"));

        // Inserts into XS_KHDA keyed on ID, with the final flag false.
        insertRowsFiltered(table,
                "XS_KHDA",
                tableName,
                fields, "ID", false);
    }

    /**
     * Updates existing xs_khda rows from every incoming column except id; it inserts nothing. An
     * empty table skips the database entirely.
     */
    public final void syncCustomerPoints(final Table table) {
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客户积分日报", Integer.valueOf(table.getRowCount())));


        if (table.getRowCount() > 0) {
            List<String> fields = table.fieldNames;
            String[] bindValues = new String[table.getFieldCount()];
            String pk = "id";
            String tableName = "xs_khda";

            SQLiteDatabase db = DbUtils.getDatabase();

            // All rows share one transaction, so a failure on any row leaves no row updated.
            db.beginTransaction();
            try {

                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE ").append(tableName).append(" SET ");

                int index = 0;

                for (String columnName : fields) {
                    // The key is matched without regard to case, here and in the binding loop, so
                    // the SET list and the bound values skip the same column.
                    if (columnName.toLowerCase().equals(pk.toLowerCase()))
                        continue;

                    // Example: fields [id, jf, rq] give "UPDATE xs_khda SET jf=?,rq=? where id =
                    // ?".
                    sql.append(index > 0 ? "," : "").append(columnName).append("=?");
                    index++;
                }

                sql.append(" where ").append(pk).append(" = ?");

                SQLiteStatement stmt = db.compileStatement(sql.toString());

                int rowCount = table.getRowCount();
                for (int i = 0; i < rowCount; i++) {

                    Row row = table.getRow(i);
                    // Reset for each row so placeholder 1 is again the first non-key column. The
                    // id then binds at index+1, which is 3 in the example.
                    index = 0;
                    for (String columnName : fields) {
                        if (columnName.toLowerCase().equals(pk.toLowerCase()))
                            continue;
                        index++;

                        Object value = row.getValue(row.table.getFieldIndex(columnName));
                        // Every value binds as a string, and null becomes an empty string.
                        stmt.bindString(index, value == null ? "" : value.toString());
                    }

                    // 主键绑定到最后的 where 条件
                    stmt.bindString(index + 1, row.getValue(row.table.getFieldIndex(pk)).toString());

                    stmt.executeUpdateDelete();


                }
                db.setTransactionSuccessful();
            } catch (final RuntimeException e) {
                String message = String.format("同步%s失败。错误信息：%s", "客户积分日报", e.getMessage());
                throw new RuntimeException(message);
            } finally {
                // endTransaction always runs before the database is closed.
                db.endTransaction();
                db.close();
            }
        }
    }

    public final void syncRouteMappings(Table table) {
        String tableName;
        String[] tbFields = new String[]{"ID", "XLID", "KHID", "SFZF", "PX"};

        int i;
        int max;
        tableName = "线路对应档案";
        String[] strArray = new String[2];
        strArray[0] = tableName;
        strArray[1] = String.valueOf(table.getRowCount());

        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", strArray));

        List<Field2> fields = new ArrayList<Field2>();
        max = tbFields.length;
        i = 0;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        // The INSERT below takes its column list from the incoming table's own fields.
        SQLiteDatabase db = DbUtils.getDatabase();
        try {
            DbUtils.beginTransaction2();
            final String pk = "ID";
            final String tblName = "XS_XLDY";
            if (table.getRowCount() > 0) {

                StringBuilder builder = new StringBuilder();

                builder.append("INSERT").append(" INTO ").append(tblName).append('(');

                List<Field2> columns = table.getFields();

                // One placeholder is written per column, so the statement matches the number of
                // values bound for each row.
                int idx = 0, len = columns.size();

                if (len > 0) {
                    for (final Field2 column : columns) {
                        builder.append(idx > 0 ? "," : "").append(column.name);
                        idx++;
                    }
                }

                builder.append(") values (");

                for (int j = 0; j < len; j++) {
                    builder.append(j > 0 ? ",?" : "?");
                }
                builder.append(")");

                SQLiteStatement stmt = db.compileStatement(builder.toString());

                int rowCount = table.getRowCount();
                for (i = 0; i < rowCount; i++) {

                    Row row = table.getRow(i);

                    idx = 1;
                    for (final Field2 column : columns) {
                        // Values are bound by column name, starting at placeholder 1.
                        stmt.bindString(idx++, row.getString(column.name));
                    }

                    // 先删除旧记录，作废的记录不再插入
                    DbUtils.delete2(tblName, " " + pk + " = ?", new String[]{row.getStringAt(row.table.getFieldIndex(pk))});

                    if (!row.getBoolean("SFZF"))
                        stmt.executeInsert();
                }
            }

            DbUtils.commitTransaction();
        } catch (final RuntimeException e) {
            // A failure rolls back every row of this table and is rethrown with the table label.
            DbUtils.rollbackTransaction();

            String message = String.format("同步%1$s失败。错误信息：%2$s", "线路对应档案", e.getMessage());
            throw new RuntimeException(message);
        }
    }

    /*
     * 下载单个目标客户的陈列协议信息
     */
    @SneakyThrows
    public void downloadDisplayAgreement(final UUID customerId) {
        // Each customer has its own sync record key. Its time is sent as gxsj, so the server is
        // asked for changes since the last successful download for that customer.
        final DateText sr = SalesQueries.getSyncRecord("xy_clxy_" + customerId);
        UiHelper.showProgress("正在下载陈列协议...");
        HashMap<String, String> parameter = new HashMap<String, String>();

        parameter.put("ywyid", UserSession.salesmanGuid.toString());
        parameter.put("yhid", UserSession.userId.toString());
        parameter.put("gxsj", sr.dateText);
        parameter.put("khid", customerId.toString());

        List<HashMap<String, String>> obj = new ArrayList<HashMap<String, String>>();

        obj.add(parameter);

        // The request body is a JSON array holding one parameter object.
        final String convertedJson = JsonUtil.toJson(obj);

        UiHelper.showProgress("正在下载陈列协议......");

        try {
            Settings2 forStatus = requestWithTimeout("download_clxy", DesUtils.encrypt(convertedJson, "YOUR_KEY"));
            // A null result fails here with an exception, which the catch swallows. Like a
            // non-zero code, that leads to the socket download.
            if (forStatus.code == 0) {
                sr.setDateText(DateUtils.now());
                applySource(forStatus.data);
                // The sync record is saved only after applySource returns, so a failure while
                // applying leaves the old time to be sent next call.
                SalesQueries.saveSyncRecord(sr);
                return;
            }
        } catch (Exception e) {
        }

        // 接口请求失败时改用套接字下载
        Settings2 dataBySocket = CurrentApplication.singleThreadExecutor.submit(new Callable<Settings2>() {
            public Settings2 call() throws Exception {
                SocketClient internal = UiHelper.getServerConfig();
                if (!internal.isConnected()) {
                    internal.connect();
                }

                byte[] dataOfCompress = internal.downloadData(DownloadType.Download_CLXY.code, convertedJson);

                UiHelper.showProgress(String.format(ValueHelper.concatThree(ValueHelper.newBuilder("正在解压"), "陈列协议", "数据(%1$s)......"), Integer.valueOf(dataOfCompress.length)));
                // The socket reply is gzip data, decompressed and read as UTF-8 before parsing.
                return new Settings2(new String(JsonUtil.gunzip(dataOfCompress), "UTF-8"));
            }
        }).get(4L, TimeUnit.SECONDS);

        try {
            // A non-zero code is turned into an exception and swallowed, leaving the sync record
            // unchanged.
            if (dataBySocket.code != 0)
                throw new Exception(dataBySocket.text);

            sr.setDateText(DateUtils.now());
            applySource(dataBySocket.data);
            SalesQueries.saveSyncRecord(sr);
        } catch (Exception e) {
        }
    }

    /**
     * 同步销售从表历史
     *
     * @param table
     */
    public final void syncSalesDetailHistory(final Table table) {
        List<Field2> fields = new ArrayList<Field2>();
        String[] tbFields = new String[]{"Id", "CKZBID", "CPID", "PPID", "SCRQ", "SL", "DJ", "JE", "XSLX", "CXZBID", "PromotionGroup", "SFZF", "SLJFXS", "JEJFXS", "JF", "XTDJ", "CKCKID", "BJLX", "ddcbid", "bz", "jgjb", "ywycbj"};

        fields.clear();
        int i = 0, max = tbFields.length;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        // The key is lowercased before lookup, so it matches only if fieldMap stores lowercase
        // names.
        if (table.fieldMap.containsKey("fhjhid".toLowerCase()))
            fields.add(new Field2("fhjhid"));

        // Inserts into xs_ckcbhis keyed on Id, with the final flag false.
        insertRowsFiltered(table,
                "xs_ckcbhis",
                "销售从表历史",
                fields,
                "Id",
                false);
    }

    /**
     * 同步订单对应的要货单明细
     */
    public final void syncOrderDetails(final Table table) {
        String tableName = "订单对应的要货单明细";

        String[] tbFields = new String[]{"Id", "CKZBID", "DDZBID", "CPID", "PPID", "SCRQ", "SL", "DJ", "JE", "XSLX", "SFSC", "CXZBID", "PromotionGroup", "SFZF", "SLJFXS", "JEJFXS", "JF", "XTDJ", "CKCKID", "BJLX", "DDCBID", "BZ", "jgjb", "hrscrq", "dhcbid", "dyyscrq", "DSL", "ZSL", "XSL", "DDW", "ZDW", "XDW", "XSDWLX"};

        List<Field2> fields = new ArrayList<Field2>();

        // The empty loop body is intentional; the index advances only through addItemAndSum.
        for (int i = 0, max = tbFields.length; i < max; i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1)) ;

        // fhjhid is added only when the incoming table carries it.
        if (table.fieldNames.contains("fhjhid"))
            fields.add(new Field2("fhjhid"));


        // These rows go into XS_CKCB, the same table whose rows syncOrders deletes for removed
        // orders.
        insertRowsFiltered(table, "XS_CKCB",
                tableName,
                fields, "ID", true);
    }

}
