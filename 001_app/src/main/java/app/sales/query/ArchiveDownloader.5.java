package app.sales.query;

import app.config.DateText;
import app.config.DownloadType;
import app.config.UserSession;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Table;
import app.json.JsonUtil;
import app.main.MainActivity;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import com.ixrilor.fenxiao.application.CurrentApplication;
import comm.listener.ScanListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.util.EncodingUtils;

// Downloads company, salesman, vehicle, customer balance, finance, product, warehouse and promotion
// archives from the server and hands each table to its sync method; also holds the download progress listener.
public class ArchiveDownloader {

    public MainActivity context = null;

    /**
     * 文件下载进度监视
     */
    public class ProgressListener implements ScanListener {
        @Override
        public void onProgress(long total, long workload) {
            if (total > 0) {
                UiHelper.showProgress(String.format("正在进行数据下载 %1$s%% (%2$sK/%3$sK)", 100 * workload / total, workload / 1024, total / 1024));
            }
        }
    }

    /**
     * 下载公司档案
     */
    public void downloadCompanyArchive() throws InterruptedException, ExecutionException, TimeoutException {
        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载公司档案...");
        m.put("ywyid", UserSession.salesmanGuid.toString());
        m.put("yhid", UserSession.userId.toString());
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.add(m);

        final String json = JsonUtil.toJson(list);
        Settings2 settings = null;
        UiHelper.showProgress("正在下载公司档案......");
        try {
            String packetData = DesUtils.encrypt(json, "CHANGE_ME");
            settings = requestWithTimeout("download_xs_gsda", packetData);
            if (settings.code == 0) {
                syncCompanyArchive(settings.source.getTable(0));
                return;
            }
        } catch (Exception e) {
            // fall back to the socket download below
        }

        Callable<Object> callResult = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                SocketClient client = UiHelper.getServerConfig();
                if (!client.isConnected()) {
                    client.connect();
                }
                byte[] data = client.downloadData(DownloadType.Download_GSDA.code, json);

                UiHelper.showProgress(String.format(ValueHelper.appendAndBuild(ValueHelper.newBuilder("正在解压"), "公司档案", "数据(%1$s)......"), data.length));

                String str = new String(JsonUtil.decompress(data), "UTF-8");
                Settings2 s = JsonUtil.parseResult(str);
                int c = s.code;
                String e = s.name;
                ResultSet r = s.source;
                if (c != 0) {
                    throw new Exception(e);
                }

                Table t = r.getTable(0);
                syncCompanyArchive(t);

                return null;
            }
        };

        CurrentApplication.singleThreadExecutor.submit(callResult).get(4, TimeUnit.SECONDS);
    }

    /**
     * 下载业务员档案
     */
    public void downloadSalesmanArchive() throws InterruptedException, ExecutionException, TimeoutException {
        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载业务员档案...");
        m.put("ywyid", UserSession.salesmanGuid.toString());
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.add(m);

        final String json = JsonUtil.toJson(list);
        Settings2 settings = null;
        UiHelper.showProgress("正在下载业务员档案......");
        try {
            String packetData = DesUtils.encrypt(json, "CHANGE_ME");
            settings = requestWithTimeout("download_xs_ywyda", packetData);
            if (settings.code == 0) {
                syncSalesmanArchive(settings.source.getTable(0));
                return;
            }
        } catch (Exception e) {
            // fall back to the socket download below
        }

        Callable<Object> callResult = () -> {
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }
            byte[] data = client.downloadData(DownloadType.Download_YWYDA.code, json);

            UiHelper.showProgress(String.format(ValueHelper.concatThree("正在解压", "业务员档案", "数据(%1$s)......"), data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            Table t = r.getTable(0);
            syncSalesmanArchive(t);

            return null;
        };

        CurrentApplication.singleThreadExecutor.submit(callResult).get(4, TimeUnit.SECONDS);
    }

    /**
     * 下载附件信息
     */
    public boolean downloadAttachmentInfo() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载附件信息...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("Attachment");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "DOWNLOAD_ATTACHMENT";

        UiHelper.showProgress("正在下载附件信息......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_ATTACHMENT.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压附件信息数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncAttachments(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载车辆信息
     */
    public boolean downloadVehicleInfo() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("yhid", UserSession.userId.toString());
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.add(m);

        final String json = JsonUtil.toJson(list);
        Settings2 settings = null;
        try {
            try {
                UiHelper.showProgress("正在下载车辆信息......");
                String packetData = DesUtils.encrypt(json, "CHANGE_ME");
                settings = requestWithTimeout("download_xs_clda", packetData);
                if (settings.code == 0) {
                    syncVehicleRecords(settings.source.getTable(0));
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }
            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_CLDA.code, json);
            client.disconnect();
            String str = EncodingUtils.getString(JsonUtil.decompress(data), "UTF-8");

            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            Table Table = r.getTable(0);
            syncVehicleRecords(Table);

        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }

        return true;
    }

    /**
     * 同步客户余额
     */
    public boolean syncCustomerBalance() throws Exception {
        if (AppConfig.disabled) return false;

        Table table = downloadCustomerBalance(GuidHelper.emptyGuid()).getTable(0);
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户余额", table.getRowCount()));
        String[] fieldNames = new String[]{"ID", "RQ", "Gsid", "KHID", "PPID", "PPMC", "JRYE", "SFZF", "JRYSK", "JRYISK"};
        ArrayList<Field2> fields = new ArrayList<Field2>();
        // the helper adds a field for the name at index i and returns the next index
        for (int i = 0; i < 10; i = ValueHelper.addFieldAndNext(fieldNames[i], fields, i, 1)) {
        }

        insertRows(table, "XS_PPKHYE", "品牌客户余额", fields);
        return true;
    }

    /**
     * 下载财务科目表
     */
    public boolean downloadFinanceAccounts() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载财务科目表...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("CW_KM");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "Download_CW_KM";

        UiHelper.showProgress("正在下载财务科目表......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_CW_KM.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压财务科目表数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncFinanceAccounts(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载编码区域
     */
    public boolean downloadCodeArea() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载编码区域...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("XS_BMQY");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "DOWNLOAD_XS_BMQY";

        UiHelper.showProgress("正在下载编码区域......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_BMQY.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压编码区域数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncRegionCodes(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载仓库档案
     */
    public boolean downloadWarehouseArchive() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载仓库档案...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("XS_CK");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "Download_XS_CK";

        UiHelper.showProgress("正在下载仓库档案......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_CK.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压仓库档案数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncWarehouseArchive(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载产品编码区域
     */
    public boolean downloadProductCodeArea() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载产品编码区域数据...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("XS_CPBMQYDY");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "DOWNLOAD_XS_CPBMQYDY";

        UiHelper.showProgress("正在下载产品编码区域数据......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_CPBMQYDY.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压产品编码区域数据数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncProductRegionData(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载产品档案
     */
    public boolean downloadProductArchive() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载产品档案...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("XS_CPDA");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "DOWNLOAD_XS_CPDA";

        UiHelper.showProgress("正在下载产品档案......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_CPDA.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压产品档案数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncProductArchive(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载产品类别
     */
    public boolean downloadProductCategory() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载产品类别...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("XS_CPLB");

        m.put("gxsj", dateText.dateText);
        m.put("ywyid", ywyid);
        List<HashMap<String, Object>> parameters = new ArrayList<HashMap<String, Object>>();
        parameters.add(m);

        final String json = JsonUtil.toJson(parameters);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "Download_XS_CPLB";

        UiHelper.showProgress("正在下载产品类别......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_CPLB.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压产品类别数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncProductCategories(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }

    /**
     * 下载促销从表
     */
    public boolean downloadPromotionTable() throws Exception {
        if (AppConfig.disabled) return false;

        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载促销从表...");
        String ywyid = UserSession.salesmanGuid.toString();
        DateText dateText = StateStore.getDateText("XS_CXCB");

        m.put("ywyid", ywyid);
        final String json = ValueHelper.putAndSerializeList(m, "gxsj", dateText.dateText, m);
        Date now = DateUtils.now();

        Table table = null;
        String downloadType = "Download_XS_CXCB";

        UiHelper.showProgress("正在下载促销从表......");
        Settings2 settings = requestDownload(downloadType, json);
        if (settings.code == 0) {
            table = settings.source.getTable(0);
        } else {
            //query from server
            SocketClient client = UiHelper.getServerConfig();
            if (!client.isConnected()) {
                client.connect();
            }

            byte[] data = client.downloadData(DownloadType.DOWNLOAD_XS_CXCB.code, json);
            client.disconnect();

            UiHelper.showProgress(String.format("正在解压促销从表数据(%1$s)......", data.length));

            String str = new String(JsonUtil.decompress(data), "UTF-8");
            Settings2 s = JsonUtil.parseResult(str);
            int c = s.code;
            String e = s.name;
            ResultSet r = s.source;
            String a = s.remark;
            String n = s.token;
            boolean d = s.enabled;
            if (c != 0) {
                throw new Exception(e);
            }

            table = r.getTable(0);
        }

        syncPromotionItems(table);

        //save date
        dateText.setDateText(now);
        StateStore.saveDateText(dateText);
        return true;
    }
}
