package app.sales.query;

import android.database.sqlite.SQLiteStatement;

import app.config.DateText;
import app.config.DownloadType;
import app.config.SyncSettings;
import app.config.UserSession;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.db.DatabaseManager;
import app.main.MainActivity;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;
import codec.json.JsonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

/**
 * 归档下载工具
 */
public class ArchiveDownloader {

  public MainActivity context = null;

  // region 归档下载
  /**
   * 下载用户仓库权限
   */
  public boolean downloadWarehouseAuth() throws Exception {
    if (AppConfig.downloadDisabled) {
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
      String msg = rt.message;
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
    DateText dt = SalesQueries.getSyncRecord("xs_ywykqcb");
    Map<String, Object> map = new HashMap<>();
    map.put("ywyid", UserSession.salesmanGuid.toString());
    String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);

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
      throw new Exception(rt.message);
    }
    syncSalesmanAttendance(rt.source.getTable(0));

    return true;
  }

  /**
   * 下载业务员线路对应
   */
  public boolean downloadSalesmanRoutes() throws Exception {
    DateText dt = SalesQueries.getSyncRecord("XS_YWYXLDY");
    Map<String, Object> map = new HashMap<>();
    map.put("ywyid", UserSession.salesmanGuid.toString());
    String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);
    Table dt1 = null;

    Date downloadTime = DateUtils.now();
    try {
      UiHelper.showProgress("正在下载业务员线路对应......");
      Settings2 rt = requestWithTimeout("DownloadXSYWYXLDY", DesUtils.encrypt(params, "YOUR_KEY"));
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
    String msg = rt.message;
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
    if (AppConfig.downloadDisabled) {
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
      String msg = rt.message;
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
    try {
      DbUtils.beginTransaction();
      DbUtils.delete(tableName, null, null);

      StringBuilder sb = new StringBuilder();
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
      SQLiteStatement stmt = DatabaseManager.getDatabase().compileStatement(sb.toString());
      for (int r = 0; r < dt.getRowCount(); ++r) {
        Row dr = dt.getRow(r);
        index = 0;
        for (Field2 column : columns) {
          ++index;
          //noinspection ConstantConditions
          stmt.bindString(index, dr.getString(column.name));
        }
        //noinspection ConstantConditions
        stmt.executeInsert();
      }
      DbUtils.commitTransaction();
    } catch (RuntimeException e) {
      DbUtils.rollbackTransaction();
      throw new RuntimeException(String.format("同步%1$s失败。错误信息：%2$s", caption, e.getMessage()));
    }
  }

  public final void downloadSystemParams() throws Exception {
    {
      Settings2 rt;
      try {
        UiHelper.showProgress("正在下载系统参数......");
        rt = requestWithTimeout("downloadxtxtcs", "");
        if (rt.code == 0) {
          syncSystemParams(rt.source.getTable(0));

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
    if (buf.length <= 1) {
      return;
    }
    Settings2 rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
    String msg = rt.message;
    if (rt.code != 0) {
      throw new Exception(msg);
    }

    syncSystemParams(rt.source.getTable(0));
  }

  /**
   * 下载客户预收款历史
   */
  public boolean downloadPrepaymentHistory(String updateTime, UUID customerId) {
    Map<String, Object> map = new HashMap<>();
    map.put("ywyid", UserSession.salesmanGuid.toString());
    map.put("gxsj", updateTime);
    map.put("khid", customerId.toString());

    List<Map<String, Object>> maps = new ArrayList<>();
    maps.add(map);

    String params = JsonUtil.toJson(maps);
    try {
      Settings2 rt = requestWithTimeout("download_yushoukuan_history", DesUtils.encrypt(params, "YOUR_KEY"));
      if (rt.code == 0) {
        syncPrepaymentHistory(rt.source);
        return true;
      }
      SalesQueries.logError("在线下载预收款历史返回错误！", "后台信息：" + rt.message);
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
      UiHelper.showError(errMsg);
      return false;
    }

    ResultSet rs;
    try {
      Settings2 rt = JsonUtil.parseResult(new String(JsonUtil.decompress(buf), "UTF-8"));
      rs = rt.source;
      if (rt.code != 0) {
        UiHelper.showError(rt.message);
        return false;
      }
    } catch (Exception e) {
      errMsg = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压用户预收款历史时出错。错误信息："));
      UiHelper.showError(errMsg);
      return false;
    }
    syncPrepaymentHistory(rs);
    return true;
  }

  public final boolean downloadUserPermissions() throws Exception {
    if (AppConfig.downloadDisabled) {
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
    String msg = rt.message;
    if (rt.code != 0) {
      throw new Exception(msg);
    }
    this.syncUserPermissions(rt.source.getTable(0));

    return true;
  }

  public boolean downloadReceiptHeader() {
    try {
      DateText dt = SalesQueries.getSyncRecord("XS_PTXX");
      Map<String, Object> map = ValueHelper.newLoggedMap("正在下载票头信息......");
      Date downloadTime = DateUtils.now();

      String params = ValueHelper.putAndSerializeList(map, "gxsj", dt.dateText, map);

      try {
        Settings2 rt = new ArchiveDownloader().requestWithTimeout("download_xs_ptxx", DesUtils.encrypt(params, "YOUR_KEY"));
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
      rt = JsonUtil.parseResult(EncodingUtils.getString(JsonUtil.decompress(buf), "UTF-8"));
      final String msg = rt.message;
      if (rt.code != 0) {
        throw new Exception(msg);
      }

      syncInvoiceHeaders(rt.source.getTable(0));
      dt.setDateText(downloadTime);
      SalesQueries.saveSyncRecord(dt);

      return true;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final void downloadFixedAssets() throws Exception {
    if (AppConfig.downloadDisabled) {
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
        rt = requestWithTimeout("download_zc_gdzc", DesUtils.encrypt(params, "YOUR_KEY"));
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
      throw new Exception(rt.message);
    }
    syncFixedAssets(rt.source.getTable(0));
    dt.setDateText(DateUtils.now());
    SalesQueries.saveSyncRecord(dt);
  }

  public final void downloadBaseTypes() {
    Map<String, Object> map = new HashMap<>();
    map.put("gxsj", SyncSettings.getBaseModeUpdateTime());
    List<Map<String, Object>> maps = new ArrayList<>();
    maps.add(map);

    final String params = JsonUtil.toJson(maps);
    try {
      Settings2 rt1 = requestWithTimeout("Download_BaseMode", DesUtils.encrypt(params, "YOUR_KEY"));
      UiHelper.showProgress("正在下载基础类型数据......");

      if (rt1.code == 0) {
        ResultSet rs = rt1.source;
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
        UiHelper.showMessage(context, rt.message);
        return;
      }
      syncBaseTypeData(rt.source.getTable(0));
    } catch (Exception e) {
      UiHelper.dismissProgress();
      UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("解压基础类型数据时出错。错误信息：")));
    }
  }
  // endregion
}
