package app.sales.query;

import app.config.AppConfig;
import app.config.DateText;
import app.config.DownloadType;
import app.config.SummaryStats;
import app.config.UserSession;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.json.JsonUtil;
import app.main.MainActivity;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.HttpUploader;
import app.util2.UiHelper;
import com.ixrilor.fenxiao.application.CurrentApplication;
import comm.listener.ScanListener;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ArchiveDownloader {
    public MainActivity context = null;

    /**
     * 下载消息提示
     */
    public class ProgressListener implements ScanListener {

        @Override
        public void onProgress(long allBytes, long currentBytes) {
            if (allBytes > 0) {
                final String message = String.format("正在进行数据下载 %1$s%% (%2$sK/%3$sK)", ((100 * currentBytes)) / allBytes, currentBytes / 1024, allBytes / 1024);
                UiHelper.showProgress(message);
            }
        }
    }

    public final void syncSalesHeader(final Table table) {
        List<Field2> fields = new ArrayList<>();
        String[] list =
                {"id", "gsid", "ddzbid", "rkckid", "ckckid", "khid", "ywyid", "cklxid",
                        "rq", "hjje", "sykhye", "sjk", "ysk", "bz", "czr", "khjfxs",
                        "jf", "hcdid", "skje", "skfy", "skskfs", "sfzf", "djly", "mlje", "czrid",
                        "ckdh" , "rkdh", "ywycbje","PZTDH"
                };
        for (int index = 0; index < list.length; index++) {
            fields.add(new Field2(list[index]));
        }
        if (table.fieldMap.containsKey("sfyxy".toLowerCase())) {
            fields.add(new Field2("sfyxy"));
        }
        insertRowsFiltered(table, "xs_ckzbhis", "销售主表历史", fields, "Id", false);
    }

    public final void syncProductArchive(final Table table) {
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品档案", table.getRowCount()));
        String[] fieldNames = new String[]{"ID", "CPLBID", "CPBM", "CPBH", "CPMC", "GGXH", "TM",
                "ZJTM", "ZJM", "ZJJLDWID", "LSJLDWID", "ZLHSBL", "DWZL", "DHBS", "PJZL", "JG",
                "CBJG", "BZQ", "TQYJTS", "SFJLCP", "SFZF", "SLJFXS", "JEJFXS ", "ZCPID ",
                "DKWLX", " ZDSJ", "ZGSJ", " ZJLDWID", " ZJHSBL", "SFXP", "SFZD", "SFBP", "clzdsj",
                "CLZGSJ", "zdwtm", "JYLSJ", "sccpxq", "cpcd", "spsx", "ywycbj", "SFPZTSP"};
        List<Field2> fields = new ArrayList<>();
        for (int index = 0; index < fieldNames.length; index++) {
            fields.add(new Field2(fieldNames[index]));
        }
        if (table.fieldNames.contains("dwtj")) {
            fields.add(new Field2("dwtj"));
        }

        if (table.fieldNames.contains("sfxsnxgjg")) {
            fields.add(new Field2("sfxsnxgjg"));
        }
        if (table.fieldNames.contains("sfthnxgjg")) {
            fields.add(new Field2("sfthnxgjg"));
        }
        if (table.fieldNames.contains("mrxsdw")) {
            fields.add(new Field2("mrxsdw"));
        }
        if (table.fieldNames.contains("mrdydw")) {
            fields.add(new Field2("mrdydw"));
        }
        if (table.fieldNames.contains("sffkwglkc")) {
            fields.add(new Field2("sffkwglkc"));
        }
        if (table.fieldNames.contains("dybzq")) {
            fields.add(new Field2("dybzq"));
        }
        if (table.fieldNames.contains("cfwz")) {
            fields.add(new Field2("cfwz"));
        }
        insertRowsFiltered(table, "XS_CPDA", "产品档案", fields, "ID", false);
    }
    public SummaryStats fetchSalesmanSales(UUID userId) {
        final SummaryStats stats = new SummaryStats();
        try {
            final HttpUploader uploader = new HttpUploader(AppConfig.getBlankText());
            uploader.textParams.put("c", "Download_YWYSalesInfo");
            final String paramJson = userId.toString();
            uploader.textParams.put("ywyid", paramJson);
            byte[] bytes = uploader.upload();
            final String responseString = new String(bytes);
            final Settings2 settings = JsonUtil.parseResult(responseString);
            int code = settings.code;
            String message = settings.name;
            final ResultSet result = settings.source;
            String json = settings.remark;
            String token = settings.token;
            boolean sucess = settings.enabled;

            if (code == 0 && result.getTableCount() > 0 && result.getTable(0).getRowCount() > 0) {
                Row row = result.getTable(0).getRow(0);

                stats.onlineCount = row.getInt(row.table.getFieldIndex("jrbf"));//jrbf
                stats.offlineCount = row.getInt(row.table.getFieldIndex("bybf"));//bybf
                stats.todaySales = row.getDecimal(row.table.getFieldIndex("jrxs"), -1);//jrxs
                stats.amount = row.getDecimal(row.table.getFieldIndex("byxs"), -1);//byxs
                stats.pendingCount = row.getInt(row.table.getFieldIndex("jrpm"));//jrpm
                stats.doneCount = row.getInt(row.table.getFieldIndex("bypm"));//bypm
            }
        } catch (final Exception e) {
            SalesQueries.writeLog("获取业务员销售数据错", e.getMessage());
            UiHelper.showToast("获取业务员销售数据失败！" + e.getMessage());
        }
        return stats;
    }

    public void saveUserConfig(final Table table) {
        if (table.getRowCount() <= 0) {
            return;
        }
        Row row = table.getRow(0);
        DbUtils.executeWithArgs("update xt_yh set user_config = ? ", new String[]{row.getString(row.table.getFieldIndex("user_config"))});
        UserSession.loadUserProfile();
    }

    @SneakyThrows
    public Settings2 postRequest(String key, String value) {
        synchronized (this) {
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            String dlyhm = AppConfig.getLastLogin();
            String mobileId = DeviceUtils.getMobileId();
            formBodyBuilder.add("c", key);
            formBodyBuilder.add("param", URLEncoder.encode(value, "UTF-8"));
            formBodyBuilder.add("dlyhm", dlyhm);
            formBodyBuilder.add("mobileId", mobileId);
            FormBody body = formBodyBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            UUID yhid = UserSession.userId;
            String myId = yhid == null || yhid.equals(GuidHelper.empty()) ? "" : DesUtils.encrypt(yhid.toString(), "YOUR_KEY");
            key = JsonUtil.getRequestUrl(key);
            requestBuilder.url(key);
            requestBuilder.addHeader("fxRequest", "android");
            requestBuilder.addHeader("yhid", myId);
            requestBuilder.method("POST", body);
            Request request = requestBuilder.build();
            Call call = client.newCall(request);

            Response resp = call.execute();
            final String body2 = DesUtils.decrypt(resp.body().string(), "YOUR_KEY");

            return new Settings2(body2);
        }
    }

    @SneakyThrows
    public synchronized Settings2 requestWithTimeout(String key, String params) {

        Callable<Settings2> callable = () -> {
            String lastUser = AppConfig.getLastLogin();
            String deviceId = DeviceUtils.getMobileId();
            HttpUploader uploader = new HttpUploader(JsonUtil.getRequestUrl(key));
            uploader.textParams.put("c", key);
            uploader.textParams.put("dlyhm", lastUser);
            uploader.textParams.put("mobileId", deviceId);
            uploader.textParams.put("param", params);
            byte[] bytes = uploader.upload();
            String response = new String(bytes);
            if (response.equals("")) {
                throw new Exception("后台返回数据为空！未能正常的返回所需要的数据。\nkey:" + key + "\n");
            }
            final String body2 = DesUtils.decrypt(response, "YOUR_KEY");
            return new Settings2(body2);
        };

        Future<Settings2> future = CurrentApplication.threadPool.submit(callable);
        Settings2 settings2 = future.get(10, TimeUnit.SECONDS);
        return settings2;
    }

    public final Settings2 requestDownload(String key, String value) {
        Settings2 response;
        try {
            HttpUploader uploader = new HttpUploader(AppConfig.getBlankText());
            uploader.textParams.put("c", key);
            uploader.textParams.put("param", value);
            final String responseBody = new String(uploader.upload());
            response = new Settings2(responseBody);

        } catch (final Exception e) {
            response = new Settings2();
            response.code = -1;
            response.name = e.getMessage();
        }
        return response;
    }

    /**
     * 同步预收款批次单据
     */
    public final void syncReceiptBatch(ResultSet result) {
        int tableIndex = 0;
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "预收款批次单据主信息", result.getTable(tableIndex).getRowCount()));
        List<Field2> fields = new ArrayList<>();
        String[] names =
                {"ID", "LX", "WLDWID", "PPID", "ZYID",
                        "KMID", "JE", "SJJE", "SKFS", "SKJE",
                        "SKFY", "SHR", "SHRQ", "BZ", "CZR",
                        "CZRQ", "BMID", "CKID", "YWYID", "IsExamine",
                        "SYJE", "DJBH", "gxsj", "sfzf", "SFSC", "CompanyGuid"};

        for (int index = 0; index < names.length; index++) {
            String s = names[index];
            Field2 field = new Field2();
            field.name = s;
            fields.add(field);
        }
        insertRowsFiltered(result.getTable(tableIndex), "CW_CQKDZBHIS", "预收款批次单据主信息", fields, "Id", true);

        tableIndex = 1;
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "预收款批次单据明细", result.getTable(tableIndex).getRowCount()));
        fields.clear();
        names = new String[]{"ID", "ZBID", "JDFX", "KMID", "JE",
                "CZRQ", "HCDID", "ZY", "TZJE", "SYJE", "GXSJ", "sfzf", "sfsc", "CompanyGuid"};
        for (int index = 0; index < names.length; index++) {
            String s = names[index];
            Field2 field = new Field2();
            field.name = s;
            fields.add(field);
        }
        insertRowsFiltered(result.getTable(tableIndex), "CW_CQKDCBHIS", "预收款批次单据明细", fields, "Id", true);
    }

    @SneakyThrows
    public void syncCustomerData(UUID customerId) {
        if (UiHelper.isNetworkAvailable() == false) {
            UiHelper.showToast("未连接到网络，自动库存下载失败！请手动进行下载。");
            return;
        }
        String key = "";
        salesHistory:
        if (UserSession.salesHistoryEnabled) {
            key = customerId.toString() + "_xs_ckzbhis";
            DateText dateText = SalesQueries.getSyncRecord(key);
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("ywyid", UserSession.salesmanId.toString());
            queryParams.put("khid", customerId.toString());
            queryParams.put("gxsj", dateText.dateText);
            List<Map<String, String>> paramList = new ArrayList<>();
            paramList.add(queryParams);
            String params = JsonUtil.toJson(paramList);
            Date today = DateUtils.now();
            try {
                UiHelper.showProgress("正在下载销售历史......");
                Settings2 settings = requestDownload("DownloadXSCKZBHIS", params);
                if (settings.code == 0) {
                    ResultSet result = settings.source;
                    syncSalesHeader(result.getTable(0));
                    syncSalesHistory(result.getTable(1));
                    dateText.setDateText(today);
                    SalesQueries.saveSyncRecord(dateText);
                    break salesHistory;
                }
            } catch (Exception e) {
                // falls back to the socket download below
            }
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }
            byte[] compressed = client.downloadData(DownloadType.DOWNLOAD_XS_CKZB_HIS.code, params);
            client.close();
            Settings2 settings2 = JsonUtil.parseResult(new String(JsonUtil.decompress(compressed), "UTF-8"));
            int code = settings2.code;
            String desc = settings2.name;
            ResultSet resultSet = settings2.source;
            if (code != 0) {
                throw new Exception(desc);
            }
            syncSalesHeader(resultSet.getTable(0));
            syncSalesHistory(resultSet.getTable(1));
            dateText.setDateText(today);
            SalesQueries.saveSyncRecord(dateText);
        }
        String message = "主仓库产品库存同步成功！";
        mainStock:
        if (UserSession.mainStockSyncEnabled) {
            Table result = SalesQueries.loadCustomerDetail(customerId);
            String lastUpdate = "1900-01-01";
            Row row = result.getRow(0);
            if (row != null) {
                String updateText = row.getString(row.table.getFieldIndex("xsjlgxsj"));
                if (!updateText.trim().equals("")) {
                    lastUpdate = row.getString(row.table.getFieldIndex("xsjlgxsj"));
                }
            }
            final HashMap<String, String> map = new HashMap<>();
            map.put("gsid", UserSession.companyId.toString());
            map.put("ywyid", UserSession.salesmanId.toString());
            map.put("ckid", UserSession.warehouseId.toString());
            map.put("gxsj", lastUpdate);
            map.put("khid", AppConfig.getDefaultCustomerId().toString());
            final List<Map<String, String>> paramList = new ArrayList<>();
            paramList.add(map);
            final String params = JsonUtil.toJson(paramList);
            try {
                Settings2 settings2 = fetchFileByName("downloadzckkc", DesUtils.encrypt(params, "YOUR_KEY"));
                if (settings2.code == 0) {
                    syncWarehouseStock(settings2.source.getTable(0));
                    UiHelper.showToast(message);
                    break mainStock;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            String key1 = DownloadType.PaodanZhucangKucunXiazai.code;
            download:
            {
                byte[] compressed;
                try {
                    compressed = UiHelper.getServerConfig().downloadData(key1, params);
                } catch (Exception e) {
                    message = "数据下载错误，自动库存下载失败！请手动进行下载。";
                    break download;
                }
                ResultSet resultSet;
                try {
                    byte[] bytes = JsonUtil.decompress(compressed);
                    String json = new String(bytes, "UTF-8");
                    Settings2 settings2 = JsonUtil.parseResult(json);
                    int code = settings2.code;
                    String desc = settings2.name;
                    resultSet = settings2.source;
                    if (code != 0) {
                        UiHelper.showToast(desc);
                        break mainStock;
                    }
                } catch (Exception e) {
                    message = "解压库存数据时出错。错误信息：" + e.getMessage();
                    break download;
                }
                syncWarehouseStock(resultSet.getTable(0));
            }
            UiHelper.showToast(message);
        }
        if (UserSession.salesHistoryEnabled || UserSession.returnHistoryEnabled) {
            Date today = DateUtils.now();
            key = customerId.toString() + "_xs_hhddhis";
            DateText dateText = SalesQueries.getSyncRecord(key);
            downloadReturnHistory(dateText.dateText, customerId);
            dateText.setDateText(today);
            SalesQueries.saveSyncRecord(dateText);
        }
        UUID rootId = SalesQueries.getRootCustomerId(customerId);
        if (!SalesQueries.hasUnsyncedRecords(rootId) && !SalesQueries.hasUnsyncedRecords(SalesQueries.getRootCustomerId(rootId))) {
            int i = 0;
            int j = 0;
            ResultSet result = downloadCustomerBalance(SalesQueries.getRootCustomerId(rootId));
            DbUtils.delete2("XS_PPKHYE", "KHID = ?", new String[]{rootId.toString()});
            DbUtils.delete2("XS_PPKHYE", "KHID = ?", new String[]{SalesQueries.getRootCustomerId(rootId).toString()});
            Table table = result.getTable(i);
            for (j = 0; j < table.getRowCount(); j++) {
                Row row = table.getRow(j);
                DbUtils.executeStatement("insert into XS_PPKHYE (ID,RQ,Gsid,KHID,PPID,PPMC,JRYE,SFZF,JRYSK,JRYISK) values (?,?,?,?,?,?,?,?,?,?)",
                        new String[]{row.getString(row.table.getFieldIndex("ID")), row.getString(row.table.getFieldIndex("RQ")),
                                row.getString(row.table.getFieldIndex("GSID")), row.getString(row.table.getFieldIndex("KHID")),
                                row.getString(row.table.getFieldIndex("PPID")), row.getString(row.table.getFieldIndex("PPMC")),
                                row.getString(row.table.getFieldIndex("JRYE")), row.getString(row.table.getFieldIndex("SFZF")),
                                row.getString(row.table.getFieldIndex("JRYSK")), row.getString(row.table.getFieldIndex("JRYISK"))}
                );
            }

            // 下载客户积分
            downloadCustomerPointsReport(rootId);

            // 下载客户应收款
            downloadCustomerReceivable(rootId);
            downloadPreReceipts(AppConfig.getHistoryStartDate(), SalesQueries.getRootCustomerId(rootId));
            UUID id = SalesQueries.getRootCustomerId(rootId);

            if (!SyncSettings.skipCustomerStock) {
                UUID custometLeixing = ConvertUtils.emptyUuid;

                result = DbUtils.queryHelper("select khlbid,clid,qyid,khbh,khmc,zjm,lxr,yzbm,xxdz,dh,cz,dzyj,bz,sfzf,spkh,Latitude,Longitude from XS_KHDA where id = ?",
                        new String[]{id.toString()});

                Table table2 = result.getTableCount() > 0 ? result.getTable(0) : null;

                if (table2 != null && table2.rows.size() > 0) {
                    Row row = table2.rows.get(0);
                    String customerName = row.getString(row.table.getFieldIndex("khmc"));
                    custometLeixing = row.getUuid(row.table.getFieldIndex("khlbid"));
                } else {
                    throw new RuntimeException("未查到指定的客户信息");
                }

                UiHelper.showProgress("正在下载客户订还货库存...");
                key = "download_xs_khdhrb";
                final Map<String, String> map = new HashMap<>();
                map.put("yhid", UserSession.userId.toString());
                map.put("khid", id.toString());
                final List<Map<String, String>> maps = new ArrayList<>();
                maps.add(map);
                final String postData = JsonUtil.toJson(maps);

                UiHelper.showProgress("正在下载客户订还货库存......");
                Settings2 response = requestDownload(key, postData);
                boolean success = response.code == 0;

                if (success) {
                    ResultSet resultSet = response.source;
                    DbUtils.executeWithArgs("delete from xs_khdhkc where khid = ? ", new String[]{id.toString()});
                    syncCustomerOrderReturn(resultSet.getTable(0), false);
                } else {
                    SocketClient client = UiHelper.getServerConfig();
                    if (!client.isConnected()) {
                        client.connect();
                    }
                    String key1 = DownloadType.DOWNLOAD_XS_KHDHRB.code;
                    byte[] compressed = client.downloadData(key1, postData);
                    UiHelper.showProgress(String.format("正在解压客户订还货库存数据(%1$s)......", compressed.length));
                    byte[] bytes = JsonUtil.decompress(compressed);
                    String json = new String(bytes, "UTF-8");
                    Settings2 settings2 = JsonUtil.parseResult(json);
                    int code1 = settings2.code;
                    String desc = settings2.name;
                    ResultSet resultSet = settings2.source;
                    if (code1 != 0) {
                        throw new Exception(desc);
                    }
                    DbUtils.executeWithArgs("delete from xs_khdhkc where khid = ? ", new String[]{id.toString()});
                    syncCustomerOrderReturn(resultSet.getTable(0), true);
                }
            }

            message = "客户历史单据同步成功！";
        } else {
            message = "更新客户余额失败！检测到该客户还有未上传的数据！请数据上传完成后在数据下载。";
        }
        UiHelper.showToast(message);
    }
}
