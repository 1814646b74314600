package app.sales.query;

import app.config.DateText;
import app.config.DownloadType;
import app.config.UserSession;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;
import app.data.ResultSet;
import d.t.JsonUtil;
import android.database.sqlite.SQLiteStatement;
import app.config.SyncSettings;
import app.data.Field2;
import app.data.Row;
import app.db.DatabaseHolder;
import app.util2.DbUtils;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.http.util.EncodingUtils;
import com.ixrilor.fenxiao.application.CurrentApplication;
import app.config.AppConfig;

import app.util2.HttpUploader;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import comm.listener.ScanListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import android.database.sqlite.SQLiteDatabase;
import java.math.BigDecimal;
import app.config.SummaryStats;
import app.util2.ConvertUtils;
import app.util2.DeviceUtils;
import java.net.URLEncoder;
import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import app.util2.FileUtils;
import java.net.MalformedURLException;
import android.content.Intent;
import app.util2.AppUtils;
import comm.packet.Packet;
// Downloads sales archive data from the server and stores each result table.
public class ArchiveDownloader {
    /**
     * Activity handed to UiHelper.showMessage, showLoading and showConfirmDialog and used by
     * syncData for context.sendBroadcast. The no-argument constructor leaves it null, and syncData
     * dereferences it directly when it sends the broadcast, so only an instance built with the
     * MainActivity constructor can run syncData through to the end.
     */
    public MainActivity context = null;

    /**
     * Downloads measure-unit rows changed since the time stored under XS_jldw and returns true
     * once they are written to XS_JLDW and the new time is saved; returns false without any
     * request while SyncManager.paused is set. syncMeasureUnits writes by ID and keeps
     * SFZF-flagged rows, so flagged units stay in the local table with their flag.
     */
    public boolean downloadMeasureUnits() throws Exception {

        // Checking the pause flag before anything else means a paused run sends nothing and leaves
        // the stored time untouched, so the next run asks for the same range again.
        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载计量单位...");
        HashMap<String, String> filter = new HashMap<>();
        String key = UserSession.salesmanGuid.toString();
        // The loaded record supplies the gxsj filter and is the same object updated and saved at
        // the end of the method, so the key used here is also the key the new time is saved under.
        DateText m3 = StateStore.load("XS_jldw");
        filter.put("gxsj", m3.dateText);
        filter.put("ywyid", key);

        // The server side takes a list of parameter maps, so the single filter map is wrapped in a
        // one-element list before ValueHelper.serializeData turns it into the request text.
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            // The new sync time is taken before the request is sent, so the gxsj sent next time is
            // no later than the moment this download began, whatever time the server spent
            // answering.
            Date m2 = DateUtils.now();
            Table packSizeTable;
            Settings2 w;
            UiHelper.showProgress("正在下载计量单位......");
            // requestDownload never throws: a transport failure comes back as code -1 with the
            // exception message in name. Any non-zero code, whether from the server or from a
            // failed connection, therefore takes the socket branch below.
            w = requestDownload("Download_XS_JLDW", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                // UiHelper.getServerConfig supplies the socket client. It is connected only when
                // not already connected, and it is disconnected as soon as the reply bytes are in
                // hand, before decompression and parsing start.
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                // The socket request names the data set by its DownloadType code and sends the
                // same serialized filter text that went to the online request.
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_JLDW.code, param);
                ss.disconnect();

                // The %1$s slot receives the length of the still-compressed reply, so the progress
                // text shows the raw byte count received from the socket.
                UiHelper.showProgress(String.format("正在解压计量单位数据(%1$s)......", filterBytes.length));
                // The socket reply is compressed; it is decompressed first and only then decoded
                // as UTF-8, which is the order the bytes must be treated in for
                // ValueHelper.parseResult to see text.
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    // A non-zero code in the socket reply ends the download with the server's
                    // message as the exception text; nothing is synced and the stored time keeps
                    // its old value.
                    throw new Exception(w.name);
                }
            }
            // Syncing happens before the time is saved. If syncMeasureUnits throws, the record
            // keeps its earlier time and the next call requests the same range again instead of
            // skipping it.
            syncMeasureUnits(packSizeTable);
            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Competitor product download under record XS_JPCPDA with online command DOWNLOAD_XS_JPCPDA.
     * syncCompetitorProducts writes XS_JPCPDA by ID through insertRowsFiltered with false, so
     * SFZF-flagged rows are still stored locally.
     */
    public boolean downloadCompetitorArchive() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载竞品产品档案...");
        HashMap<String, String> filter = new HashMap<>();

        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_JPCPDA");

        filter.put("ywyid", key);
        filter.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Date m2 = DateUtils.now();
            Table packSizeTable;
            Settings2 w;
            UiHelper.showProgress("正在下载竞品产品档案......");
            w = requestDownload("DOWNLOAD_XS_JPCPDA", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_JPCPDA.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压竞品产品档案数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }
            syncCompetitorProducts(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Competitor category download under record XS_JPCPLB. Rows go to XS_JPCPLB by ID, and because
     * syncCompetitorCategories passes false for the filter, flagged categories are kept rather
     * than removed.
     */
    public boolean downloadCompetitorCategories() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载竞品产品类别...");
        HashMap<String, String> filter = new HashMap<>();
        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_JPCPLB");

        filter.put("ywyid", key);
        filter.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            Date m2 = DateUtils.now();
            UiHelper.showProgress("正在下载竞品产品类别......");
            Settings2 w = requestDownload("DOWNLOAD_XS_JPCPLB", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_JPCPLB.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压竞品产品类别数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }

            syncCompetitorCategories(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Inventory download under record XS_KC. The filter adds gsid and ckid to the usual ywyid and
     * gxsj. syncProductStock writes through the static keyed insertRows, which replaces each
     * incoming ID and has no SFZF check at all.
     */
    public boolean downloadInventory() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载产品库存...");
        HashMap<String, String> filter = new HashMap<>();

        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_KC");

        filter.put("ywyid", key);
        // gsid comes from currentAccountId and ckid from companyId; calling toString on either
        // field throws a NullPointerException if it is null, so the session must be loaded before
        // this download runs.
        filter.put("gsid", UserSession.currentAccountId.toString());
        filter.put("ckid", UserSession.companyId.toString());
        filter.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            Date m2 = DateUtils.now();
            UiHelper.showProgress("正在下载产品库存......");
            Settings2 w = requestDownload("DOWNLOAD_XS_KCRB", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KCRB.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压产品库存数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }
            syncProductStock(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Customer archive download under record XS_KHDA. The filter carries ywyid, gxsj and ckid from
     * companyId, and syncCustomers writes XS_KHDA by ID, keeping flagged customers and adding
     * isPrintTmBarcode only when the reply has that column.
     */
    public boolean downloadCustomerArchive() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载客户档案...");
        HashMap<String, String> filter = new HashMap<>();

        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_KHDA");

        filter.put("ywyid", key);
        filter.put("gxsj", m3.dateText);
        filter.put("ckid", UserSession.companyId.toString());
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            Date m2 = DateUtils.now();
            UiHelper.showProgress("正在下载客户档案......");
            Settings2 w = requestDownload("DOWNLOAD_XS_KHDA", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KHDA.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压客户档案数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }
            syncCustomers(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Downloads the salesman's newly added customers into XS_KHDATemp. No sync time is stored or
     * sent: each call sends only ywyid, as a single JSON object rather than a list, and returns
     * true once the rows are written.
     */
    public boolean downloadNewCustomerArchive() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载新添加客户档案...");

        String salesman = UserSession.salesmanGuid.toString();

        String param;

        JSONObject data = new JSONObject();
        data.put("ywyid", salesman);

        param = data.toString();

        Table packSizeTable;
        UiHelper.showProgress("正在下载新添加客户档案......");

        // The online copy of the parameter is encrypted with DesUtils.KEY, while the socket
        // request below receives the plain JSON. Only a null result or a non-zero code switches to
        // the socket; an exception thrown by requestWithTimeout leaves this method.
        Settings2 w = requestWithTimeout("download_xs_khdatemp", DesUtils.encrypt(param, DesUtils.KEY));
        if (w != null && w.code == 0) {
            packSizeTable = w.source.getTable(0);
        } else {
            SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
            if (!ss.isConnected()) {//未成功登录，重新登录一次
                ss.connect();
            }
            byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KHDA_TEMP.code, param);
            ss.disconnect();

            UiHelper.showProgress(String.format("正在解压新添加客户档案数据(%1$s)......", filterBytes.length));
            String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
            w = ValueHelper.parseResult(str);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                throw new Exception(w.name);
            }
        }

        // syncNewCustomers passes true as filterZf, so a customer flagged SFZF in the reply
        // deletes its stored copy in XS_KHDATemp and is not written back.
        syncNewCustomers(packSizeTable);
        return true;
    }

    /**
     * Downloads the daily report for the current user into XS_KHDHKC. No sync time is kept and
     * khid is GuidHelper.emptyGuid(). The report fully replaces XS_KHDHKC, because
     * syncCustomerDailyReport uses the four-argument insertRows, which deletes every row first.
     */
    public boolean downloadCustomerReturnReport() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载客户订还货日报...");
        HashMap<String, String> filter = new HashMap<>();

        UserSession.salesmanGuid.toString();

        filter.put("khid", GuidHelper.emptyGuid().toString());
        // yhid carries the logged-in user id. There is no gxsj in this filter, so the request is
        // not limited by any time this client stored.
        filter.put("yhid", UserSession.userId.toString());
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            UiHelper.showProgress("正在下载客户订还货日报......");
            Settings2 w = requestDownload("Download_XS_KHDHRB", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KHDHRB.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压客户订还货日报数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }
            // Whatever the reply holds becomes the whole content of XS_KHDHKC; an empty table here
            // leaves XS_KHDHKC empty after the commit.
            syncCustomerDailyReport(packSizeTable);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Customer category download under record XS_KHLB. Rows are written to XS_KHLB by ID, and
     * SFZF-flagged categories are kept.
     */
    public boolean downloadCustomerCategories() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载客户类别...");
        HashMap<String, String> filter = new HashMap<>();
        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_KHLB");

        filter.put("ywyid", key);
        filter.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            UiHelper.showProgress("正在下载客户类别......");
            Date m2 = DateUtils.now();
            Settings2 w = requestDownload("Download_XS_KHLB", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KHLB.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压客户类别数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }

            syncCustomerCategories(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Customer type download under record XS_KHLX. Rows go to XS_KHLX by ID, keeping flagged
     * types; the GXSJ column is stored as sent by the server.
     */
    public boolean downloadCustomerTypes() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载客户类型...");
        HashMap<String, String> filter = new HashMap<>();
        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_KHLX");

        filter.put("ywyid", key);
        filter.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            Date m2 = DateUtils.now();
            UiHelper.showProgress("正在下载客户类型......");
            Settings2 w = requestDownload("DOWNLOAD_XS_KHLX", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KHLX.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压客户类型数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }

            syncCustomerTypes(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reminder download under record XS_TXXX. The filter is serialized with JsonUtil.toJson
     * instead of ValueHelper.serializeData, and syncReminder writes XS_TXXX through the keyed
     * insertRows, replacing rows by ID regardless of SFZF.
     */
    public boolean downloadReminders() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载提醒信息...");
        HashMap<String, String> m = new HashMap<>();

        DateText m3 = StateStore.load("XS_TXXX");

        m.put("ywyid", UserSession.salesmanGuid.toString());
        m.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(m);
        String param = JsonUtil.toJson(list);
        try {
            Date m2 = DateUtils.now();
            Table packSizeTable;
            UiHelper.showProgress("正在下载提醒信息......");
            Settings2 w = requestDownload("Download_XS_KHTX", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_KHTX.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压提醒信息数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }

            syncReminder(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Enumeration parameter download: the record key is XT_MJCS while the online command is
     * Download_XS_MJCS. Rows land in XT_MJCS by ID with flagged rows kept.
     */
    public boolean downloadEnumParameters() throws Exception {

        if (SyncManager.paused) return false;

        UiHelper.showProgress("正在下载枚举参数...");
        HashMap<String, String> m = new HashMap<>();
        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XT_MJCS");

        m.put("ywyid", key);
        m.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(m);
        String param = ValueHelper.serializeData(args);
        try {
            Table packSizeTable;
            Date m2 = DateUtils.now();
            UiHelper.showProgress("正在下载枚举参数......");
            Settings2 w = requestDownload("Download_XS_MJCS", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_MJCS.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压枚举参数数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }
            syncEnumParams(packSizeTable);

            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

	/**
	 * Brand archive download under record XS_PP, in a second style: locals declared at the top,
	 * the parameter map from ValueHelper.newLoggedMap, and the record read and saved through
	 * StateStore.getSyncRecord and saveSyncRecord. The socket path uses downloadData,
	 * JsonUtil.unzip and JsonUtil.parseSettings instead of request, decompress and parseResult.
	 */
	public boolean downloadBrandArchive() throws Exception {
		if (SyncManager.paused) {
			return false;
		} else {

			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载品牌档案...");
			// In this group of methods ywyid is filled from UserSession.userId, not from
			// UserSession.salesmanGuid as in the methods above.
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_PP");
			params.put("ywyid", syncToUser);
			// syncAt holds the serialized request text returned by putAndSerializeList, not a
			// time; the same text is sent to the online request and to the socket.
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			// Captured before the request and saved only after syncBrands returns, so a failed
			// sync keeps the previous time.
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载品牌档案......");
			Settings2 result = requestDownload("Download_XS_PP", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_PP.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压品牌档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			// syncBrands writes XS_PP keyed on its lower-case id column and keeps SFZF-flagged
			// brands.
			syncBrands(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}



	/**
	 * Region archive download under record XS_QY. syncRegions uses the static keyed insertRows, so
	 * each incoming ID overwrites its stored row and regions missing from the reply remain.
	 */
	public boolean downloadRegionArchive() throws Exception {
		if (SyncManager.paused) {
			return false;
		} else {

			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载区域档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_QY");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载区域档案......");
			Settings2 result = requestDownload("Download_xs_qy", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_QY.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压区域档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncRegions(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 * Region price download. The record key is the mixed-case XS_qyjg, and load and save use the
	 * same literal; rows go to XS_QYJG by Id with flagged prices kept.
	 */
	public boolean downloadRegionPrice() throws Exception {
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载区域价...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_qyjg");
			params.put("ywyid", UserSession.userId.toString());
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载区域价......");
			Settings2 result = requestDownload("Download_XS_QYJG", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_QYJG.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压区域价数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncRegionPrice(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	// 区域客户划分。
	public boolean downloadRegionCustomerDivision() throws Exception {
		// Region customer division download under record XS_qykhhf. The online command
		// Download_xs_qykhhf and the socket type DOWNLOAD_XS_QYKHHF request the same rows, which
		// are written to XS_qykhhf by Id.
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载区域客户划分...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_qykhhf");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);

			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载区域客户划分......");
			Settings2 result = requestDownload("Download_xs_qykhhf", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_QYKHHF.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压区域客户划分数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncRegionCustomerDivision(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 *品牌产品对应 
	 */
	public final boolean downloadBrandProductMapping() throws Exception {
		// Brand-to-product mapping download under record XS_PPCPDY. Unlike its neighbours it
		// builds the request list itself so it can add gsid from companyId; rows are written to
		// XS_PPCPDY by Id with flagged rows kept.
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载品牌产品对应...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_PPCPDY");
			params.put("ywyid", syncToUser);
			params.put("gxsj", db.dateText);
			params.put("gsid", UserSession.companyId.toString());//公司ID
			ArrayList paramList = new ArrayList();
			paramList.add(params);
			syncAt = JsonUtil.toJson(paramList);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载品牌产品对应......");
			Settings2 result = requestDownload("DOWNLOAD_XS_SYBPPDY", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_SYBPPDY.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压品牌产品对应数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncBrandProductMap(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 *事业部品牌对应
	 */
	public final boolean downloadBusinessBrandMapping() throws Exception {
		// Business-unit brand mapping download under record XS_SYBPPDY. The same kind of request
		// as above is encrypted and sent through requestWithTimeout, while the socket path still
		// sends the plain syncAt. Rows go to XS_SYBPPDY by Id.
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载事业部品牌对应...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_SYBPPDY");
			params.put("ywyid", syncToUser);
			params.put("gxsj", db.dateText);
			params.put("gsid", UserSession.companyId.toString());//公司ID
			ArrayList paramList = new ArrayList();
			paramList.add(params);
			syncAt = JsonUtil.toJson(paramList);
			// json holds the encrypted request text and is used only by the online call; syncAt
			// stays plain for the socket.
			String json = DesUtils.encrypt(syncAt, DesUtils.KEY);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载事业部品牌对应......");
			Settings2 result = requestWithTimeout("download_xs_sybppdy_syb", json);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_SYBPPDY_SYB.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压事业部品牌对应数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String jsonStr = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(jsonStr);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncBrandCorrespondence(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

	/**
	 * 特价
	 */
	public boolean downloadSpecialPrice() throws Exception {
		// Special price download under record XS_TJ; rows are written to XS_TJ by Id, keeping
		// SFZF-flagged prices.
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载特价...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_TJ");
			params.put("ywyid", UserSession.userId.toString());
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载特价......");
			Settings2 result = requestDownload("Download_XS_TJ", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_TJ.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压特价数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncSpecialPrice(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 * 特价分配
	 */
	public boolean downloadSpecialPriceAllocation() throws Exception {
		// Special price allocation download under record XS_TJFP; rows are written to XS_TJFP by
		// ID, keeping flagged allocations.
		if (SyncManager.paused) {
			return false;
		} else {

			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载特价分配...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_TJFP");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载特价分配......");
			Settings2 result = requestDownload("DOWNLOAD_XS_TJFP", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_TJFP.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压特价分配数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncSpecialPriceAllocation(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}

	}

	/**
	 * File type download under record XS_WJLX; rows are written to XS_WJLX by ID with flagged
	 * types kept.
	 */
	public boolean downloadFileTypes() throws Exception {
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载文件类型...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_WJLX");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载文件类型......");
			Settings2 result = requestDownload("DOWNLOAD_XS_WJLX", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_WJLX.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压文件类型数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncFileType(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

	/**
	 * 下载业务员管辖的线路档案.
	 * @return 下载了网络数据返回true,如果是离线服务则直接返回false
	 */
	public boolean downloadLineArchive() throws Exception {
		// Route archive download under record XS_XLDA. syncLineArchive writes XS_XLDA by ID
		// through insertRowsFiltered with false, so flagged routes are kept.
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载线路档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_XLDA");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载线路档案......");
			Settings2 result = requestDownload("Download_XS_XLDA", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_XLDA.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压线路档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncLineArchive(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

	/**
	 * 线路对应档案.
	 * @return 下载了网络数据返回true,如果是离线服务则直接返回false
	 */
	public boolean downloadLineMapping() throws Exception {
		// Route mapping download under record XS_XLDY. syncRouteMappings removes the old copy of
		// each incoming ID and inserts only rows whose SFZF is false, taking its column list from
		// the reply rather than from a fixed list.
		if (SyncManager.paused) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载线路对应档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_XLDY");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载线路对应档案......");
			Settings2 result = requestDownload("Download_XS_XLKHDY", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_XLKHDY.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压线路对应档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncRouteMappings(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

  // region 归档下载
  /**
   * 下载用户仓库权限
   */
  public boolean downloadWarehouseAuth() throws Exception {
    // User warehouse permission download under record XS_YHCKDY. It reads and saves its time
    // through SalesQueries rather than StateStore, sends both ywyid and yhid, and ends the socket
    // with close instead of disconnect. Rows replace stored ones by id.
    if (SyncManager.paused) {
      return false;
    }

    Map<String, Object> map = ValueHelper.newLoggedMap("正在下载用户仓库权限...");
    String salesmanId = UserSession.salesmanGuid.toString();
    DateText dt = SalesQueries.getSyncRecord("XS_YHCKDY");
    map.put("ywyid", salesmanId);
    map.put("yhid", UserSession.userId.toString());

    String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);

    Table dt1 = null;

    Date downloadTime = DateUtils.now();
    UiHelper.showProgress("正在下载用户仓库权限......");
    Settings2 rt = requestDownload("DOWNLOAD_XS_YHCKDY", params);
    if (rt.code != 0) {
      SocketClient client = UiHelper.getServerConfig();
      if (!client.isConnected()) {
        client.connect();
      }
      byte[] buf;
      buf = client.request(DownloadType.DOWNLOAD_XS_YHCKDY.code, params);
      client.close();
      UiHelper.showProgress(String.format("正在解压用户仓库权限数据(%1$s)......", buf.length));
      rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
      String msg = rt.name;
      if (rt.code != 0) {
        throw new Exception(msg);
      }
      dt1 = rt.source.getTable(0);
    } else {
      dt1 = rt.source.getTable(0);
    }
    this.syncUserWarehousePermission(dt1);

    dt.setDateText(downloadTime);
    SalesQueries.saveSyncRecord(dt);

    return true;
  }

  /**
   * 下载业务员考勤从表
   */
  public boolean downloadSalesmanAttendance() throws Exception {
    // Salesman attendance detail download under record xs_ywykqcb. There is no pause check, so
    // this runs even while SyncManager.paused is set.
    DateText dt = SalesQueries.getSyncRecord("xs_ywykqcb");
    Map<String, Object> map = new HashMap<>();
    map.put("ywyid", UserSession.salesmanGuid.toString());
    String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);

    // requestDownload does not throw, so this try catches failures from syncSalesmanAttendance and
    // the record save; any of them leads to a second attempt over the socket.
    try {
      UiHelper.showProgress("正在下载业务员考勤从表......");
      Date downloadTime = DateUtils.now();
      Settings2 rt = requestDownload("DownloadXSYWYKQCB", params);
      if (rt.code == 0) {
        syncSalesmanAttendance(rt.source.getTable(0));
        dt.setDateText(downloadTime);
        SalesQueries.saveSyncRecord(dt);
        return true;
      }
    } catch (Exception e) {
    }

    SocketClient client = UiHelper.getServerConfig();
    if (!client.isConnected()) {
      client.connect();
    }
    byte[] buf = client.request(DownloadType.DOWNLOAD_XS_YWYKQCB.code, params);
    client.close();

    Settings2 rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
    if (rt.code != 0) {
      throw new Exception(rt.name);
    }
    syncSalesmanAttendance(rt.source.getTable(0));

    return true;
  }

  /**
   * 下载业务员线路对应
   */
  public boolean downloadSalesmanRoutes() throws Exception {
    // Salesman route mapping download under record XS_YWYXLDY. The online request is encrypted and
    // bounded by requestWithTimeout's ten-second wait; a timeout or any failure falls through the
    // empty catch to the socket path.
    DateText dt = SalesQueries.getSyncRecord("XS_YWYXLDY");
    Map<String, Object> map = new HashMap<>();
    map.put("ywyid", UserSession.salesmanGuid.toString());
    String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);
    Table dt1 = null;

    // Taken once, before either attempt, so the online and socket paths both store the same start
    // time.
    Date downloadTime = DateUtils.now();
    try {
      UiHelper.showProgress("正在下载业务员线路对应......");
      Settings2 rt = requestWithTimeout("DownloadXSYWYXLDY", DesUtils.encrypt(params, DesUtils.KEY));
      if (rt.code == 0) {
        syncSalesmanLineMapping(rt.source.getTable(0));

        dt.setDateText(downloadTime);
        SalesQueries.saveSyncRecord(dt);
        return true;
      }
    } catch (Exception e) {
    }

    SocketClient client = UiHelper.getServerConfig();
    if (!client.isConnected()) {
      client.connect();
    }
    byte[] buf = client.request(DownloadType.DOWNLOAD_XS_YWYXLDY.code, params);
    client.close();

    Settings2 rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
    String msg = rt.name;
    if (rt.code != 0) {
      throw new Exception(msg);
    }
    dt1 = rt.source.getTable(0);
    syncSalesmanLineMapping(dt1);

    dt.setDateText(downloadTime);
    SalesQueries.saveSyncRecord(dt);

    return true;
  }

  /**
   * 下载变价类型
   */
  public boolean downloadPriceTypes() throws Exception {
    // Price change type download under record XT_BJLX, structured like downloadWarehouseAuth.
    // syncPriceChangeType writes XT_BJLX by ID and keeps flagged types.
    if (SyncManager.paused) {
      return false;
    }

    Map<String, Object> map = ValueHelper.newLoggedMap("正在下载变价类型...");
    String salesmanId = UserSession.salesmanGuid.toString();
    DateText dt = SalesQueries.getSyncRecord("XT_BJLX");
    map.put("ywyid", salesmanId);

    String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);

    Table dt1 = null;

    Date downloadTime = DateUtils.now();
    UiHelper.showProgress("正在下载变价类型......");
    Settings2 rt = requestDownload("DOWNLOAD_XT_BJLX", params);
    if (rt.code != 0) {
      SocketClient client = UiHelper.getServerConfig();
      if (!client.isConnected()) {
        client.connect();
      }
      byte[] buf;
      buf = client.request(DownloadType.DOWNLOAD_XT_BJLX.code, params);
      client.close();
      UiHelper.showProgress(String.format("正在解压变价类型数据(%1$s)......", buf.length));
      rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
      String msg = rt.name;
      if (rt.code != 0) {
        throw new Exception(msg);
      }
      dt1 = rt.source.getTable(0);
    } else {
      dt1 = rt.source.getTable(0);
    }
    this.syncPriceChangeType(dt1);

    dt.setDateText(downloadTime);
    SalesQueries.saveSyncRecord(dt);

    return true;
  }

  /**
   * 清空目标表后，按给定列把数据逐行插入
   */
  public final void insertRows(Table dt, String tableName, String caption, List<Field2> columns) {
    // The delete and every insert run inside one transaction, so any failure rolls the table back
    // to its previous content instead of leaving it empty or half filled.
    try {
      DbUtils.beginTransaction2();
      // A null where clause deletes every row. With an empty dt the table ends up empty once the
      // transaction commits.
      DbUtils.delete(tableName, null, null);

      StringBuilder sb = new StringBuilder();
      // Builds one parameterised statement from the column list: columns ID, QYMC, PX for table
      // XS_QY give INSERT INTO XS_QY(ID,QYMC,PX) VALUES(?,?,?).
      sb.append("INSERT INTO ").append(tableName).append("(");
      int index = 0;
      for (Field2 column : columns) {
        //noinspection ConstantConditions
        sb.append(index > 0 ? "," : "").append(column.name);
        ++index;
      }
      sb.append(")");
      sb.append(" VALUES(");
      for (index = 0; index < columns.size(); ++index) {
        sb.append(index > 0 ? ",?" : "?");
      }
      sb.append(")");

      //noinspection ConstantConditions
      SQLiteStatement stmt = DatabaseHolder.getDatabase().compileStatement(sb.toString());
      // The compiled statement is reused for every row; each new bind replaces the previous row's
      // value at the same position before executeInsert runs.
      for (int r = 0; r < dt.getRowCount(); ++r) {
        Row dr = dt.getRow(r);
        index = 0;
        for (Field2 column : columns) {
          // index is incremented before binding because SQLite parameters are numbered from 1: the
          // first column binds at 1 and the third at 3.
          ++index;
          //noinspection ConstantConditions
          stmt.bindString(index, dr.getString(column.name));
        }
        //noinspection ConstantConditions
        stmt.executeInsert();
      }
      DbUtils.commitTransaction();
    } catch (RuntimeException e) {
      // Only RuntimeException is caught. After the rollback the rethrown exception carries the
      // caption and the original message, so the caller can tell which data set failed.
      DbUtils.rollbackTransaction();
      throw new RuntimeException(String.format("同步%1$s失败。错误信息：%2$s", caption, e.getMessage()));
    }
  }

  /**
   * Downloads system parameters into xt_xtcs with no filter and no stored time. The online call
   * sends an empty parameter, and the result fully replaces xt_xtcs through the four-argument
   * insertRows.
   */
  public final void downloadSystemParams() throws Exception {
    {
      Settings2 rt;
      try {
        UiHelper.showProgress("正在下载系统参数......");
        rt = requestWithTimeout("downloadxtxtcs", "");
        // A non-zero code or any exception here, including requestWithTimeout's timeout, falls
        // through to the socket path below.
        if (rt.code == 0) {
          syncParameterSettings(rt.source.getTable(0));

          return;
        }
      } catch (Exception e) {
      }
    }

    byte[] buf;
    SocketClient client = UiHelper.getServerConfig();
    if (!client.isConnected()) {
      client.connect();
    }
    buf = client.request(DownloadType.DOWNLOAD_XT_XTCS.code, "");
    client.close();
    // A socket reply of one byte or less is taken as nothing to download; the method returns
    // without touching xt_xtcs.
    if (buf.length <= 1) {
      return;
    }
    Settings2 rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
    String msg = rt.name;
    if (rt.code != 0) {
      throw new Exception(msg);
    }

    syncParameterSettings(rt.source.getTable(0));
  }

  /**
   * 下载客户预收款历史
   */
  public boolean downloadPrepaymentHistory(String updateTime, UUID customerId) {
    // Fetches a customer's prepayment history since updateTime and reports problems by return
    // value instead of exceptions. customerId must not be null, since its toString runs before any
    // request is made.
    Map<String, Object> map = new HashMap<>();
    map.put("ywyid", UserSession.salesmanGuid.toString());
    map.put("gxsj", updateTime);
    map.put("khid", customerId.toString());

    List<Map<String, Object>> maps = new ArrayList<>();
    maps.add(map);

    // The online request receives this JSON encrypted with DesUtils.KEY; the socket request
    // further down receives it as plain text.
    String params = JsonUtil.toJson(maps);
    try {
      Settings2 rt = requestWithTimeout("download_yushoukuan_history", DesUtils.encrypt(params, DesUtils.KEY));
      if (rt.code == 0) {
        syncReceiptBatch(rt.source);
        return true;
      }
      // Reached only for a non-zero online code. After logging, control continues to the socket
      // attempt.
      SalesQueries.writeLog("在线下载预收款历史返回错误！", "后台信息：" + rt.name);
    } catch (Exception e) {
      SalesQueries.logError("在线下载预收款历史错误！", e.getMessage());
    }

    String errMsg = "下载用户预收款历史失败！请手动进行下载。";
    byte[] buf;
    try {
      SocketClient client = UiHelper.getServerConfig();
      if (!client.isConnected()) {
        client.connect();
      }
      UiHelper.showProgress("正在下载预收款历史单据...");
      buf = client.request(DownloadType.DownloadYushoukuanHistory.code, params);
      client.close();
    } catch (Exception e) {
      // A connection or transfer failure shows errMsg to the user and returns false; nothing is
      // written locally.
      UiHelper.showError(errMsg);
      return false;
    }

    ResultSet rs;
    try {
      Settings2 rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
      rs = rt.source;
      // A non-zero code shows the server's message as a toast and returns false before any table
      // is written.
      if (rt.code != 0) {
        UiHelper.showToast(rt.name);
        return false;
      }
    } catch (Exception e) {
      errMsg = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压用户预收款历史时出错。错误信息："));
      UiHelper.showError(errMsg);
      return false;
    }
    // syncReceiptBatch reads tables 0 and 1 from rs. It runs outside the try blocks, so its
    // RuntimeException reaches the caller.
    syncReceiptBatch(rs);
    return true;
  }

  /**
   * User permission download under record XT_YHZQXS, filtered by yhid and gxsj only; the online
   * success path saves the time, the socket path writes the rows.
   */
  public final boolean downloadUserPermissions() throws Exception {
    if (SyncManager.paused) {
      return false;
    }

    Map<String, Object> map = ValueHelper.newLoggedMap("正在下载用户权限...");
    DateText dt = SalesQueries.getSyncRecord("XT_YHZQXS");
    map.put("yhid", UserSession.userId.toString());
    map.put("gxsj", dt.dateText);

    List<Map<String, Object>> maps = new ArrayList<>();
    maps.add(map);

    String params = JsonUtil.toJson(maps);

    UiHelper.showProgress("正在下载用户权限......");
    Date downloadTime = DateUtils.now();
    Settings2 rt = requestDownload("DOWNLOAD_XT_YHZQXS", params);
    if (rt.code == 0) {
      // syncUserPermissions keys on CDID and drops SFZF-flagged rows.
      this.syncUserPermissions(rt.source.getTable(0));
      dt.setDateText(downloadTime);
      SalesQueries.saveSyncRecord(dt);
      return true;
    }

    SocketClient client = UiHelper.getServerConfig();
    if (!client.isConnected()) {
      client.connect();
    }
    byte[] buf = client.request(DownloadType.DOWNLOAD_XT_YHZQXS.code, params);
    UiHelper.showProgress(String.format("正在解压用户权限数据(%1$s)......", buf.length));
    rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
    String msg = rt.name;
    if (rt.code != 0) {
      throw new Exception(msg);
    }
    this.syncUserPermissions(rt.source.getTable(0));

    return true;
  }

  /**
   * Receipt header download under record XS_PTXX; the request carries only gxsj. Anything thrown,
   * checked or not, is passed to SalesQueries.rethrow and the result is thrown, which must be
   * unchecked because this method declares no exceptions.
   */
  public boolean downloadReceiptHeader() {
    try {
      DateText dt = SalesQueries.getSyncRecord("XS_PTXX");
      Map<String, Object> map = ValueHelper.newLoggedMap("正在下载票头信息......");
      Date downloadTime = DateUtils.now();

      String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);

      try {
        // The online call runs on a fresh ArchiveDownloader, so it does not wait on this
        // instance's lock in the synchronized requestWithTimeout.
        Settings2 rt = new ArchiveDownloader().requestWithTimeout("download_xs_ptxx", DesUtils.encrypt(params, DesUtils.KEY));
        if (rt.code == 0) {
          syncInvoiceHeaders(rt.source.getTable(0));
          dt.setDateText(downloadTime);
          SalesQueries.saveSyncRecord(dt);
          return true;
        }
      } catch (Exception e) {
      }

      byte[] buf;
      Settings2 rt;
      SocketClient client = UiHelper.getServerConfig();
      if (!client.isConnected()) {
        client.connect();
      }
      buf = client.request(DownloadType.DOWNLOAD_XS_PTXX.code, params);
      client.close();
      // EncodingUtils.getString decodes the decompressed bytes as UTF-8 here, in place of the new
      // String constructor the other methods use.
      rt = JsonUtil.parseResult(EncodingUtils.getString(JsonUtil.decompress(buf), "UTF-8"));
      final String msg = rt.name;
      if (rt.code != 0) {
        throw new Exception(msg);
      }

      syncInvoiceHeaders(rt.source.getTable(0));
      dt.setDateText(downloadTime);
      SalesQueries.saveSyncRecord(dt);

      return true;
    } catch (Throwable thrown) {
      throw SalesQueries.rethrow(thrown);
    }
  }

  /**
   * Fixed asset download under record zc_gdzc. On both paths the new time is taken after syncing,
   * not before the request. syncFixedAssets replaces zc_gdzc rows by id.
   */
  public final void downloadFixedAssets() throws Exception {
    if (SyncManager.paused) {
      return;
    }

    DateText dt = SalesQueries.getSyncRecord("zc_gdzc");
    Map<String, Object> map = ValueHelper.newLoggedMap("正在下载固定资产...");
    map.put("ywyid", UserSession.salesmanGuid.toString());
    map.put("yhid", UserSession.userId.toString());
    map.put("gxsj", dt.dateText);

    List<Map<String, Object>> maps = new ArrayList<>();
    maps.add(map);

    String params = JsonUtil.toJson(maps);

    UiHelper.showProgress("正在下载固定资产......");
    {
      Settings2 rt;
      try {
        rt = requestWithTimeout("download_zc_gdzc", DesUtils.encrypt(params, DesUtils.KEY));
        if (rt.code == 0) {
          syncFixedAssets(rt.source.getTable(0));
          dt.setDateText(DateUtils.now());
          SalesQueries.saveSyncRecord(dt);
          return;
        }
      } catch (Exception e) {
      }
    }

    byte[] buf;
    Settings2 rt;
    SocketClient client = UiHelper.getServerConfig();
    if (!client.isConnected()) {
      client.connect();
    }
    buf = client.request(DownloadType.Download_ZC_GDZC.code, params);
    UiHelper.showProgress(String.format("正在解压固定资产数据(%1$s)......", buf.length));
    rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
    if (rt.code != 0) {
      throw new Exception(rt.name);
    }
    syncFixedAssets(rt.source.getTable(0));
    dt.setDateText(DateUtils.now());
    SalesQueries.saveSyncRecord(dt);
  }

  /**
   * Base type download keyed on AppConfig.getLastUpdate, the time syncData saves at the end of a
   * run, rather than on a per-table record. Nothing propagates: socket or parse failures dismiss
   * progress, show a message through context and return.
   */
  public final void downloadBaseTypes() {
    Map<String, Object> map = new HashMap<>();
    map.put("gxsj", AppConfig.getLastUpdate());
    List<Map<String, Object>> maps = new ArrayList<>();
    maps.add(map);

    final String params = JsonUtil.toJson(maps);
    try {
      Settings2 rt1 = requestWithTimeout("Download_BaseMode", DesUtils.encrypt(params, DesUtils.KEY));
      UiHelper.showProgress("正在下载基础类型数据......");

      if (rt1.code == 0) {
        ResultSet rs = rt1.source;
        // An empty result set or an empty first table skips syncBaseTypeData but still returns as
        // a success, so no socket attempt follows.
        if (rs.getTableCount() > 0) {
          Table dt = rs.getTable(0);
          if (dt.getRowCount() > 0) {
            syncBaseTypeData(rs.getTable(0));
          }
        }
        return;
      }
    } catch (Exception e) {
    }

    byte[] buf;
    Settings2 rt;
    try {
      UiHelper.showProgress("正在下载基础类型数据......");
      SocketClient client = UiHelper.getServerConfig();
      if (!client.isConnected()) {
        client.connect();
      }
      buf = client.request(DownloadType.DownloadBaseMode.code, params);
      client.close();
    } catch (Exception e) {
      UiHelper.dismissProgress();
      UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("下载基础类型数据。错误信息：")));
      return;
    }

    try {
      UiHelper.showProgress(String.format("正在解压基础类型数据(%1$s)......", buf.length));
      rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
      if (rt.code != 0) {
        UiHelper.dismissProgress();
        UiHelper.showMessage(context, rt.name);
        return;
      }
      syncBaseTypeData(rt.source.getTable(0));
    } catch (Exception e) {
      UiHelper.dismissProgress();
      UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压基础类型数据时出错。错误信息：")));
    }
  }

    /**
     * Sync record keys for salesman tasks and fixed asset categories, passed to
     * SalesQueries.getSyncRecord.
     */
    private static final String KEY_SalesmanTask = "xs_ywyrw";
    private static final String KEY_FixedAssetCategory = "zc_gdzclb";

    /**
     * Fixed asset category download under record zc_gdzclb. Like downloadFixedAssets it stores a
     * time taken after syncing, and rows replace zc_gdzclb entries by id.
     */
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
        Settings2 responseJson = requestWithTimeout("download_zc_gdzclb", DesUtils.encrypt(jsonRequest, DesUtils.KEY));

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
            Settings2 json = JsonUtil.parseResult(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            if(json.code != 0)
                throw new Exception(json.name);
            tb = json.source.getTable(0);
        }

        syncFixedAssetCategories(tb);

        dt.setDateText(DateUtils.now());
        SalesQueries.saveSyncRecord(dt);
    }


    /**
     * Receipt print template download keyed on AppConfig.getLastUpdate. An online failure is
     * logged and the socket path follows; socket and parse failures show a message and return
     * without syncing.
     */
    public final void downloadPrintModel() {
        // Build request JSON: {gxsj}
        Map<String,String> fields = new HashMap<>();
        fields.put("gxsj", AppConfig.getLastUpdate());
        List<Map<String,String>> array = new ArrayList<>();
        array.add(fields);

        String jsonRequest = JsonUtil.toJson(array);

        try {
            Settings2 responseJson = requestWithTimeout("download_print_model", DesUtils.encrypt(jsonRequest, DesUtils.KEY));
            // A null reply is handled like a failed code, so control moves on to the socket path.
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
            Settings2 json = JsonUtil.parseResult(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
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


    /**
     * Staff archive download keyed on AppConfig.getLastUpdate. The online attempt posts c and gxsj
     * as separate form fields, with no encrypted param, and decodes the reply with new
     * String(bytes), which uses the platform default charset. A reply with no rows still counts as
     * success.
     */
    public final void downloadStaffArchive() {
        final String lastSyncTime = AppConfig.getLastUpdate();

        // Try HTTP first
        try {
            HttpUploader v2Client = new HttpUploader(AppConfig.getBlankText());
            v2Client.textParams.put("c", "download_rs_ygda");
            v2Client.textParams.put("gxsj", lastSyncTime);

            UiHelper.showProgress("正在下载员工档案......");
            byte[] v2Response = v2Client.upload();
            Settings2 v2Result = JsonUtil.parseResult(new String(v2Response));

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
        // The socket fallback sends gxsj inside a one-element list, the shape the other socket
        // downloads use, rather than the form fields of the online attempt.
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
            Settings2 json = JsonUtil.parseResult(new String(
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
            // The online attempt posts the user id as yhid. On code zero with at least one row,
            // saveUserConfig stores row 0's user_config; a reply with no rows still counts as
            // success and skips the socket.
            HttpUploader v2Client = new HttpUploader(AppConfig.getBlankText());
            v2Client.textParams.put("c", "downloadUserConfig");
            String yhid = UserSession.userId.toString();
            v2Client.textParams.put("yhid", yhid);

            UiHelper.showProgress("正在下载用户配置数据.....");
            byte[] v2Response = v2Client.upload();
            Settings2 v2Result = JsonUtil.parseResult(new String(v2Response));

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

        // The socket fallback sends the same user id inside a one-element list.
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
            Settings2 json = JsonUtil.parseResult(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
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

        // The record is read before the callable is built; the lambda captures dt, which the
        // language requires to be effectively final.
        DateText dt = SalesQueries.getSyncRecord(KEY_SalesmanTask);

        // strNewTime is fixed before the request and saved on success, so the next gxsj is no
        // later than the start of this call.
        String strNewTime = DateUtils.getNowDateTime();

        // Try HTTP first
        try{
            // The online request runs on the application's single-thread executor so that the
            // caller can bound its wait with future.get.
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
                Settings2 json = JsonUtil.parseResult(new String(reqbuf));
                if (json.code != 0)
                    return null;

                return json.source.getTable(0);
            };

            Future<Table> future = CurrentApplication.singleThreadExecutor.submit(callable);
            // future.get with a timeout does not cancel the task: after five seconds the
            // TimeoutException sends control to the socket path while the online call may still be
            // running on the executor.
            Table tb = future.get(5, TimeUnit.SECONDS);  // Wait for download completion, max 5 seconds
            // A null table means the server returned a non-zero code. The time is saved even when
            // the table has no rows.
            if(tb != null){
                if(tb.getRowCount() > 0)
                    syncSalesmanTask(tb);     // sync new task data

                // Store new update time
                dt.dateText = strNewTime;
                SalesQueries.saveSyncRecord(dt);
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
            Settings2 json = JsonUtil.parseResult(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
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
        // The callable posts GuidHelper.emptyGuid() as ywyid rather than the session salesman; a
        // non-zero code returns null so the caller falls back to the socket.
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
                Settings2 json = JsonUtil.parseResult(new String(reqbuf));
                if(json.code != 0)
                    return null;
                else
                    return json.source.getTable(0);
            }
        };

        // The wait on the single-thread executor is capped at five seconds; a timeout, an
        // execution failure or a null table all continue to the socket path.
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
            // Socket failures are wrapped with a fixed prefix and thrown rather than shown, so
            // syncData stops at this step and reports the message.
            throw new Exception(ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("下载业务员销售信息失败。错误信息：")));
        }

        try{
            UiHelper.showProgress(String.format("正在解压业务员销售信息数据(%1$s)......", rspbytes.length));
            Settings2 json = JsonUtil.parseResult(new String(JsonUtil.decompress(rspbytes), "UTF-8"));
            if(json.code != 0)
                throw new Exception("下载业务员销售信息失败。错误信息：" + json.name);
            // syncSalesmanSales uses the four-argument insertRows, so xs_ydxsph is cleared and
            // refilled with these rows.
            syncSalesmanSales(json.source.getTable(0));
        } catch (Exception ex) {
            throw new Exception(ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("下载业务员销售信息失败。错误信息：")));
        }
    }

    /**
     * Download the salesman's monthly sales trend from server and save it to local device.
     */
    public void downloadYwySalesTendency() {
        // Monthly trend download for the session salesman. The online call sends the encrypted
        // salesman id by itself, not a JSON list, while the socket call sends it inside a
        // one-element list.
        String ywyid = UserSession.salesmanGuid.toString();
        if (ywyid.isEmpty())
            new Exception("ywyid is empty.");

        // Try HTTP first
        try {
            UiHelper.showProgress("正在下载业务员当月趋势数据......");
            Settings2 v2Reply = requestWithTimeout(
                    "DownloadYWYSalesTendency",
                    DesUtils.encrypt(ywyid, DesUtils.KEY));

            if (v2Reply.code == 0) {
                ResultSet v2Rs = v2Reply.source;
                if (v2Rs.getTableCount() > 0 && v2Rs.getTable(0).getRowCount() > 0) {
                    syncSalesmanMonthlyTrend(v2Rs.getTable(0));
                }
                return;
            }
            // Non-zero code: fall through to TCP
        } catch (Exception v2Error) {
            // The online failure is logged and the socket path follows.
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
            Settings2 json = JsonUtil.parseResult(new String(JsonUtil.decompress(responseBytes), "UTF-8"));
            // Only code zero reaches syncSalesmanMonthlyTrend, which clears and refills
            // XS_YWYYDXSQS.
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

    /**
     * 下载消息提示
     */
    public class ProgressListener implements ScanListener {

        /**
         * Called with the total and received byte counts; syncData attaches this listener to the
         * socket client used for the version query.
         */
        @Override
        public void onProgress(long allBytes, long currentBytes) {
            // The allBytes > 0 guard avoids division by zero. With allBytes 2048000 and
            // currentBytes 512000 the text shows 25% and 500K of 2000K; multiplying by 100 before
            // dividing keeps integer arithmetic from truncating the percentage to 0.
            if (allBytes > 0) {
                final String message = String.format("正在进行数据下载 %1$s%% (%2$sK/%3$sK)", ((100 * currentBytes)) / allBytes, currentBytes / 1024, allBytes / 1024);
                UiHelper.showProgress(message);
            }
        }
    }

    /**
     * 下载公司档案
     */
    public void downloadCompanyArchive() throws InterruptedException, ExecutionException, TimeoutException {
        // Company archive download with no stored time. The online request is encrypted; on
        // failure the socket work runs as a task on the single-thread executor, where a non-zero
        // code becomes an ExecutionException and a wait over four seconds a TimeoutException.
        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载公司档案...");
        m.put("ywyid", UserSession.salesmanGuid.toString());
        m.put("yhid", UserSession.userId.toString());
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.add(m);

        final String json = JsonUtil.toJson(list);
        Settings2 settings = null;
        UiHelper.showProgress("正在下载公司档案......");
        try {
            String packetData = DesUtils.encrypt(json, DesUtils.KEY);
            settings = requestWithTimeout("download_xs_gsda", packetData);
            if (settings.code == 0) {
                syncCompanyArchive(settings.source.getTable(0));
                return;
            }
        } catch (Exception e) {
            // fall back to the socket download below
        }

        // The socket task syncs inside the executor thread, so xs_gsda can still be written after
        // the caller has stopped waiting on it.
        Callable<Object> callResult = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                SocketClient client = UiHelper.getServerConfig();
                if (!client.isConnected()) {
                    client.connect();
                }
                byte[] data = client.downloadData(DownloadType.Download_GSDA.code, json);

                // The format string is assembled from three pieces before the compressed byte
                // count is placed in %1$s.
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
        // Salesman archive download with the same shape as downloadCompanyArchive;
        // syncSalesmanArchive uses the four-argument insertRows, so xs_ywyda is cleared and
        // refilled.
        HashMap<String, Object> m = ValueHelper.newLoggedMap("正在下载业务员档案...");
        m.put("ywyid", UserSession.salesmanGuid.toString());
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.add(m);

        final String json = JsonUtil.toJson(list);
        Settings2 settings = null;
        UiHelper.showProgress("正在下载业务员档案......");
        try {
            String packetData = DesUtils.encrypt(json, DesUtils.KEY);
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
        // Attachment download whose time is read and saved through StateStore.getDateText and
        // saveDateText under the key Attachment. syncAttachments deletes the stored copy of each
        // incoming ID and drops SFZF-flagged rows.
        if (SyncManager.paused) return false;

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
        // Vehicle download for the current user, with no stored time or pause check. A failed
        // online attempt is printed and followed by the socket path; errors there go through
        // SalesQueries.rethrow. syncVehicleRecords clears and refills xs_clda.
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("yhid", UserSession.userId.toString());
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.add(m);

        final String json = JsonUtil.toJson(list);
        Settings2 settings = null;
        try {
            try {
                UiHelper.showProgress("正在下载车辆信息......");
                String packetData = DesUtils.encrypt(json, DesUtils.KEY);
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
            throw SalesQueries.rethrow(thrown);
        }

        return true;
    }

    /**
     * 同步客户余额
     */
    public boolean syncCustomerBalance() throws Exception {
        // Fetches balances with GuidHelper.emptyGuid() as the customer id and replaces the whole
        // of XS_PPKHYE with table 0 of the reply.
        if (SyncManager.paused) return false;

        Table table = downloadCustomerBalance(GuidHelper.emptyGuid()).getTable(0);
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户余额", table.getRowCount()));
        String[] fieldNames = new String[]{"ID", "RQ", "Gsid", "KHID", "PPID", "PPMC", "JRYE", "SFZF", "JRYSK", "JRYISK"};
        ArrayList<Field2> fields = new ArrayList<Field2>();
        // the helper adds a field for the name at index i and returns the next index
        for (int i = 0; i < 10; i = ValueHelper.addFieldAndNext(fieldNames[i], fields, i, 1)) {
        }

        // The bound 10 in the loop above equals fieldNames.length; adding a column means changing
        // both the array and the bound.
        insertRows(table, "XS_PPKHYE", "品牌客户余额", fields);
        return true;
    }

    /**
     * 下载财务科目表
     */
    public boolean downloadFinanceAccounts() throws Exception {
        // Finance account download under key CW_KM; rows are written to CW_KM by ID, keeping
        // SFZF-flagged accounts.
        if (SyncManager.paused) return false;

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
        // Code area download under key XS_BMQY; rows are written to XS_BMQY by ID with flagged
        // rows kept.
        if (SyncManager.paused) return false;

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
        // Warehouse archive download under key XS_CK; syncWarehouseArchive adds yxfkc when the
        // reply has it and writes XS_CK by ID.
        if (SyncManager.paused) return false;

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
        // Product code area download under key XS_CPBMQYDY; rows are written to XS_CPBMQYDY by ID
        // with flagged rows kept.
        if (SyncManager.paused) return false;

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
        // Product archive download under key XS_CPDA; syncProductArchive appends the optional
        // columns present in the reply and writes XS_CPDA by ID.
        if (SyncManager.paused) return false;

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
        // Product category download under key XS_CPLB; it builds the one-element request list
        // itself instead of using putAndSerializeList.
        if (SyncManager.paused) return false;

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
        // Promotion detail download under key XS_CXCB; rows are written to XS_CXCB by Id with
        // flagged rows kept.
        if (SyncManager.paused) return false;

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

    /**
     * Promotion allocation download under key XS_CXFP. result stays false only when paused;
     * otherwise the method returns true or throws.
     */
    public boolean downloadPromotionAllocation() throws Exception {
        boolean result = false;
        if (!SyncManager.paused) {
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
            if (dsrs2.code == 0) {
                ds = dsrs2.source;
                table = ds.getTable(0);
            } else {
                SocketClient tcpClient = UiHelper.getServerConfig();
                if (!tcpClient.isConnected()) {
                    tcpClient.connect();
                }
                byte[] bytes = tcpClient.downloadData(DownloadType.DOWNLOAD_XS_CXFP.code, jsonStr);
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
            syncPromotionAllocations(table);
            dateText.setDateText(dateTime);
            StateStore.saveDateText(dateText);
            result = true;
        }
        return result;
    }

    /**
     * Promotion master download under key XS_CXZB, with the same result handling as
     * downloadPromotionAllocation.
     */
    public boolean downloadPromotionMaster() throws Exception {
        boolean result;
        boolean lockSway = SyncManager.paused;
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
            dateText.setDateText(dateTime);
            StateStore.saveDateText(dateText);
            result = true;
        }
        return result;
    }

    /**
     * Downloads order finance rows for companyId with no stored time. The online request sends
     * plain JSON through requestWithTimeout; on failure the socket path runs, a reply of one byte
     * or less ends the call, and errors pass through SalesQueries.rethrow.
     */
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
            if (bytes.length <= 1)
                return;
            // jsonStr is reused here to hold the decoded reply text.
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
            throw SalesQueries.rethrow(thrown);
        }
    }

    /**
     * Downloads orders awaiting delivery for companyId: table 0 holds headers and table 1 detail
     * rows. syncOrders runs first because its purge deletes stored XS_CKCB details of certain
     * orders; writing the new details before it could let that purge remove some of them.
     */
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
            throw SalesQueries.rethrow(thrown);
        }
    }

    /**
     * Writes warehouse rows to XS_CK by ID. The empty-bodied loop advances only through the index
     * addItemAndSum returns; yxfkc is appended when the reply has it, so a reply without that
     * column still inserts.
     */
    public final void syncWarehouseArchive(Table table) {
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "仓库档案", table.getRowCount()));
        String[] fieldNames = new String[]{"ID", "GSID", "CKMC", "SFZCK", "SFZF", "ZCCKID", "CKLX"};
        List<Field2> fields = new ArrayList<Field2>();
        for (int i = 0; i < fieldNames.length; i = ValueHelper.addItemAndSum(fieldNames[i], fields, i, 1)) {
        }
        if (table.fieldNames.contains("yxfkc"))
            fields.add(new Field2("yxfkc"));
        insertRowsFiltered(table, "XS_CK", "仓库档案", fields, "ID", false);
    }

    /**
     * Keyed writer: inside one transaction each incoming row deletes the stored row whose fdName0
     * column equals its value and is then inserted. Unlike the four-argument overload an empty
     * table changes nothing, and stored keys absent from the reply stay.
     */
    public static void insertRows(Table table, String stmtType, String modDesc, List<Field2> fields, String fdName0) {
        SQLiteDatabase db = DbUtils.getDatabase();
        try {
            DbUtils.beginTransaction2();
            // With no rows the statement is never built and the empty transaction still commits.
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

                    // Parameters are bound before the old row is deleted; the bindings stay on the
                    // compiled statement until executeInsert.
                    int fi = 1;
                    for (Field2 field : fields) {
                        stmtinst.bindString(fi, row.getString(field.name));
                        fi++;
                    }
                    // 同步前先删除新数据中的ID
                    String sid = row.getString(row.table.getFieldIndex(fdName0));
                    // fdName0 is concatenated into the where clause while the key value is bound
                    // as a parameter, so fdName0 must be a column name of stmtType.
                    DbUtils.delete2(stmtType, " " + fdName0 + " = ?", new String[]{sid});
                    stmtinst.executeInsert();
                }
            }
            DbUtils.commitTransaction();
        } catch (RuntimeException ex) {
            DbUtils.rollbackTransaction();
            throw new RuntimeException(String.format("同步%1$s失败。错误信息：%2$s", modDesc, ex.getMessage()));
        }
    }

    /**
     * Keyed writer with one extra rule: with filterZf true a row whose SFZF is true deletes its
     * stored copy and is not inserted, so it disappears locally; with false it is reinserted like
     * any other row.
     */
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
                    // Example: with filterZf true, a row whose ID is x and SFZF is true removes x
                    // and inserts nothing; a row with SFZF false replaces x. getBoolean("SFZF") is
                    // the left operand, so it is read for every row whatever filterZf is.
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
        // Refreshes one customer's receivables in cw_yisk. The time is stored under the customer
        // id followed by CW_YISK, so each customer keeps a separate record.
        String objKey;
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
            // requestDownload does not throw; this catch covers the delete, the sync and the
            // record save, and any failure there sends the call to the socket path.
            dsrs = requestDownload("download_cw_yisk", json);
            if (dsrs.code == 0) {
                ds = dsrs.source;
                // The customer's stored rows are deleted before the new ones are written, outside
                // the writer's transaction. If the sync then fails, this customer has no cw_yisk
                // rows until a later call succeeds, and the time is not advanced.
                DbUtils.executeStatement("delete from cw_yisk where khid = ?", new String[]{customerId.toString()});
                syncCustomerReceivables(ds.getTable(0));

                dateText.setDateText(dateDownload);
                StateStore.saveDateText(dateText);
                return;
            }
        } catch (Exception e) {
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

    /**
     * Customer points download with no stored time. The rows update existing xs_khda customers
     * through syncCustomerPoints; nothing is inserted.
     */
    public boolean downloadCustomerPointsReport(UUID customerId) throws Exception {
        if (SyncManager.paused)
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
        syncCustomerPoints(table);
        return true;
    }

    /**
     * Returns the raw result set of customer balances instead of syncing it, so callers decide how
     * to store it. Throws with the server's message on a non-zero socket code.
     */
    public final ResultSet downloadCustomerBalance(UUID customerId) throws Exception {
        Map<String, String> obj0 = ValueHelper.newLoggedMap("正在下载客户余额...");
        obj0.put("ywyid", UserSession.salesmanGuid.toString());
        obj0.put("khid", customerId.toString());
        // gsid comes from currentAccountId here, as in downloadInventory.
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

    /**
     * Writes sales header history to xs_ckzbhis by Id, keeping flagged rows; sfyxy is appended
     * only when the reply's field map has it.
     */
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

    /**
     * Writes product rows to XS_CPDA by ID. Each optional column below is appended only when the
     * reply's fieldNames contain it, so replies without those columns still insert.
     */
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
    /**
     * Returns summary counts for a salesman read from row 0 of the online reply. On any failure it
     * logs, shows a toast and returns the SummaryStats as its constructor left it.
     */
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

            // All three checks guard row 0: a non-zero code, no tables or no rows leave stats
            // untouched.
            if (code == 0 && result.getTableCount() > 0 && result.getTable(0).getRowCount() > 0) {
                Row row = result.getTable(0).getRow(0);

                stats.onlineCount = row.getInt(row.table.getFieldIndex("jrbf"));//jrbf
                stats.offlineCount = row.getInt(row.table.getFieldIndex("bybf"));//bybf
                stats.discount = row.getDecimal(row.table.getFieldIndex("jrxs"), -1);//jrxs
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

    /**
     * Copies user_config from row 0 into xt_yh and reloads the session profile. The update has no
     * where clause, so every xt_yh row receives the same value; an empty table changes nothing.
     */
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
            // The yhid header carries the encrypted user id, or an empty string when no user is
            // set or the id equals GuidHelper.empty().
            String myId = yhid == null || yhid.equals(GuidHelper.empty()) ? "" : DesUtils.encrypt(yhid.toString(), DesUtils.KEY);
            // key is reused from here on to hold the URL, after having been sent as the c field
            // above.
            key = JsonUtil.getRequestUrl(key);
            requestBuilder.url(key);
            requestBuilder.addHeader("fxRequest", "android");
            requestBuilder.addHeader("yhid", myId);
            requestBuilder.method("POST", body);
            Request request = requestBuilder.build();
            Call call = client.newCall(request);

            Response resp = call.execute();
            // resp.body().string() reads the whole reply text, which is decrypted before being
            // parsed into Settings2.
            final String body2 = DesUtils.decrypt(resp.body().string(), DesUtils.KEY);

            return new Settings2(body2);
        }
    }

    public Settings2 post(String key, String value) throws UnknownHostException, ConnectException, ExecutionException {
        return postRequest(key, value);
    }

    /**
     * Sends a command and its parameter through HttpUploader on CurrentApplication.threadPool and
     * waits at most ten seconds for the decrypted reply. A timeout throws TimeoutException, and an
     * empty reply or upload error arrives as ExecutionException. The method is synchronized, so
     * calls on one instance run one at a time.
     */
    @SneakyThrows
    public synchronized Settings2 requestWithTimeout(String key, String params)
            throws UnknownHostException, ConnectException, ExecutionException {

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
            // An empty body is rejected before decryption with a message naming the key.
            if (response.equals("")) {
                throw new Exception("后台返回数据为空！未能正常的返回所需要的数据。\nkey:" + key + "\n");
            }
            final String body2 = DesUtils.decrypt(response, DesUtils.KEY);
            return new Settings2(body2);
        };

        Future<Settings2> future = CurrentApplication.threadPool.submit(callable);
        // get with a timeout does not cancel the upload; when the wait ends first, the eventual
        // reply is not used by anyone.
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Posts c and param as plain form fields to the URL from AppConfig.getBlankText() and parses
     * the reply text directly into Settings2, with no decryption. It never throws: any exception
     * becomes a Settings2 with code -1 and the exception message as name.
     */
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
        // Writes prepayment batch headers from table 0 to CW_CQKDZBHIS and details from table 1 to
        // CW_CQKDCBHIS, each by Id with SFZF-flagged rows dropped. The two writes are separate
        // transactions, so a failure in the details leaves the headers written.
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
        // fields is cleared and refilled with the detail columns, so the header column list is not
        // reused for the second table.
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

    /**
     * Refreshes what is stored for one customer: sales history, main warehouse stock, return
     * history, brand balances, points, receivables, prepayments and order stock. Each part has its
     * own session flag or check, and labelled blocks let a successful online step break past its
     * socket fallback. Without a network it shows a toast and returns.
     */
    @SneakyThrows
    public void syncCustomerData(UUID customerId) {
        if (UiHelper.isNetworkAvailable() == false) {
            UiHelper.showToast("未连接到网络，自动库存下载失败！请手动进行下载。");
            return;
        }
        String key = "";
        // salesHistory runs only while UserSession.isDownloading is set; break salesHistory after
        // a successful online sync skips the socket code that follows.
        salesHistory:
        if (UserSession.isDownloading) {
            // The record key joins the customer id with _xs_ckzbhis, so every customer keeps its
            // own history time.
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
                    // Table 0 holds headers and table 1 detail lines; both are written before the
                    // time is saved.
                    syncSalesHeader(result.getTable(0));
                    syncSalesDetailHistory(result.getTable(1));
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
            syncSalesDetailHistory(resultSet.getTable(1));
            dateText.setDateText(today);
            SalesQueries.saveSyncRecord(dateText);
        }
        String message = "主仓库产品库存同步成功！";
        // mainStock runs only while UserSession.hasExported is set. Its gxsj comes from the
        // customer's xsjlgxsj column when that is non-blank, otherwise from the fixed default
        // assigned below.
        mainStock:
        if (UserSession.hasExported) {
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
            map.put("khid", AppConfig.getCustomerId().toString());
            final List<Map<String, String>> paramList = new ArrayList<>();
            paramList.add(map);
            final String params = JsonUtil.toJson(paramList);
            try {
                // This call goes through fetchFileByName and postJson, posting an encrypted JSON
                // body to the downloadzckkc path; success syncs the stock, shows the toast and
                // skips the socket fallback.
                Settings2 settings2 = fetchFileByName("downloadzckkc", DesUtils.encrypt(params, DesUtils.KEY));
                if (settings2.code == 0) {
                    syncWarehouseStock(settings2.source.getTable(0));
                    UiHelper.showToast(message);
                    break mainStock;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            int key1 = DownloadType.PaodanZhucangKucunXiazai.code;
            // Inside download, break download keeps the failure text in message for the toast
            // after the block, while break mainStock on a non-zero code skips that toast because
            // the server's message was already shown.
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
        if (UserSession.isDownloading || UserSession.isDownloading) {
            Date today = DateUtils.now();
            key = customerId.toString() + "_xs_hhddhis";
            DateText dateText = SalesQueries.getSyncRecord(key);
            downloadReturnHistory(dateText.dateText, customerId);
            dateText.setDateText(today);
            SalesQueries.saveSyncRecord(dateText);
        }
        // Balances are refreshed only when neither rootId nor the id getRootCustomerId returns for
        // it has unsynced records; otherwise the final toast asks for uploads to finish first.
        UUID rootId = SalesQueries.getRootCustomerId(customerId);
        if (!SalesQueries.hasUnsyncedRecords(rootId) && !SalesQueries.hasUnsyncedRecords(SalesQueries.getRootCustomerId(rootId))) {
            int i = 0;
            int j = 0;
            // Balances are downloaded for the id getRootCustomerId returns for rootId, and stored
            // XS_PPKHYE rows for both ids are deleted before the reply's rows are inserted one at
            // a time.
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
            downloadPrepaymentHistory(AppConfig.getLastUpdate(), SalesQueries.getRootCustomerId(rootId));
            UUID id = SalesQueries.getRootCustomerId(rootId);

            // Order stock is skipped when SyncSettings.skipCustomerStock is set; otherwise the
            // customer must exist in XS_KHDA, or a RuntimeException ends the method before the
            // final toast.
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
                    // The online path deletes this customer's xs_khdhkc rows and writes by id; the
                    // socket path passes true, which uses the four-argument insertRows and clears
                    // all of XS_KHDHKC before inserting.
                    DbUtils.executeWithArgs("delete from xs_khdhkc where khid = ? ", new String[]{id.toString()});
                    syncCustomerOrderReturn(resultSet.getTable(0), false);
                } else {
                    SocketClient client = UiHelper.getServerConfig();
                    if (!client.isConnected()) {
                        client.connect();
                    }
                    int key1 = DownloadType.DOWNLOAD_XS_KHDHRB.code;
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
	/**
	 * The no-argument constructor leaves context null; the second constructor supplies the
	 * activity that messages, dialogs and syncData's broadcast need.
	 */
	public ArchiveDownloader() { }
	public ArchiveDownloader(MainActivity context) { this.context = context; }

	/**
	 * Clears and refills xs_gsda, since the four-argument insertRows deletes every row before
	 * inserting.
	 */
	public final void syncCompanyArchive(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "公司档案", table.getRowCount()));
		String[] fields = new String[] { "ID", "gsmc", "sfzgs", "baidulat", "baidulng", "alilat", "alilng", "company_config", "pzt_config" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "xs_gsda", "公司档案", fs);
	}

	/**
	 * Writes XS_KC rows by ID with the static keyed insertRows, replacing each incoming ID and
	 * leaving all others.
	 */
	public final void syncProductStock(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品库存", table.getRowCount()));
		String[] fields = new String[] { "ID", "GSID", "CKID", "CPID", "SCRQ", "KYKC", "XSKYKC", "ZRKC", "XSZRKC", "RKSL", "XSRKSL", "CKSL", "XSCKSL", "TZSL", "XSTZSL", "RQ", "YCKSL" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "XS_KC", "产品库存", fs, "ID");
	}

	/**
	 * First deletes all stored stock for every warehouse named in the reply's ckid column,
	 * skipping null rows, then inserts the rows into xs_kc by Id. Warehouses absent from the reply
	 * keep their stock.
	 */
	public final void syncWarehouseStock(Table table)
	{
		for (Row r : table.rows)
		{
			if (r == null)
				continue;
			SalesQueries.deleteStockByWarehouse(r.getUuid(r.table.getFieldIndex("ckid")));
		}
		String[] fields = new String[] { "ID", "GSID", "CKID", "CPID", "SCRQ", "KYKC", "XSKYKC", "ZRKC", "XSZRKC", "RKSL", "XSRKSL", "CKSL", "XSCKSL", "TZSL", "XSTZSL", "RQ", "YCKSL", "sfzf" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "xs_kc", "库存", fs, "Id", false);
	}

	/**
	 * Writes competitor products to XS_JPCPDA by ID, keeping SFZF-flagged rows.
	 */
	public final void syncCompetitorProducts(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "竞品产品档案", table.getRowCount()));
		String[] fields = new String[] { "ID", "JPCPLBID", "CPBM", "CPBH", "CPMC", "GGXH", "TM", "ZJTM", "ZJM", "ZJJLDWID", "LSJLDWID", "ZLHSBL", "DWZL", "DHBS", "PJZL", "JG", "CBJG", "BZQ", "TQYJTS", "SFJLCP", "SFZF", "SLJFXS", "JEJFXS", "DKWLX", "ZCPID", "ZDSJ", "ZJLDWID", "ZJHSBL", "SFXP", "SFZD", "SFBP" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_JPCPDA", "竞品产品档案", fs, "ID", false);
	}

	/**
	 * Writes competitor categories to XS_JPCPLB by ID, keeping flagged rows.
	 */
	public final void syncCompetitorCategories(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "竞品产品类别", table.getRowCount()));
		String[] fields = new String[] { "ID", "FLBID", "QTBM", "CPLBMC", "PX", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_JPCPLB", "竞品产品类别", fs, "ID", false);
	}

	/**
	 * Writes customer categories to XS_KHLB by ID, keeping flagged rows.
	 */
	public final void syncCustomerCategories(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户类别", table.getRowCount()));
		String[] fields = new String[] { "ID", "KHLBMC", "QTBM", "PX", "SFZF", "FLBID" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_KHLB", "客户类别", fs, "ID", false);
	}

	/**
	 * Writes customer types to XS_KHLX by ID, keeping flagged rows.
	 */
	public final void syncCustomerTypes(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户类型", table.getRowCount()));
		String[] fields = new String[] { "ID", "FLXID", "QTBM", "LXMC", "GXSJ", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_KHLX", "客户类型", fs, "ID", false);
	}

	/**
	 * Writes brands to XS_PP keyed on Id, keeping flagged rows.
	 */
	public final void syncBrands(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "品牌档案", table.getRowCount()));
		String[] fields = new String[] { "id", "ppmc", "sfzf", "sfzhpp", "skdypp" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_PP", "品牌档案", fs, "Id", false);
	}

	/**
	 * Writes enumeration parameters to XT_MJCS by ID, keeping flagged rows.
	 */
	public final void syncEnumParams(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "枚举参数", table.getRowCount()));
		String[] fields = new String[] { "ID", "FID", "MC", "XGDM", "BZ", "PX", "SFZF", "JGB", "LX" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XT_MJCS", "枚举参数", fs, "ID", false);
	}

	/**
	 * Writes brand-product mappings to XS_PPCPDY by Id, keeping flagged rows.
	 */
	public final void syncBrandProductMap(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "品牌产品对应", table.getRowCount()));
		String[] fields = new String[] { "ID", "GSID", "PPID", "CPID", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_PPCPDY", "品牌产品对应", fs, "Id", false);
	}

	/**
	 * Writes measure units to XS_JLDW by ID, keeping flagged rows.
	 */
	public final void syncMeasureUnits(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "计量单位", table.getRowCount()));
		String[] fields = new String[] { "ID", "JLDWMC", "PX", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_JLDW", "计量单位", fs, "ID", false);
	}

	/**
	 * Writes regions to XS_QY with the static keyed insertRows; there is no SFZF column in this
	 * list.
	 */
	public final void syncRegions(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "区域档案", table.getRowCount()));
		String[] fields = new String[] { "ID", "QYMC", "PX" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "XS_QY", "区域档案", fs, "ID");
	}

	/**
	 * Writes new customers to XS_KHDATemp by ID; true for filterZf means flagged customers are
	 * removed and not reinserted.
	 */
	public final void syncNewCustomers(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "新增客户", table.getRowCount()));
		String[] fields = new String[] { "ID", "KHLBID", "CLID", "QYID", "KHBH", "KHMC", "ZJM", "LXR", "YZBM", "XXDZ", "DH", "CZ", "DZYJ", "BZ", "SFZF", "SPKH", "KHYE", "Latitude", "Longitude", "XLID", "KHJFXS", "KHJF", "SFSC", "ZT", "zcsj", "KHLXID" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_KHDATemp", "新增客户", fs, "ID", true);
	}

	/**
	 * Clears XS_KHDHKC and inserts the report rows, including TZSL and TZJE, which
	 * syncCustomerOrderReturn does not write.
	 */
	public final void syncCustomerDailyReport(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户订还货日报", table.getRowCount()));
		String[] fields = new String[] { "ID", "KHID", "PPID", "CPID", "SL", "JE", "dj", "XSLX", "TZSL", "TZJE" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "XS_KHDHKC", "客户订还货日报", fs);
	}

	/**
	 * Writes return batch headers from table 0 to xs_hhddhis and details from table 1 to
	 * xs_hhddcbhis by Id, dropping flagged rows; each table commits in its own transaction.
	 */
	public final void syncReturnBatch(ResultSet result)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "订还货批次单据主信息", result.getTable(0).getRowCount()));
		List<Field2> columns = new ArrayList<Field2>();
		String[] names = new String[] { "Id", "GSID", "SYBID", "YWYID", "KHID", "ZJE", "SKFS", "SYKHYE", "XJJE", "SKJE", "SKFY", "YSJE", "YHJE", "RQ", "CZR", "SHR", "SFSH", "BZ", "HHBH", "companyGuid", "DYCS", "DYBZ", "SYJE", "GXSJ", "sfzf", "SYSL" };
		for (String name : names)
		{
			Field2 col = new Field2();
			col.name = name;
			columns.add(col);
		}
		insertRowsFiltered(result.getTable(0), "xs_hhddhis", "订还货批次单据主信息", columns, "Id", true);

		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "订还货批次单据明细", result.getTable(1).getRowCount()));
		columns.clear();
		names = new String[] { "Id", "HHZBID", "PPID", "CPID", "JE", "SL", "GSID", "companyGuid", "BZ", "CZRQ", "XSLX", "TZSL", "TZJE", "SYSL", "SYJE", "sfzf", "GXSJ" };
		for (String name : names)
		{
			Field2 col = new Field2();
			col.name = name;
			columns.add(col);
		}
		insertRowsFiltered(result.getTable(1), "xs_hhddcbhis", "订还货批次单据明细", columns, "Id", true);
	}

	/**
	 * Fetches a customer's return history since gxsj and returns false instead of throwing; online
	 * failures are logged, socket and parse failures are shown as toasts.
	 */
	public boolean downloadReturnHistory(String gxsj, UUID customerGuid)
	{
		Map<String, Object> bag = new HashMap<String, Object>();
		bag.put("ywyid", UserSession.salesmanGuid.toString());
		bag.put("gxsj", gxsj);
		bag.put("khid", customerGuid.toString());
		List<Map<String, Object>> bags = new ArrayList<Map<String, Object>>();
		bags.add(bag);
		String param = JsonUtil.toJson(bags);

		try
		{
			Settings2 res = requestWithTimeout("download_ding_huo_history", DesUtils.encrypt(param, DesUtils.KEY));
			if (0 == res.code)
			{
				syncReturnBatch(res.source);
				return true;
			}
			else
				SalesQueries.writeLog("在线下载订还货历史返回错误！", "后台信息：" + res.name);
		}
		catch (Exception ex)
		{
			SalesQueries.writeLog("在线下载订还货历史错误！", ex.getMessage());
		}

		// Fall back to the socket server when the online download fails.
		String errmsg = "下载用户订还货历史失败！请手动进行下载。";
		byte[] data;
		try
		{
			SocketClient tcpClient = UiHelper.getServerConfig();
			if (!tcpClient.isConnected())
				tcpClient.connect();

			UiHelper.showProgress("正在下载订还货历史单据...");
			data = tcpClient.downloadData(DownloadType.DownloadDinghuoHistory.code, param);
			tcpClient.disconnect();
		}
		catch (Exception ex)
		{
			UiHelper.showToast(errmsg);
			return false;
		}

		ResultSet source;
		try
		{
			Settings2 mixcom = JsonUtil.parseResult(new String(JsonUtil.decompress(data), "UTF-8"));
			source = mixcom.source;
			if (0 != mixcom.code)
			{
				UiHelper.showToast(mixcom.name);
				return false;
			}
		}
		catch (Exception ex)
		{
			errmsg = ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("解压用户订还货历史时出错。错误信息："));
			UiHelper.showToast(errmsg);
			return false;
		}
		syncReturnBatch(source);
		return true;
	}

	/**
	 * Posts a JSON body holding yhid, dlyhm, mobileId and the URL-encoded param to url and returns
	 * the decrypted reply. Unlike postRequest, yhid travels in the body and unencrypted, and a
	 * failure reading the last login leaves dlyhm empty.
	 */
	public final Settings2 postJson(URL url, String json) throws IOException
	{
		synchronized (this)
		{
			okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

			String fxUserId = "";
			String userName = "";
			// yhid stays empty when no user is set or the id equals GuidHelper.emptyGuid().
			if (UserSession.userId != null && !UserSession.userId.equals(GuidHelper.emptyGuid()))
				fxUserId = UserSession.userId.toString();
			try
			{
				userName = AppConfig.getLastLogin();
			}
			catch (Exception ignored)
			{
			}
			com.google.gson.JsonObject jo = new com.google.gson.JsonObject();
			jo.addProperty("yhid", fxUserId);
			jo.addProperty("dlyhm", userName);
			jo.addProperty("mobileId", DeviceUtils.getDeviceId2());
			jo.addProperty("param", URLEncoder.encode(json, "UTF-8"));

			okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json;charset=utf-8"), jo.toString());
			okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
			builder.url(url);
			builder.addHeader("Content-Type", "application/json");
			builder.addHeader("fxRequest", "android");
			builder.method("POST", requestBody);

			okhttp3.Call call = client.newCall(builder.build());

			// The response body is DES-encrypted by the server.
			String baseBag = DesUtils.decrypt(call.execute().body().string(), DesUtils.KEY);
			return new Settings2(baseBag);
		}
	}

	/**
	 * Card fee rate download since gxsj. The online attempt decodes the reply with the default
	 * charset and treats an empty table as success; socket and parse failures show a message and
	 * return.
	 */
	public void downloadCardRates(String gxsj)
	{
		try
		{
			HttpUploader upload = new HttpUploader(AppConfig.getBlankText());
			upload.textParams.put("c", "downloadshuakafeilv");
			upload.textParams.put("gxsj", gxsj);
			UiHelper.showProgress("正在下载刷卡费率数据......");
			byte[] data = upload.upload();
			Settings2 mixcom = JsonUtil.parseResult(new String(data));
			if (0 == mixcom.code)
			{
				ResultSet source = mixcom.source;
				if (source.getTableCount() > 0 && 0 < source.getTable(0).getRowCount())
					syncSwipeFeeData(source.getTable(0));
				return;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		Map<String, Object> bag = new HashMap<String, Object>();
		bag.put("gxsj", gxsj);
		List<Map<String, Object>> bags = new ArrayList<Map<String, Object>>();
		bags.add(bag);
		String param = JsonUtil.toJson(bags);

		byte[] data;
		try
		{
			UiHelper.showProgress("正在下载刷卡费率数据......");
			SocketClient client = UiHelper.getServerConfig();
			if (!client.isConnected())
				client.connect();
			data = client.downloadData(DownloadType.DownloadShuakaFeilv.code, param);
			client.disconnect();
		}
		catch (Exception ex)
		{
			UiHelper.dismissProgress();
			UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("下载刷卡费率数据失败。错误信息：")));
			return;
		}

		try
		{
			UiHelper.showProgress(String.format("正在解压刷卡费率数据(%1$s)......", data.length));
			Settings2 mixcom = JsonUtil.parseResult(new String(JsonUtil.decompress(data), "UTF-8"));
			if (0 != mixcom.code)
			{
				UiHelper.dismissProgress();
				UiHelper.showMessage(context, mixcom.name);
				return;
			}
			syncSwipeFeeData(mixcom.source.getTable(0));
		}
		catch (Exception ex)
		{
			UiHelper.dismissProgress();
			UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("解压刷卡费率数据时出错。错误信息：")));
		}
	}

    /**
     * Replaces XS_TXXX rows by ID; each Field2 also receives its 1-based position as the second
     * constructor argument.
     */
    public final void syncReminder(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "提醒信息", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KHID", "TXXX", "KSSJ", "JSSJ", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "XS_TXXX",
                "提醒信息", fields, "ID");
    }

    /**
     * Writes file types to XS_WJLX by ID, keeping flagged rows.
     */
    public final void syncFileType(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "文件类型", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "LXMC", "PX", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_WJLX",
                "文件类型", fields, "ID", false);
    }

    /**
     * Writes routes to XS_XLDA by ID, keeping flagged rows.
     */
    public final void syncLineArchive(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "线路档案", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "XLMC", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_XLDA",
                "线路档案", fields, "ID", false);
    }

    /**
     * isFull picks the writer: true clears the whole XS_KHDHKC through the four-argument
     * insertRows, false replaces rows by id. The column list lacks TZSL and TZJE, which
     * syncCustomerDailyReport writes.
     */
    public final void syncCustomerOrderReturn(Table table, boolean isFull) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客货订还货单数量", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KHID", "PPID", "CPID", "SL", "JE", "dj", "XSLX"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        if (isFull)
            insertRows(table, "XS_KHDHKC",
                    "客户订还货单数量", fields);
        else
            insertRows(table, "XS_KHDHKC",
                    "客户订还货单数量", fields, "id");
    }

    // Deletes every stored file in the background, then removes the records of the handled files.
    public final void uploadAndSyncFiles() {
        // Runs on its own background thread so the caller returns at once; the two loops finish on
        // that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Table pu = SalesQueries.getOrphanAttachments();
                for (Row r : pu.rows) {
                    String url = r.getValue(r.table.getFieldIndex("fileAddress")).toString();
                    try {
                        FileUtils.deleteWithParents(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // result is set after the try, even when the file deletion threw, so every
                    // listed row reaches the record deletion loop below.
                    r.setInt("result", 1);
                }
                for (Row row : pu.findRows("result", 1)) {
                    UUID id = row.getUuid(row.table.getFieldIndex("ID"));
                    SalesQueries.deleteAttachment(row.getUuid(row.table.getFieldIndex("ID")));
                    FileUtils.deleteCachedImage(id);
                }
            }
        }).start();
    }

    /**
     * Writes attendance detail rows to xs_ywykqcb with the keyed insertRows, replacing by ID with
     * no SFZF check.
     */
    public void syncSalesmanAttendance(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员考勤从表", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KQZBID", "KHID", "DDSJ", "LDSJ", "SBDDS", "SFSC", "XLID",
                "Latitude", "Longitude", "jwdlx", "addr", "dwfs", "dwjd", "dwjl", "kqlx",
                "ztsj", "tdyyid", "xcbftx", "ywyid", "sftd"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "xs_ywykqcb",
                "业务员考勤从表", fields, "ID");
    }

    /**
     * Writes base type rows to xs_baseMode by ID, keeping flagged rows.
     */
    public void syncBaseTypeData(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "基础类型数据", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "fid", "lx", "mc", "gxsj", "sfzf", "sm"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "xs_baseMode",
                "基础类型数据", fields, "ID", false);
    }

    /**
     * Writes salesman tasks to xs_ywyrw by ID, keeping flagged rows.
     */
    public void syncSalesmanTask(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员任务表", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "ywyid", "nf", "yf", "ydxzkh", "ydbfkh", "ydxsje", "gxsj", "sfzf"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "xs_ywyrw",
                "业务员任务表", fields, "ID", false);
    }

    /**
     * Writes salesman route mappings to XS_YWYXLDY with the keyed insertRows, replacing by ID with
     * no SFZF check.
     */
    public void syncSalesmanLineMapping(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员线路对应", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "CompanyGuid", "XLID", "YWYID", "SFZF", "GXSJ"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "XS_YWYXLDY",
                "业务员线路对应", fields, "ID");
    }

    /**
     * Writes price change types to XT_BJLX by ID, keeping flagged rows.
     */
    public final void syncPriceChangeType(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "变价类型", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "BJMC", "BJJC", "BJSX", "BJXX", "SFZF", "CompanyGuid", "PX", "GXSJ"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XT_BJLX",
                "变价类型", fields, "ID", false);
    }

    /**
     * Reports one message id as read. The request is fire-and-forget: a failure is only printed,
     * with no retry and no local change.
     */
    public void markMessageRead(UUID messageIdentifier) {
        List<Map<String, String>> list = new ArrayList<>(1);
        final Map<String, String> insList;
        ValueHelper.putUuidMapAndList(messageIdentifier, (insList = new HashMap<>(1)), "rowid", list, insList);
        try {
            requestWithTimeout("updatejpushmessagereadstate",
                    DesUtils.encrypt(JsonUtil.toJson(list), DesUtils.KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills xs_ywyda with the three listed columns.
     */
    public final void syncSalesmanArchive(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员档案", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "ywyxm", "ywylbid"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "xs_ywyda",
                "业务员档案", fields);
    }

    /**
     * Clears and refills xt_xtcs with the system parameter rows.
     */
    public final void syncParameterSettings(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "系统配置参数", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "XTCSBM", "XTCSMC", "XTCSZ", "EnableEdit", "CompanyGuid"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "xt_xtcs",
                "系统配置参数", fields);
    }

    /**
     * Writes five tables from one reply: xy_clxy, XY_FHJH and XY_KHGDZC keep flagged rows through
     * insertRowsFiltered, while XY_FHJHZX and XY_XYJC use the keyed insertRows with no SFZF check.
     * rs must hold at least five tables, and each table commits separately.
     */
    public final void syncAgreementBundle(ResultSet rs) {
        int rowCount = rs.getTable(0).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客户陈列协议", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "XYBH", "XYMC", "CLCP", "KHID", "SFXYJC", "ZHJCSJ", "XYKSSJ", "XYJSSJ", "XYJE",
                "SYJE", "FHCS", "SYFHCS", "KHYJ", "XYSFWC", "XYWCSJ", "XYWCR", "SFBHGDZC", "SFZF", "XYCJSJ", "XYQDYWYID",
                "SYBID", "YWYID", "MOBILEID", "FHBZ", "YHBZ", "XTBZ", "ISEXAMINE", "SHR", "SHRQ", "XYQDR", "skfs", "skje",
                "skfy", "skfl", "xjje" , "sfsc", "ckid", "HCDID", "XYQDRID"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(rs.getTable(0), "xy_clxy",
                "陈列协议", fields, "id", false);
        rowCount = rs.getTable(1).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议返还计划", rowCount));
        fields.clear();
        columns = new String[]{"ID", "XYID", "CPID", "PPID", "KMID", "SL", "JE", "YHBZ", "XTBZ",
                "XYCJSJ", "CJSJ", "SFZF", "YEAR", "MONTH", "LX", "SYSL", "SYJE"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(rs.getTable(1), "XY_FHJH",
                "陈列协议返还计划", fields, "id", false);
        rowCount = rs.getTable(2).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议返还计划执行", rowCount));
        fields.clear();
        columns = new String[]{"ID", "KHID", "XYID", "FHJHID", "CKCBID", "LX", "CPID", "YSL", "FHSL", "YJE",
                "FHJE", "YHBZ", "XTBZ", "CZR", "CZRID", "ZXSJ", "SFSC"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(rs.getTable(2), "XY_FHJHZX",
                "陈列协议返还计划执行", fields, "id");
        rowCount = rs.getTable(3).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议检查", rowCount));
        fields.clear();
        columns = new String[]{"ID", "XYID", "YWYKQCBID", "KHID", "SFYC", "YHBZ", "JCRQ", "CZR", "CZRID", "MOBILEID", "SFSC"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(rs.getTable(3), "XY_XYJC",
                "陈列协议检查", fields, "id");
        rowCount = rs.getTable(4).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议固定资产", rowCount));
        fields.clear();
        columns = new String[]{"ID", "KHID", "GDZCID", "XYID", "SL", "JE", "CJSJ", "SFZF", "YHBZ"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(rs.getTable(4), "XY_KHGDZC",
                "陈列协议固定资产", fields, "id", false);
    }

    /**
     * Writes staff rows to rs_ygda by ID, keeping flagged rows.
     */
    public final void syncEmployeeArchive(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "员工档案", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "bmid", "bmmc", "ygbm", "ygxm", "zjm", "zwid", "zwmc", "zpdz", "dh", "sfzf", "ywyid"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "rs_ygda",
                "员工档案", fields, "ID", false);
    }

    /**
     * Replaces XS_YHCKDY rows by id with the keyed insertRows.
     */
    public final void syncUserWarehousePermission(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "用户仓库权限", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "yhid", "ckid", "px"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "XS_YHCKDY",
                "用户仓库权限", fields, "id");
    }

    /**
     * Writes card fee rates to XS_SKFLB by ID, keeping flagged rows.
     */
    public final void syncSwipeFeeData(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "刷卡费率数据", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"Id", "SKSKFSID", "SKFL", "SKFDE", "EWMLJ", "SKSKFSMC", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_SKFLB",
                "刷卡费率数据", fields, "ID", false);
    }

    /**
     * Writes region customer divisions to XS_qykhhf by Id, keeping flagged rows.
     */
    public final void syncRegionCustomerDivision(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "区域客户划分", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "QYID", "KHID", "PPID", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_qykhhf",
                "区域客户划分", fields, "Id", false);
    }

    /**
     * Writes region prices to XS_QYJG by Id, keeping flagged rows.
     */
    public final void syncRegionPrice(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "区域价", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "QYID", "CPID", "DJ", "SFZF", "jylsj"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_QYJG",
                "区域价", fields, "Id", false);
    }

    /**
     * Writes special price allocations to XS_TJFP by ID, keeping flagged rows.
     */
    public final void syncSpecialPriceAllocation(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "特价分配", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "TJZBID", "KHID", "KHLBID", "CZRQ", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_TJFP",
                "特价分配", fields, "ID", false);
    }

    /**
     * Writes special prices to XS_TJ by Id, keeping flagged rows.
     */
    public final void syncSpecialPrice(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "特价", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KHID", "CPID", "DJ", "KSRQ", "JSRQ", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_TJ",
                "特价", fields, "Id", false);
    }

    /**
     * Writes business-unit brand mappings to XS_SYBPPDY by Id, keeping flagged rows.
     */
    public final void syncBrandCorrespondence(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "事业部品牌对应", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "sybid", "ppid", "gxsj", "CompanyGuid", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_SYBPPDY",
                "事业部品牌对应", fields, "Id", false);
    }

    /**
     * Builds the URL as JsonUtil.baseUrlFor(name) + '/' + name, so base B and name downloadzckkc
     * give B/downloadzckkc, then posts code as the param through postJson. Both methods are
     * synchronized on this instance, and the same thread holds the lock for both.
     */
    @SneakyThrows
    public synchronized Settings2 fetchFileByName(String zipName, String code) throws UnsupportedEncodingException, MalformedURLException {
        zipName = JsonUtil.baseUrlFor(zipName) + '/' + zipName;
        URL url = new URL(zipName);

        return postJson(url, code);
    }

    /**
     * Splits s on underscores, keeping empty parts, and uses the first three as path segments:
     * x_y_z under base B becomes B/x/y/z. s needs at least two underscores, or indexing eSplits
     * throws ArrayIndexOutOfBoundsException; parts after the third are ignored.
     */
    @SneakyThrows
    public synchronized Settings2 fetchPartitionedFile(String s, String company) {
        String[] eSplits = s.split("_", -1);
        s = JsonUtil.baseUrlFor(s) + '/' + eSplits[0] + '/' + eSplits[1] + '/' + eSplits[2];
        URL url = new URL(s);

        return postJson(url, company);
    }
   /**
    * Keys on CDID rather than ID, so each incoming CDID deletes every stored row with that CDID
    * before the new row is inserted; SFZF-flagged rows are dropped.
    */
   public final void syncUserPermissions(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "用户权限", source.getRowCount()));
      String[] dst = {"ID", "YHZID", "CDID", "CompanyGuid", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "Field9", "Field10", "Field11", "Field12", "Field13", "Field14", "Field15", "Field16", "Field17", "Field18", "Field19", "Field20", "sfzf", "gxsj"};
      ArrayList<Field2> items = new ArrayList<>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XT_YHZQXS", "用户权限", items, "CDID", true);
   }

   /**
    * Clears and refills xs_ydxsph with the sales info rows.
    */
   public void syncSalesmanSales(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员销售信息表", source.getRowCount()));
      String[] dst = new String[]{"ywyid", "ywyxm", "rq", "jrbf", "bybf", "jrxsje", "jrthje", "jrxs", "byxsje", "bythje", "byxs", "jrpm", "bypm"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "xs_ydxsph", "业务员销售信息表", items);
   }

   /**
    * Replaces zc_gdzc rows by id with the keyed insertRows, with no SFZF check.
    */
   public final void syncFixedAssets(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "固定资产类别", source.getRowCount()));
      String[] dst = new String[]{"ID", "ZCMC", "ZCBM", "GGXH", "ZCLBID", "JLDWID", "SL", "DJ", "CD", "GYS", "ZZS", "YHBZ", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "zc_gdzc", "固定资产", items, "id");
   }

   /**
    * Clears and refills XS_YWYYDXSQS with the trend rows.
    */
   public void syncSalesmanMonthlyTrend(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员当月趋势数据信息表", source.getRowCount()));
      String[] dst = new String[]{"YWYID", "ywyxm", "RQ", "je", "cklxid"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "XS_YWYYDXSQS", "业务员当月趋势数据信息表", items);
   }

   /**
    * Replaces zc_gdzclb rows by id with the keyed insertRows.
    */
   public final void syncFixedAssetCategories(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "固定资产类别", source.getRowCount()));
      String[] dst = new String[]{"ID", "FLBID", "ZCLBMC", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "zc_gdzclb", "固定资产类别", items, "id");
   }

   /**
    * Writes attachments to Attachment by ID; flagged attachments delete their stored copy and are
    * not reinserted.
    */
   public final void syncAttachments(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "附件信息", source.getRowCount()));
      String[] dst = new String[]{"ID", "ParentId", "ZBID", "WJLX", "AttachmentTypeId", "FileName", "FileAddress", "WebUrl", "FileExtension", "FileSize", "FileDisplaySize", "Description", "OperatorId", "OperatorDate", "GXSJ", "SFZF", "SFSC", "SFXZ"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "Attachment", "附件信息", items, "ID", true);
   }

   /**
    * Writes finance accounts to CW_KM by ID, keeping flagged rows.
    */
   public final void syncFinanceAccounts(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "财务科目表", source.getRowCount()));
      String[] dst = new String[]{"ID", "KMBM", "KMMC", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "CW_KM", "财务科目表", items, "ID", false);
   }

   /**
    * Writes receivables to CW_YISK by ID, keeping flagged rows; downloadCustomerReceivable deletes
    * the customer's rows before calling this.
    */
   public final void syncCustomerReceivables(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客户应收款", source.getRowCount()));
      String[] dst = new String[]{"ID", "GSID", "RQ", "CKZBID", "SKDID", "KHID", "PPID", "YHID", "KXLX", "JE", "ML", "YE", "SFSR", "BZ", "SFFK", "SFSK", "CompanyGuid", "ZBID", "sfzf"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "CW_YISK", "客户应收款", items, "ID", false);
   }

   /**
    * Writes print templates to printmodel by Id, keeping flagged rows.
    */
   public final void syncReceiptPrintTemplates(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "小票打印模板", source.getRowCount()));
      String[] dst = new String[]{"Id", "mblx", "sfgsh", "mbnr", "mbpz", "gxsj", "sfzf"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "printmodel", "小票打印模板", items, "Id", false);
   }

   /**
    * Writes receipt headers to XS_PTXX by ID; flagged rows are removed and not reinserted.
    */
   public final void syncInvoiceHeaders(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "票头信息", source.getRowCount()));
      String[] dst = new String[]{"ID", "CompanyGuid", "MC", "BZ", "SFZF", "GXSJ", "CJRQ"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_PTXX", "票头信息", items, "ID", true);
   }

   /**
    * Writes code areas to XS_BMQY by ID, keeping flagged rows.
    */
   public final void syncRegionCodes(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "编码区域", source.getRowCount()));
      String[] dst = new String[]{"ID", "QYMC", "PX", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_BMQY", "编码区域", items, "ID", false);
   }

   /**
    * Clears and refills xs_clda with the vehicle rows.
    */
   public final void syncVehicleRecords(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "车辆信息", source.getRowCount()));
      String[] dst = new String[]{"id", "CH", "lxr", "LXDH", "CC", "dw", "PSLX", "BZ", "px", "SFZF", "ckid", "rj"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "xs_clda", "车辆档案", items);
   }

   /**
    * Writes product code area rows to XS_CPBMQYDY by ID, keeping flagged rows.
    */
   public final void syncProductRegionData(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品编码区域数据", source.getRowCount()));
      String[] dst = new String[]{"ID", "QYID", "CPID", "BM", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CPBMQYDY", "产品编码区域数据", items, "ID", false);
   }

   /**
    * Writes product categories to XS_CPLB by ID, keeping flagged rows; syncData later prunes
    * categories with no products.
    */
   public final void syncProductCategories(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品类别", source.getRowCount()));
      String[] dst = new String[]{"ID", "FLBID", "QTBM", "CPLBMC", "PX", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CPLB", "产品类别", items, "ID", false);
   }

   /**
    * Writes promotion details to XS_CXCB by Id, keeping flagged rows.
    */
   public final void syncPromotionItems(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "促销从表", source.getRowCount()));
      String[] dst = new String[]{"id", "CXZBID", "CPID", "SL", "DJ", "SFZCP", "PPID", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CXCB", "促销从表", items, "Id", false);
   }

   /**
    * Writes promotion allocations to XS_CXFP by ID, keeping flagged rows.
    */
   public final void syncPromotionAllocations(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "促销分配", source.getRowCount()));
      String[] dst = new String[]{"ID", "CXZBID", "KHID", "KHLBID", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CXFP", "促销分配", items, "ID", false);
   }

   /**
    * Writes promotion masters to XS_CXZB by Id, keeping flagged rows.
    */
   public final void syncPromotionMaster(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "促销主表", source.getRowCount()));
      String[] dst = new String[]{"ID", "KHID", "KHLBID", "CXMC", "KSRQ", "JSRQ", "DDWSL", "XDWSL", "LX", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CXZB", "促销主表", items, "Id", false);
   }

   /**
    * Writes order finance rows to xs_ddfscwb by id; flagged rows are removed and not reinserted.
    */
   public final void syncOrderFinanceInfo(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "订单附属财务信息表", source.getRowCount()));
      String[] dst = new String[]{"Id", "DDZBID", "LX", "MC", "SFSR", "JE", "BZ", "CompanyGuid", "sfzf"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "xs_ddfscwb", "订单附属财务信息表", items, "id", true);
   }

    /*
     * 下载基础数据
     */
    public boolean syncData() {
        // Runs the full base-data download and returns true only when every step finished. It
        // refuses to start while upload records are pending, stops when paused, checks for a newer
        // app version at most once per calendar day, then calls each download in order; the first
        // exception aborts the rest, though finished steps keep their committed rows and saved
        // times.
        UiHelper.showLoading(context, "数据同步", "正在进行数据下载，请稍候......");
        if (SalesQueries.hasPendingSyncRecords()) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(context, "终端有数据待上传，请转至数据上传手动上传后再同步...");
            return false;
        }
        SalesQueries.purgeExpiredRecords();
        if (SyncManager.paused) {
            UiHelper.dismissProgress();
            return false;
        }
        boolean success = false;
        try {
            // configLoaded stays true for the whole run and is reset in the finally block on every
            // exit from this try, including the early returns.
            AppConfig.configLoaded = true;
            UiHelper.showProgress("正在创建网络连接...");
            // startTime is saved as the last update only after every step succeeds, so downloads
            // keyed on getLastUpdate next time start from this run's beginning.
            Date startTime = DateUtils.now();

            try {
                UiHelper.showProgress("正在检测是否存在新的终端版本......");

                // The version check runs only when the date part of the stored last update differs
                // from today.
                if (DateUtils.parseWithPattern(AppConfig.getLastUpdate(), "yyyy-MM-dd").compareTo(DateUtils.getToday()) != 0) {
                    UiHelper.showProgress("正在请求最新程序地址......");

                    int version = AppUtils.getVersionCode();

                    try {
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("version", version);
                        requestJson.put("appType", "android");
                        requestJson.put("updateType", "1");
                        requestJson.put("key", AppConfig.uuidAltTwo.toString());
                        requestJson.put("yhid", UserSession.userId.toString());

                        String result = DesUtils.encrypt(requestJson.toString(), DesUtils.KEY);

                        String dataByHttp;

                        // The online update query sends version, app type, update type, key and
                        // user id encrypted; on success the reply text is read from remark.
                        Settings2 forStatus = requestWithTimeout("query_fenxiao_update_info", result);

                        if (forStatus != null && forStatus.code == 0) {
                            dataByHttp = forStatus.remark;
                        } else {
                            // 接口请求失败时改用套接字查询
                            SocketClient internal = UiHelper.getServerConfig();

                            // The socket query reports transfer progress through ProgressListener
                            // and sends the same values joined by '*'.
                            internal.progressListener = new ProgressListener();
                            Packet obj = internal.sendQuery(7001, version + "*android*1*" + AppConfig.uuidAltTwo.toString());
                            internal.disconnect();
                            dataByHttp = obj.text;
                        }

                        // The reply is split on '|' keeping empty fields: "u|note|true" gives the
                        // download address u, the dialog text note and the force flag true. An
                        // empty first field means no update is offered.
                        String[] arr = dataByHttp.split("[|]", -1);
                        boolean isForceUpdate = false;

                        if (!arr[0].equals("")) {
                            UiHelper.dismissProgress();

                            if (UiHelper.showConfirmDialog(context, "检测到新版本！", arr[1])) {
                                // A successful package download stops the sync and returns false,
                                // so no data is downloaded in this run.
                                if (FileUtils.downloadWithDefaultListener(context, arr[0], AppUtils.packageName)) {
                                    UiHelper.dismissProgress();
                                    return false;
                                }
                            } else {
                                // The force flag is read only when the reply has at least three
                                // fields. Otherwise the update stays optional.
                                if (arr.length > 2)
                                    isForceUpdate = ConvertUtils.toBoolean(arr[2]);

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
                        // Version-check failures are logged and the data download continues.
                        SalesQueries.writeLog("检测最新版本失败", e.getMessage());
                    }
                }
            } catch (Exception e) {
            }
            UiHelper.showLoading(context, "数据同步", "正在进行数据下载，请稍候......");

            if (SyncManager.paused) {
                UiHelper.dismissProgress();
                return false;
            }

            // The order matters for the category cleanup below, which needs the new products and
            // categories in place; any exception stops the sequence at that step and returns
            // false.
            try {
                downloadSalesmanArchive();
                downloadPendingDeliveryDocs();
                downloadCompanyArchive();
                downloadRegionArchive();
                downloadProductCategory();
                downloadBrandArchive();
                downloadBrandProductMapping();
                downloadBusinessBrandMapping();
                downloadProductArchive();
                downloadMeasureUnits();
                downloadCompetitorCategories();
                downloadCompetitorArchive();
                downloadCustomerCategories();
                downloadCustomerTypes();
                downloadRegionPrice();
                downloadRegionCustomerDivision();
                downloadLineArchive();
                downloadCustomerArchive();
                downloadNewCustomerArchive();
                downloadCustomerReturnReport();
                downloadWarehouseArchive();
                downloadWarehouseAuth();
                downloadInventory();
                downloadPromotionMaster();
                downloadPromotionTable();
                downloadPromotionAllocation();
                downloadOrderFinanceInfo();
                downloadVehicleInfo();
                downloadSalesmanRoutes();
                downloadReminders();
                downloadSpecialPrice();
                downloadSpecialPriceAllocation();
                downloadEnumParameters();
                downloadSystemParams();
                // Display agreements are downloaded only while UserSession.isSyncing is set.
                if (UserSession.isSyncing) {
                    downloadDisplayAgreement(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()));
                }

                downloadYwySalesInfo();
                downloadYwySalesTendency();
                downloadCodeArea();
                downloadProductCodeArea();
                downloadFinanceAccounts();
                downloadFileTypes();

                downloadSalesmanAttendance();
                downloadLineMapping();
                downloadFixedAssetCategories();
                downloadFixedAssets();
                downloadBaseTypes();
                downloadYwyTask();
                downloadPriceTypes();
                downloadStaffArchive();
                downloadReceiptHeader();
                downloadPrintModel();
                downloadAttachmentInfo();
                downloadUserPermissions();
                downloadUserConfig();


            } catch (Exception e) {
                UiHelper.showMessage(context, "更新数据时出错。" + e.getMessage());
                UiHelper.dismissProgress();
                return false;
            }

            // 清除没有产品的子类别及没有子类别的顶级类别
            try {

                // The download steps above have stored the fresh category and product rows, so the
                // cleanup below sees them.
                DbUtils.beginTransaction2();

                DbUtils.executeSql("delete from xs_cplb where id not in ( select cplbid from xs_cpda ) and flbid<>'00000000-0000-0000-0000-000000000000'; ");

                DbUtils.executeSql(" delete from xs_cplb where id not in( \tselect flbid from xs_cplb where flbid <>'00000000-0000-0000-0000-000000000000' ) and flbid = '00000000-0000-0000-0000-000000000000'; ");

                DbUtils.commitTransaction();


            } catch (RuntimeException ex) {
                // Both cleanup deletes share one transaction; a failure rolls them back and is
                // only logged, so the sync still counts as successful.
                DbUtils.rollbackTransaction();
                SalesQueries.writeLog("清除类别失败", ex.getMessage() + "\n" + ex.getMessage());
            }

            AppConfig.setLastUpdate(DateUtils.format2(startTime, "yyyy-MM-dd HH:mm:ss"));

            UiHelper.dismissProgress();
            UiHelper.showToast("数据下载成功！最后更新时间为：" + DateUtils.getNowDateTime());

            // The finish broadcast is limited to this app's package through setPackage.
            Intent i = new Intent("action.ixrilor.basedataDownloadFinish");
            i.setPackage(AppUtils.packageName);
            context.sendBroadcast(i);

            success = true;
        } catch (Exception e) {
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
     * Before writing, deletes details and headers of stored orders with ZT 104, or SFZF 1 and ZT
     * not 105, in one transaction. Details go first because their delete selects order ids from
     * XS_DDZB. New headers are then written by id with flagged rows dropped, plus any optional
     * columns the reply carries.
     */
    public final void syncOrders(Table table) {
        try {
            DbUtils.beginTransaction2();
            // Must run before the XS_DDZB delete below, since its subquery finds the orders in
            // XS_DDZB.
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
        int i = 0, max = tbFields.length;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        if (table.fieldNames.contains("sfdjclkc"))
            fields.add(new Field2("sfdjclkc"));

        if (table.fieldNames.contains("psywyid"))
            fields.add(new Field2("psywyid"));

        if (table.fieldNames.contains("clid"))
            fields.add(new Field2("clid"));

        if (table.fieldNames.contains("sfyxy"))
            fields.add(new Field2("sfyxy"));

        insertRowsFiltered(table, "XS_DDZB", tableName, fields, "id", true);
    }

    /**
     * Writes customers to XS_KHDA by ID, keeping flagged rows; the Object array is passed as
     * String.format's varargs and fills %1$s and %2$s.
     */
    public final void syncCustomers(Table table) {
        String tableName;
        String[] tbFields = new String[]{"ID", "KHLBID", "CLID", "QYID", "KHBH", "KHMC", "ZJM", "LXR", "YZBM", "XXDZ", "DH", "CZ", "DZYJ", "BZ", "SFZF", "SPKH", "KHYE", "Latitude", "Longitude", "BaiDuLat", "BaiDuLng", "XLID", "KHJFXS", "khdwdz", "KHLXID", "BMQYID", "sfscyh", "sklbid", "DDWXS", "ZHBFSJ", "ZHBFDCSJ", "AQQKJE", "DZRQ", "AQQKTS", "BFZQ", "ALiLat", "ALiLng", "jskhid", "YYZZH", "SFPZTKH"};


        Object[] strArray = new Object[2];
        tableName = "客户档案";
        strArray[0] = tableName;
        strArray[1] = table.getRowCount();

        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", strArray));

        List<Field2> fields = new ArrayList<Field2>();
        int i = 0, max = tbFields.length;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        if (table.fieldNames.contains("isprinttmbarcode"))
            fields.add(new Field2("isPrintTmBarcode"));

        insertRowsFiltered(table,
                "XS_KHDA",
                tableName,
                fields, "ID", false);
    }

    /**
     * Updates existing xs_khda rows from every reply column except id, matching on id; ids missing
     * locally change no row. endTransaction in finally rolls back unless setTransactionSuccessful
     * was reached, so a failing row undoes the whole batch.
     */
    public final void syncCustomerPoints(final Table table) {
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客户积分日报", Integer.valueOf(table.getRowCount())));


        if (table.getRowCount() > 0) {
            List<String> fields = table.fieldNames;
            String[] bindValues = new String[table.getFieldCount()];
            String pk = "id";
            String tableName = "xs_khda";

            SQLiteDatabase db = DbUtils.getDatabase();

            db.beginTransaction();
            try {

                StringBuilder sql = new StringBuilder();
                // For a reply with columns id, a and b the statement becomes UPDATE xs_khda SET
                // a=?,b=? where id = ?, with id bound at position 3.
                sql.append("UPDATE ").append(tableName).append(" SET ");

                int index = 0;

                for (String columnName : fields) {
                    if (columnName.toLowerCase().equals(pk.toLowerCase()))
                        continue;

                    sql.append(index > 0 ? "," : "").append(columnName).append("=?");
                    index++;
                }

                sql.append(" where ").append(pk).append(" = ?");

                SQLiteStatement stmt = db.compileStatement(sql.toString());

                int rowCount = table.getRowCount();
                for (int i = 0; i < rowCount; i++) {

                    Row row = table.getRow(i);
                    index = 0;
                    for (String columnName : fields) {
                        if (columnName.toLowerCase().equals(pk.toLowerCase()))
                            continue;
                        index++;

                        Object value = row.getValue(row.table.getFieldIndex(columnName));
                        // Null values are bound as empty strings.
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
                db.endTransaction();
            }
        }
    }

    /**
     * Writes route mappings to XS_XLDY by ID inside one transaction; any RuntimeException rolls
     * back and is rethrown with the caption.
     */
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

        SQLiteDatabase db = DbUtils.getDatabase();
        try {
            DbUtils.beginTransaction2();
            final String pk = "ID";
            final String tblName = "XS_XLDY";
            if (table.getRowCount() > 0) {

                StringBuilder builder = new StringBuilder();

                builder.append("INSERT").append(" INTO ").append(tblName).append('(');

                // The insert columns come from the reply's own fields, so every column the server
                // sends must exist in XS_XLDY.
                List<Field2> columns = table.getFields();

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
                        stmt.bindString(idx++, row.getString(column.name));
                    }

                    // 先删除旧记录，作废的记录不再插入
                    DbUtils.delete2(tblName, " " + pk + " = ?", new String[]{row.getString(row.table.getFieldIndex(pk))});

                    // A row with SFZF true only deletes its stored copy; one with SFZF false is
                    // inserted again.
                    if (!row.getBoolean("SFZF"))
                        stmt.executeInsert();
                }
            }

            DbUtils.commitTransaction();
        } catch (final RuntimeException e) {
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
        // Downloads one customer's display agreements since the time stored under xy_clxy_ plus
        // the customer id. On online failure the socket work runs on the single-thread executor
        // with a four-second wait, whose TimeoutException or ExecutionException leaves through
        // @SneakyThrows.
        final DateText sr = SalesQueries.getSyncRecord("xy_clxy_" + customerId);
        UiHelper.showProgress("正在下载陈列协议...");
        HashMap<String, String> parameter = new HashMap<String, String>();

        parameter.put("ywyid", UserSession.salesmanGuid.toString());
        parameter.put("yhid", UserSession.userId.toString());
        parameter.put("gxsj", sr.dateText);
        parameter.put("khid", customerId.toString());

        List<HashMap<String, String>> obj = new ArrayList<HashMap<String, String>>();

        obj.add(parameter);

        final String convertedJson = JsonUtil.toJson(obj);

        UiHelper.showProgress("正在下载陈列协议......");

        try {
            Settings2 forStatus = requestWithTimeout("download_clxy", DesUtils.encrypt(convertedJson, DesUtils.KEY));
            if (forStatus.code == 0) {
                // The new time is set before syncing but saved only after syncAgreementBundle
                // returns.
                sr.setDateText(DateUtils.now());
                syncAgreementBundle(forStatus.source);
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

                UiHelper.showProgress(String.format(ValueHelper.concatThree("正在解压", "陈列协议", "数据(%1$s)......"), Integer.valueOf(dataOfCompress.length)));
                // This path builds Settings2 straight from the gunzipped text.
                return new Settings2(new String(JsonUtil.gunzip(dataOfCompress), "UTF-8"));
            }
        }).get(4L, TimeUnit.SECONDS);

        try {
            // A non-zero code or a failing sync leaves the stored time unchanged.
            if (dataBySocket.code != 0)
                throw new Exception(dataBySocket.remark);

            sr.setDateText(DateUtils.now());
            syncAgreementBundle(dataBySocket.source);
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
        // Writes sales detail history to xs_ckcbhis by Id, keeping flagged rows; fhjhid is
        // appended when the reply's field map has it.
        List<Field2> fields = new ArrayList<Field2>();
        String[] tbFields = new String[]{"Id", "CKZBID", "CPID", "PPID", "SCRQ", "SL", "DJ", "JE", "XSLX", "CXZBID", "PromotionGroup", "SFZF", "SLJFXS", "JEJFXS", "JF", "XTDJ", "CKCKID", "BJLX", "ddcbid", "bz", "jgjb", "ywycbj"};

        fields.clear();
        int i = 0, max = tbFields.length;

        while (true) {
            if (i >= max) break;
            i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1);
        }

        if (table.fieldMap.containsKey("fhjhid".toLowerCase()))
            fields.add(new Field2("fhjhid"));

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
        // Writes order detail rows to XS_CKCB by ID with flagged rows dropped; fhjhid is appended
        // when the reply has it.
        String tableName = "订单对应的要货单明细";

        String[] tbFields = new String[]{"Id", "CKZBID", "DDZBID", "CPID", "PPID", "SCRQ", "SL", "DJ", "JE", "XSLX", "SFSC", "CXZBID", "PromotionGroup", "SFZF", "SLJFXS", "JEJFXS", "JF", "XTDJ", "CKCKID", "BJLX", "DDCBID", "BZ", "jgjb", "hrscrq", "dhcbid", "dyyscrq", "DSL", "ZSL", "XSL", "DDW", "ZDW", "XDW", "XSDWLX"};

        List<Field2> fields = new ArrayList<Field2>();

        // The loop body is empty; the index returned by addItemAndSum is the only thing that
        // advances i.
        for (int i = 0, max = tbFields.length; i < max; i = ValueHelper.addItemAndSum(tbFields[i], fields, i, 1)) ;

        if (table.fieldNames.contains("fhjhid"))
            fields.add(new Field2("fhjhid"));


        insertRowsFiltered(table, "XS_CKCB",
                tableName,
                fields, "ID", true);
    }
}
