package app.sales.query;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.DateText;
import app.config.DownloadType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Table;
import app.main.MainActivity;
import app.net.tcp.SocketClient;
import app.result.Family;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.HttpUploader;
import app.util2.UiHelper;
import support.json.JsonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ArchiveDownloader {
    public MainActivity context = null;

    private static final String KEY_SalesmanTask = "xs_ywyrw";
    private static final String KEY_FixedAssetCategory = "zc_gdzclb";

    public final void downloadFixedAssetCategories() throws Exception {
        if (SyncManager.paused) return;

        DateText dt = SalesQueries.getSyncRecord(KEY_FixedAssetCategory);

        // Build request JSON: {ywyid, yhid, gxsj}
        Map<String, String> fields = ValueHelper.newLoggedMap("正在下载固定资产类别...");
        fields.put("ywyid", UserSession.salesmanGuid.toString());
        fields.put("yhid", UserSession.userId.toString());
        fields.put("gxsj", dt.dateText);
        List<Map<String, String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);
        UiHelper.showProgress("正在下载固定资产类别......");
        Family responseJson = requestWithTimeout("download_zc_gdzclb", DesUtils.encrypt(jsonRequest, "CHANGEME"));

        Table tb;
        if (responseJson.code == 0) {
            tb = responseJson.source.getTable(0);
        } else {
            // TCP socket
            SocketClient socketClient = UiHelper.getServerConfig();
            if(!socketClient.isConnected())
                socketClient.connect();

            byte[] responseBytes = socketClient.downloadData(DownloadType.Download_ZC_GDZCLB.code, jsonRequest);
            UiHelper.showProgress(String.format("正在解压固定资产类别数据(%1$s)......", responseBytes.length));
            Family json = JsonUtil.fromJson(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            if(json.code != 0)
                throw new Exception(json.name);
            tb = json.source.getTable(0);
        }

        syncFixedAssetCategories(tb);

        dt.setDateText(DateUtils.now());
        SalesQueries.saveSyncRecord(dt);
    }


    public final void downloadPrintModel() {
        // Build request JSON: {gxsj}
        Map<String,String> fields = new HashMap<>();
        fields.put("gxsj", AppConfig.getUpdateTime());
        List<Map<String,String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);

        try {
            Family responseJson = requestWithTimeout("download_print_model", DesUtils.encrypt(jsonRequest, "CHANGEME"));
            if (responseJson != null && responseJson.code == 0) {
                // Obtain printing model data
                Table tbPrintModel = responseJson.source.getTable(0);
                syncReceiptPrintTemplates(tbPrintModel);
                return;
            }
        } catch (Exception httpEx) {
            SalesQueries.writeLog("在先下载打印模板错误", httpEx.getMessage());
        }

        // Fallback: TCP socket
        byte[] responseBytes;
        try{
            UiHelper.showProgress("正在下载小票打印模板......");
            SocketClient socketClient = UiHelper.getServerConfig();
            if(!socketClient.isConnected())
                socketClient.connect();

            responseBytes = socketClient.downloadData(DownloadType.XiazaiPrintModel.code, jsonRequest);
            socketClient.disconnect();
        } catch (Exception e){
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("下载小票打印模板数据失败。错误信息：")),
                    new Object[0]);
            UiHelper.dismissProgress();
            return;
        }

        ResultSet rs;
        try{
            UiHelper.showProgress(String.format("正在解压小票打印模板数据(%1$s)......", responseBytes.length));
            Family json = JsonUtil.fromJson(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            if (json.code != 0) {
                UiHelper.showMessage(context, json.name, new Object[0]);
                UiHelper.dismissProgress();
                return;
            }
            rs = json.source;
        } catch (Exception e){
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压小票打印模板数据时出错。错误信息：")),
                    new Object[0]);
            UiHelper.dismissProgress();
            return;
        }

        // Sync printing model data
        syncReceiptPrintTemplates(rs.getTable(0));
    }


    public final void downloadStaffArchive() {
        final String lastSyncTime = AppConfig.getUpdateTime();

        // Try HTTP first
        try {
            HttpUploader v2Client = new HttpUploader(AppConfig.getBlankText());
            v2Client.textParams.put("c", "download_rs_ygda");
            v2Client.textParams.put("gxsj", lastSyncTime);

            UiHelper.showProgress("正在下载员工档案......");
            byte[] v2Response = v2Client.upload();
            Family v2Result = JsonUtil.fromJson(new String(v2Response));

            if (v2Result.code == 0) {
                ResultSet v2Rs = v2Result.source;
                if (v2Rs.getTableCount() > 0 && v2Rs.getTable(0).getRowCount() > 0) {
                    syncEmployeeArchive(v2Rs.getTable(0));
                }
                return;
            }
            // Non-zero code: fall through to TCP
        } catch (Exception v2Error) {
            // HTTP unavailable — fall through to TCP
        }

        // Fallback: TCP socket download
        Map<String, String> fields = new HashMap<>();
        fields.put("gxsj", lastSyncTime);
        List<Map<String, String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);
        byte[] responseBytes;

        try {
            UiHelper.showProgress("正在下载员工档案......");
            SocketClient socketClient = UiHelper.getServerConfig();
            if (!socketClient.isConnected())
                socketClient.connect();

            responseBytes = socketClient.downloadData(
                    DownloadType.DownloadYGDA.code, jsonRequest);
            socketClient.disconnect();
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("下载员工档案失败。错误信息：")),
                    new Object[0]);
            return;
        }

        try {
            UiHelper.showProgress(String.format("正在解压员工档案(%1$s)......", responseBytes.length));
            Family json = JsonUtil.fromJson(new String(
                    JsonUtil.decompress(responseBytes), "UTF-8"));

            if (json.code != 0) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(context, json.name, new Object[0]);
            }
            syncEmployeeArchive(json.source.getTable(0));
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压员工档案时出错。错误信息：")),
                    new Object[0]);
        }
    }

    /**
     * Download user config from server and save it to local device.
     */
    public void downloadUserConfig() {
        // Try HTTP first
        try {
            HttpUploader v2Client = new HttpUploader(AppConfig.getBlankText());
            v2Client.textParams.put("c", "downloadUserConfig");
            String yhid = UserSession.userId.toString();
            v2Client.textParams.put("yhid", yhid);

            UiHelper.showProgress("正在下载用户配置数据.....");
            byte[] v2Response = v2Client.upload();
            Family v2Result = JsonUtil.fromJson(new String(v2Response));

            if (v2Result.code == 0) {
                ResultSet v2Rs = v2Result.source;
                if (v2Rs.getTableCount() > 0 && v2Rs.getTable(0).getRowCount() > 0) {
                    saveUserConfig(v2Rs.getTable(0));
                }
                return;
            }
        } catch (Exception v2Error) {
            // HTTP unavailable — fall through to TCP
        }

        // Fallback: TCP socket download
        Map<String,String> fields = new HashMap<>();

        fields.put("yhid", UserSession.userId.toString());
        List<Map<String,String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);
        byte[] responseBytes;

        try{
            UiHelper.showProgress("正在下载用户配置数据.....");
            SocketClient socketClient = UiHelper.getServerConfig();
            if(!socketClient.isConnected())
                socketClient.connect();

            responseBytes = socketClient.downloadData(DownloadType.DownloadUserConfig.code, jsonRequest);
            socketClient.disconnect();
        } catch (Exception e){
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("下载用户配置信息数据失败。错误信息：")),
                    new Object[0]);
            return;
        }

        try{
            UiHelper.showProgress(String.format("正在解压用户配置信息数据(%1$s)......", responseBytes.length));
            Family json = JsonUtil.fromJson(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            if(json.code != 0) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(context, json.name, new Object[0]);
            }
            Table tbUserConfig = json.source.getTable(0);

            // Sync user configuration
            saveUserConfig(tbUserConfig);
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压用户配置数据时出错。错误信息：")),
                    new Object[0]);
        }
    }

    /**
     * Download salesman tasks from server (HTTP first, TCP as fallback) and save them to local device.
     */
    public void downloadYwyTask() {

        DateText dt = SalesQueries.getSyncRecord(KEY_SalesmanTask);

        String strNewTime = DateUtils.getNowDateTime();

        // Try HTTP first
        try{
            Callable<Table> callable = () -> {
                HttpUploader clt = new HttpUploader(AppConfig.getBlankText());
                clt.textParams.put("c", "DownloadYWYTask");
                // Post user id
                String ywyid = UserSession.salesmanGuid.toString();
                clt.textParams.put("ywyid", ywyid);
                // Post last update time
                String gxsj = dt.dateText;
                clt.textParams.put("gxsj", gxsj);

                UiHelper.showProgress("正在下载业务员任务数据......");
                byte[] reqbuf = clt.upload();   // send network request

                // Deserialize downloaded data
                Family json = JsonUtil.fromJson(new String(reqbuf));
                if (json.code != 0)
                    return null;

                // Store new update time
                dt.dateText = strNewTime;
                SalesQueries.saveSyncRecord(dt);

                return json.source.getTable(0);
            };

            Future<Table> future = CurrentApplication.singleThreadExecutor.submit(callable);
            Table tb = future.get(5, TimeUnit.SECONDS);  // Wait for download completion, max 5 seconds
            if(tb != null){
                if(tb.getRowCount() > 0)
                    syncSalesmanTask(tb);     // sync new task data
                return;    // HTTP succeeded
            }
        } catch(Exception ex) {
            // HTTP failed — fall through to TCP socket
        }

        // Fallback: TCP socket
        Map<String,String> fields = new HashMap<>();
        // Post user id
        fields.put("ywyid", UserSession.salesmanGuid.toString());

        // Adds the last update time and serializes the request list
        String jsonRequest = ValueHelper.putAndSerializeList(fields, "gxsj", dt.dateText, fields);
        byte[] responseBytes;
        try{
            UiHelper.showProgress("正在下载业务员任务数据......");
            SocketClient socketClient = UiHelper.getServerConfig();
            if(!socketClient.isConnected())
                socketClient.connect();

            responseBytes = socketClient.downloadData(DownloadType.DownloadYWYTask.code, jsonRequest);
            socketClient.disconnect();
        } catch (Exception e){
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("下载业务员任务数据失败。错误信息：")),
                    new Object[0]);
            return;
        }

        try{
            UiHelper.showProgress(String.format("正在解压业务员任务数据(%1$s)......", responseBytes.length));
            Family json = JsonUtil.fromJson(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            if(json.code != 0) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(context, json.name, new Object[0]);
            }

            syncSalesmanTask(json.source.getTable(0));

            dt.dateText = strNewTime;
            SalesQueries.saveSyncRecord(dt);
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压业务员任务时出错。错误信息：")),
                    new Object[0]);
        }
    }

    /**
     * Download salesman sales info records from server and save them to local device.
     * Throw exception if something errors.
     */
    public void downloadYwySalesInfo() throws Exception {
        Callable<Table> callable = new Callable<Table>(){
            @Override
            public Table call() {
                HttpUploader clt = new HttpUploader(AppConfig.getBlankText());
                clt.textParams.put("c", "Download_YWYSalesInfo");

                // Post user id: ywyid - guid
                String ywyid = GuidHelper.emptyGuid().toString();
                clt.textParams.put("ywyid", ywyid);

                UiHelper.showProgress("正在下载业务员销售信息数据......");
                byte[] reqbuf = clt.upload();   // send network request

                // Deserialize downloaded data
                Family json = JsonUtil.fromJson(new String(reqbuf));
                if(json.code != 0)
                    return null;
                else
                    return json.source.getTable(0);
            }
        };

        try{
            Future<Table> future = CurrentApplication.singleThreadExecutor.submit(callable);
            Table tb = future.get(5, TimeUnit.SECONDS);  // Wait for download completion, max 5 seconds
            if(tb != null){
                if(tb.getRowCount() > 0)
                    syncSalesmanSales(tb);     // sync new sales info
                return;    // HTTP succeeded
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            // HTTP failed — fall through to TCP socket
        }

        // Fallback: TCP socket
        Map<String, String> fields = new HashMap<>();
        fields.put("ywyid", GuidHelper.emptyGuid().toString());
        List<Map<String,String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);
        byte[] rspbytes;
        try{
            UiHelper.showProgress("正在下载业务员销售信息数据......");
            SocketClient socketClient = UiHelper.getServerConfig();
            if(!socketClient.isConnected())
                socketClient.connect();
            rspbytes = socketClient.downloadData(DownloadType.Download_YWYSalesInfo.code, jsonRequest);
            socketClient.disconnect();      // release server connection
        } catch (Exception ex){
            throw new Exception(ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("下载业务员销售信息失败。错误信息：")));
        }

        try{
            UiHelper.showProgress(String.format("正在解压业务员销售信息数据(%1$s)......", rspbytes.length));
            Family json = JsonUtil.fromJson(new String(JsonUtil.decompress(rspbytes), "UTF-8"));
            if(json.code != 0)
                throw new Exception("下载业务员销售信息失败。错误信息：" + json.name);
            syncSalesmanSales(json.source.getTable(0));
        } catch (Exception ex) {
            throw new Exception(ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("下载业务员销售信息失败。错误信息：")));
        }
    }

    /**
     * Download the salesman's monthly sales trend from server and save it to local device.
     */
    public void downloadYwySalesTendency() {
        String ywyid = UserSession.salesmanGuid.toString();
        if (ywyid.isEmpty())
            new Exception("ywyid is empty.");

        // Try HTTP first
        try {
            UiHelper.showProgress("正在下载业务员当月趋势数据......");
            Family v2Reply = requestWithTimeout(
                    "DownloadYWYSalesTendency",
                    DesUtils.encrypt(ywyid, "CHANGEME"));

            if (v2Reply.code == 0) {
                ResultSet v2Rs = v2Reply.source;
                if (v2Rs.getTableCount() > 0 && v2Rs.getTable(0).getRowCount() > 0) {
                    syncSalesmanMonthlyTrend(v2Rs.getTable(0));
                }
                return;
            }
            // Non-zero code: fall through to TCP
        } catch (Exception v2Error) {
            SalesQueries.writeLog("在线下载业务员档案失败！", v2Error.getMessage());
            // fall through to TCP
        }

        // Fallback: TCP socket download
        Map<String,String> fields = new HashMap<>();
        fields.put("ywyid", ywyid);
        List<Map<String,String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);
        byte[] responseBytes;

        try{
            UiHelper.showProgress("正在下载业务员当月趋势数据......");
            SocketClient socketClient = UiHelper.getServerConfig();
            if(!socketClient.isConnected())
                socketClient.connect();

            responseBytes = socketClient.downloadData(DownloadType.DownloadYWYSalesTendency.code, jsonRequest);
            socketClient.disconnect();
        } catch (Exception e){
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("下载业务员当月趋势数据失败。错误信息：")),
                    new Object[0]);
            return;
        }

        try{
            UiHelper.showProgress(String.format("正在解压业务员当月趋势数据(%1$s)......", responseBytes.length));
            Family json = JsonUtil.fromJson(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            if(json.code != 0) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(context, json.name, new Object[0]);
            } else
                syncSalesmanMonthlyTrend(json.source.getTable(0));
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context,
                    ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压业务员当月趋势数据时出错。错误信息：")),
                    new Object[0]);
        }
    }

}
