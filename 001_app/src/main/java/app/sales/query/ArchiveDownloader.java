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

// Downloads sales archive data from the server and stores each result table.
public class ArchiveDownloader {
    public MainActivity context = null;

    public boolean downloadMeasureUnits() throws Exception {

        if (AppConfig.downloadDisabled) return false;

        UiHelper.showProgress("正在下载计量单位...");
        HashMap<String, String> filter = new HashMap<>();
        String key = UserSession.salesmanGuid.toString();
        DateText m3 = StateStore.load("XS_jldw");
        filter.put("gxsj", m3.dateText);
        filter.put("ywyid", key);

        ArrayList<HashMap<String, String>> args = new ArrayList<>();
        args.add(filter);
        String param = ValueHelper.serializeData(args);
        try {
            Date m2 = DateUtils.now();
            Table packSizeTable;
            Settings2 w;
            UiHelper.showProgress("正在下载计量单位......");
            w = requestDownload("Download_XS_JLDW", param);
            if (w.code == 0) {
                packSizeTable = w.source.getTable(0);
            } else {
                SocketClient ss = UiHelper.getServerConfig();//获取服务器参数设置
                if (!ss.isConnected()) {//未成功登录，重新登录一次
                    ss.connect();
                }
                byte[] filterBytes = ss.request(DownloadType.DOWNLOAD_XS_JLDW.code, param);
                ss.disconnect();

                UiHelper.showProgress(String.format("正在解压计量单位数据(%1$s)......", filterBytes.length));
                String str = new String(ValueHelper.decompress(filterBytes), "UTF-8");
                w = ValueHelper.parseResult(str);
                if (w.code == 0) {
                    packSizeTable = w.source.getTable(0);
                } else {
                    throw new Exception(w.name);
                }
            }
            syncMeasureUnits(packSizeTable);
            m3.setDateText(m2);
            StateStore.save(m3);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean downloadCompetitorArchive() throws Exception {

        if (AppConfig.downloadDisabled) return false;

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

    public boolean downloadCompetitorCategories() throws Exception {

        if (AppConfig.downloadDisabled) return false;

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

    public boolean downloadInventory() throws Exception {

        if (AppConfig.downloadDisabled) return false;

        UiHelper.showProgress("正在下载产品库存...");
        HashMap<String, String> filter = new HashMap<>();

        String key = UserSession.salesmanGuid.toString();

        DateText m3 = StateStore.load("XS_KC");

        filter.put("ywyid", key);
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

    public boolean downloadCustomerArchive() throws Exception {

        if (AppConfig.downloadDisabled) return false;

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

    public boolean downloadNewCustomerArchive() throws Exception {

        if (AppConfig.downloadDisabled) return false;

        UiHelper.showProgress("正在下载新添加客户档案...");

        String salesman = UserSession.salesmanGuid.toString();

        String param;

        JSONObject data = new JSONObject();
        data.put("ywyid", salesman);

        param = data.toString();

        Table packSizeTable;
        UiHelper.showProgress("正在下载新添加客户档案......");

        Settings2 w = requestWithTimeout("download_xs_khdatemp", DesUtils.encrypt(param, "CHANGEME"));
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

        syncNewCustomers(packSizeTable);
        return true;
    }

    public boolean downloadCustomerReturnReport() throws Exception {

        if (AppConfig.downloadDisabled) return false;

        UiHelper.showProgress("正在下载客户订还货日报...");
        HashMap<String, String> filter = new HashMap<>();

        UserSession.salesmanGuid.toString();

        filter.put("khid", GuidHelper.emptyGuid().toString());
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
            syncCustomerDailyReport(packSizeTable);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean downloadCustomerCategories() throws Exception {

        if (AppConfig.downloadDisabled) return false;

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

    public boolean downloadCustomerTypes() throws Exception {

        if (AppConfig.downloadDisabled) return false;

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

    public boolean downloadReminders() throws Exception {

        if (AppConfig.downloadDisabled) return false;

        UiHelper.showProgress("正在下载提醒信息...");
        HashMap<String, String> m = new HashMap<>();

        DateText m3 = StateStore.load("XS_TXXX");

        m.put("ywyid", UserSession.salesmanGuid.toString());
        m.put("gxsj", m3.dateText);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(m);
        String param = ValueHelper.serializeData(list);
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

    public boolean downloadEnumParameters() throws Exception {

        if (AppConfig.downloadDisabled) return false;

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

}
