package app.sales.query;

import android.content.ContentValues;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.api.ApiResult;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.CacheCleaner;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.sales.Bill2;
import app.sales.Customer;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.SalesOrderHeader;
import app.sales.SettlementRecord;
import app.config.AppConfig;
import app.config.AttendanceRecord;
import app.config.OrderType;
import app.config.OrderType2;
import app.config.UserSession;
import app.location.LocationInfo;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import common.json.JsonUtil;
import app.util.bind.ValueHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.UUID;
import org.json.JSONObject;

public class SalesQueries {

  public static String[] columnNames2;

  public static void uploadVisitRecords(Table attendRecord) {
    for (Row row : attendRecord.rows) {
      UUID id = row.getUuid(row.table.getFieldIndex("id"));
      UUID GUID_EMPTY = GuidHelper.emptyGuid();
      UUID GUID_EMPTY_0 = GuidHelper.emptyGuid();
      Date DATE_OF_DEFAULT_2 = DateUtils.defaultDate();
      Date DATE_OF_DEFAULT_3 = DateUtils.defaultDate();
      Date DATE_OF_DEFAULT_4 = DateUtils.defaultDate();
      BigDecimal BIGDECIMAL_ZERO = BigDecimal.ZERO;
      GUID_EMPTY = row.getUuid(row.table.getFieldIndex("ID"));
      String string1 = row.getString(row.table.getFieldIndex("addr"));
      BigDecimal bigDecimal18 = row.getDecimal(row.table.getFieldIndex("alilat"), -1);
      BigDecimal bigDecimal19 = row.getDecimal(row.table.getFieldIndex("alilng"), -1);
      int i12 = row.getInt(row.table.getFieldIndex("bflx"));
      BigDecimal bigDecimal20 = row.getDecimal(row.table.getFieldIndex("gzsc"), -1);
      int i13 = row.getInt(row.table.getFieldIndex("jwdlx"));
      double d23 = row.getDecimal(row.table.getFieldIndex("latitude"), -1).doubleValue();
      double d24 = row.getDouble(row.table.getFieldIndex("longitude"), -1);
      String string3 = row.getString(row.table.getFieldIndex("mobileid"));
      BigDecimal bigDecimal21 = row.getDecimal(row.table.getFieldIndex("qdjd"), -1);
      Date DATE_OF_DEFAULT_5 = row.getDate(row.table.getFieldIndex("qdsj"));
      String string5 = row.getString(row.table.getFieldIndex("qtAddr"));
      BigDecimal bigDecimal22 = row.getDecimal(row.table.getFieldIndex("qtjd"), -1);
      int i14 = row.getInt(row.table.getFieldIndex("qtjwdlx"));
      BigDecimal qtLatitude = row.getDecimal(row.table.getFieldIndex("qtlatitude"), -1);
      BigDecimal qtLongitude = row.getDecimal(row.table.getFieldIndex("qtlongitude"), -1);
      Date DATE_OF_DEFAULT_6 = row.getDate(row.table.getFieldIndex("qtsj"));
      Date DATE_OF_DEFAULT_7 = row.getDate(row.table.getFieldIndex("rq"));
      int i15 = row.getInt(row.table.getFieldIndex("SJBFKHS"));
      int i16 = row.getInt(row.table.getFieldIndex("jwdlx"));
      Boolean boolean7 = row.getBoolean("isUpload");
      int i17 = row.getInt(row.table.getFieldIndex("week"));
      UUID GUID_EMPTY_6 = row.getUuid(row.table.getFieldIndex("ywyid"));
      f.g.b.t jsonObject4 = new f.g.b.t();
      jsonObject4.a("ID", jsonObject4.a((Object) GUID_EMPTY.toString())); // 主键
      jsonObject4.a("YWYID", jsonObject4.a((Object) GUID_EMPTY_6.toString())); // 业务员id
      jsonObject4.a("RQ", jsonObject4.a((Object) DateUtils.formatDate(DATE_OF_DEFAULT_7))); // 日期
      jsonObject4.a("QDSJ", jsonObject4.a((Object) DateUtils.formatDateTime(DATE_OF_DEFAULT_5)));
      jsonObject4.a("QTSJ", jsonObject4.a((Object) DateUtils.formatDateTime(DATE_OF_DEFAULT_6)));
      jsonObject4.a("SJBFKHS", jsonObject4.a(Integer.valueOf(i15)));
      jsonObject4.a("BFLX", jsonObject4.a(Integer.valueOf(i12)));
      jsonObject4.a("Latitude", jsonObject4.a(Double.valueOf(d23)));
      jsonObject4.a("Longitude", jsonObject4.a(Double.valueOf(d24)));
      jsonObject4.a("jwdlx", jsonObject4.a(Integer.valueOf(i16)));
      jsonObject4.a("addr", jsonObject4.a((Object) string1));
      jsonObject4.a("mobileId", jsonObject4.a((Object) string3));
      jsonObject4.a("QTLatitude", jsonObject4.a((Object) qtLatitude.toPlainString()));
      jsonObject4.a("QTLongitude", jsonObject4.a((Object) qtLongitude.toPlainString()));
      jsonObject4.a("QTJD", jsonObject4.a((Object) bigDecimal22.toPlainString()));
      jsonObject4.a("QTAddr", jsonObject4.a((Object) string5));
      jsonObject4.a("QDJD", jsonObject4.a((Object) bigDecimal21.toPlainString()));
      jsonObject4.a("week", jsonObject4.a(Integer.valueOf(i17)));
      jsonObject4.a("gzsc", jsonObject4.a((Object) bigDecimal20.toPlainString()));
      jsonObject4.a("QTjwdlx", jsonObject4.a(Integer.valueOf(i14)));
      jsonObject4.a("AliLng", jsonObject4.a((Object) bigDecimal19.toPlainString()));
      jsonObject4.a("AliLat", jsonObject4.a((Object) bigDecimal18.toPlainString()));
      ApiResult resultSet1 = ValueHelper.createQuery("api_User_saveYWYKQZB", DesUtils.encrypt(jsonObject4.toString(), "YOUR_KEY"));
      if (resultSet1.code == 0)
        setUploadFlag(id, true);
    }
  }

  public static Table loadPlanDetail(UUID planId, UUID xy, UUID cust) {
    try {
      JSONObject jSONObject = new JSONObject();
      jSONObject.put("fhjhid", cust.toString());
      jSONObject.put("khid", planId.toString());
      jSONObject.put("xyid", xy.toString());
      ApiRequest apiRequest = new ApiRequest();
      ApiResult resultSet = apiRequest.requestWithTimeout("list_clxy_fhjhzx_mx", DesUtils.encrypt(jSONObject.toString(), "YOUR_KEY"));
      if (resultSet.code == 0) {
        Table table = resultSet.source.getTable(0);
        CurrentApplication.singleThreadExecutor.execute(new DeliveryPlanSyncTask(table));
        return resultSet.source.getTable(0);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return DbUtils.queryHelper("SELECT * FROM XY_FHJHZX WHERE KHID = ? AND XYID = ? AND FHJHID = ?", new String[]{planId.toString(), xy.toString(), cust.toString()}).getTable(0);
  }

  public static synchronized void uploadStockChecks(boolean feedback) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("SFSC", "-1");
    DbUtils.update2("XS_PDZB", contentValues, "SFSC = ? AND  YWYID = ? ", new String[]{ConvertUtils.boolToString(false), UserSession.salesmanGuid.toString()});
    // Stays false for the rest of the run once any upload has failed
    boolean bool = true;
    Table table = DbUtils.queryHelper("SELECT * FROM XS_PDZB WHERE SFSC <> 1 AND YWYID = ?", new String[]{UserSession.salesmanGuid.toString()}).getTable(0);
    for (Row row : table.rows) {
      UUID dId = row.getUuid(row.table.getFieldIndex("ID"));
      Table table1 = DbUtils.queryHelper("SELECT * FROM XS_PDCB WHERE ZBID = ? AND SFSC <> 1 ", new String[]{dId.toString()}).getTable(0);
      SalesOrderStore salesOrderStore = new SalesOrderStore();
      SalesOrderHeader dto = salesOrderStore.findOrder(dId);
      dto.lines = salesOrderStore.findItems(dId);
      boolean b = salesOrderStore.uploadOrder(dto);
      if (b) {
        Boolean uploadFlag = true;
        UUID czbUUID = dto.id;
        String[] args = new String[]{ConvertUtils.boolToString(uploadFlag), czbUUID.toString()};
        DbUtils.executeWithArgs("update xs_pdzb set sfsc = ? where id = ?", args);
        DbUtils.executeWithArgs("update xs_pdcb set sfsc = ? where ZBID = ?", args);
      } else {
        SocketClient socketClient = UiHelper.getServerConfig();
        for (Row row1 : table1.rows) {
          UUID id = row1.getUuid(row1.table.getFieldIndex("ID"));
          try {
            Packet packet1 = socketClient.sendQuery(90022, "[" + JsonUtil.toJson(row1) + "]");
            if (packet1 != null) {
              if (packet1.type == 0 && !packet1.text.equals(""))
                setRecordDeleteFlag("XS_PDCB", id, 1);
              continue;
            }
          } catch (RuntimeException runtimeException) {
            if (!feedback)
              throw new RuntimeException(runtimeException.toString());
          }
          bool = false;
        }
        try {
          if (bool == false) {
            DbUtils.executeStatement("UPDATE XS_PDZB SET SFSC = ? WHERE ID = ?", new String[]{ConvertUtils.boolToString(false), dId.toString()});
            continue;
          }
          String str = row.getString(row.table.getFieldIndex("bz"));
          str = UiHelper.sanitizeFileName(str);
          row.values[row.table.getFieldIndex("bz")] = str;
          Packet packet1 = socketClient.sendQuery(90021, "[" + JsonUtil.toJson(row) + "]");
          if (packet1 == null) {
            DbUtils.executeStatement("UPDATE XS_PDZB SET SFSC = ? WHERE ID = ?", new String[]{ConvertUtils.boolToString(false), dId.toString()});
            continue;
          }
          if (packet1.type == 0 && !packet1.text.equals("")) {
            setRecordDeleteFlag("xs_pdzb", dId, 1);
            continue;
          }
          ApiResult apiResult = JsonUtil.parse(packet1.text);
          if (!feedback)
            throw new RuntimeException(apiResult.name);
          UiHelper.showToast(apiResult.name);
        } catch (RuntimeException runtimeException) {
          if (!feedback) {
            throw new RuntimeException(runtimeException.getMessage());
          }
        }
        bool = false;
      }
    }
  }

  public static void uploadSysLogs() {
    byte b = 20;
    Table table = queryPendingSysLogs(20);
    if (table.getRowCount() <= 0)
      return;
    try {
      uploadSysLogs2();
    } catch (Exception exception) {
      byte b1 = 1;
      SocketClient socketClient = UiHelper.getServerConfig();
      while (true) {
        table = queryPendingSysLogs(b);
        if (table.getRowCount() > 0) {
          Packet packet = socketClient.sendQuery(20101, JsonUtil.toJson(table));
          if (packet == null) {
            socketClient.disconnect();
            return;
          }
          if (packet.type == 0) {
            for (Row row : table.rows) {
              UUID id = row.getUuid(row.table.getFieldIndex("id"));
              String str1 = " UPDATE SysLog SET IsUpLoad = 1 WHERE Id = ? ";
              String[] arrayOfString = new String[b1];
              arrayOfString[0] = id.toString();
              CacheCleaner.executeUpdate(str1, arrayOfString);
            }
            continue;
          }
          ApiResult apiResult = JsonUtil.parse(packet.text);
          String str = ValueHelper.concatStrings("日志数据上传失败，错误信息：", apiResult.name);
          throw new RuntimeException(str);
        }
        break;
      }
      socketClient.disconnect();
    }
  }

  public static BigDecimal getPrepaidBalance(UUID ppid, UUID khid) {
    String str;
    if (UserSession.isFirstLoad) {
      str = "SELECT sum(JRYSK) FROM XS_PPKHYE WHERE KHID = ? AND PPID = ?";
    } else {
      str = "SELECT sum(JRYSK - JRYISK) FROM XS_PPKHYE WHERE KHID = ? AND PPID = ? ";
    }
    BigDecimal bigDecimal = DbUtils.queryDecimal(str, new String[]{khid.toString(), ppid.toString()});
    return bigDecimal;
  }

  public static void cancelStockOut(UUID parentId) {
    Bill2 bill2 = Bill2.findById(parentId);
    bill2.details = SalesDetail2.findByBillId(parentId);
    bill2.settlement = SettlementRecord.findByWarehouseId(parentId);
    SalesBillDraft salesBillDraft = new SalesBillDraft();
    salesBillDraft.orderUuid = bill2.orderUuid;
    salesBillDraft.remark = "";
    salesBillDraft.totalAmount = bill2.totalAmount;
    salesBillDraft.id = bill2.id;
    int i = OrderType.fromCode(bill2.orderCode).ordinal();
    switch (i) {
      case 2:
        salesBillDraft.goodsLines.add(bill2);
        break;
      case 3:
        salesBillDraft.otherLines.add(bill2);
        break;
      case 8:
        salesBillDraft.exchangeLines.add(bill2);
        break;
      case 11:
        salesBillDraft.giftLines.add(bill2);
        break;
      case 15:
        salesBillDraft.returnLines.add(bill2);
        break;
    }
    ApiResult resultSet = (new SaleOrderService()).saveSaleOrder(salesBillDraft);
    if (resultSet.code >= 0) {
      DbUtils.execute("update xs_ckcwb set sfsc ='1' where ckzbid = '" + parentId.toString() + "'");
      DbUtils.execute("update xs_ckcb set sfsc ='1' where ckzbid = '" + parentId.toString() + "'");
      DbUtils.execute("update xs_ckzb set sfsc = '1' where id = '" + parentId.toString() + "'");
    }
  }

  public static Table findSubjectByCode(String kmbm) {
    String str = "SELECT [ID],[KMBM],[KMMC],[SFZF] FROM [CW_KM] where kmbm = ? order by KMBM";
    ResultSet resultSet = DbUtils.queryHelper(str, new String[]{kmbm});
    if (resultSet.getTableCount() > 0 && resultSet.getTable(0).rows.size() > 0)
      return resultSet.getTable(0);
    return null;
  }

  public static BigDecimal getDailyTotal(Date date) {
    BigDecimal bigDecimal = BigDecimal.ZERO;
    Date date1 = DateUtils.parseDate(DateUtils.formatDate(date) + " 00:00:00");
    Date date2 = DateUtils.addDays(date1, 1);
    Table table = queryOutbound("", date1, date2, true, 2);
    for (Row row : table.rows) {
      int i = row.getInt(row.table.getFieldIndex("CKLXID"));
      if (i == 303 || i == 317 || i == 304 || i == 309) {
        if (i == 304) {
          bigDecimal = bigDecimal.subtract(row.getDecimal(row.table.getFieldIndex("HJJE"), -1));
        } else {
          bigDecimal = row.getDecimal(row.table.getFieldIndex("HJJE"), -1).add(bigDecimal);
        }
      }
    }
    return bigDecimal.setScale(2, RoundingMode.HALF_UP);
  }

  public static Table queryOutboundOrders(UUID printId, int mode) {
    int ddlx = 0;
    int cklx = 0;
    switch (mode) {
      case 1:
        ddlx = OrderType2.CLDD.code;
        cklx = OrderType.CLXS.code;
          break;
      case 2:
        ddlx = OrderType2.HHDD.code;
        cklx = OrderType.ZDCXHH.code;
          break;
      case 3:
        ddlx = OrderType2.ZDHHD.code;
        cklx = OrderType.HH.code;
          break;
      case 4:
        ddlx = OrderType2.ZDTHDD.code;
        cklx = OrderType.TH.code;
          break;
      case 0:
        ddlx = OrderType2.PTDD.code;
        cklx = OrderType.XS.code;
    }
    String sql = "SELECT ? DDLX,A.DDZBID ID,IFNULL(B.YWYXM,?) YWYXM,A.RQ,A.HJJE ZJE,A.BZ,IFNULL(B.DDBH,'0000') DDBH,A.YWYID, A.ID CKZBID FROM XS_CKZB A LEFT JOIN XS_DDZB B ON A.DDZBID = B.ID WHERE A.ID IN (SELECT DISTINCT HCDID FROM XS_CKZB WHERE PRINTID = ? AND CKLXID = ?) ";
    ResultSet resultSet = DbUtils.queryHelper(sql, new String[]{ValueHelper.concatIntString(ddlx, ""), UserSession.salesmanCode, printId.toString(), ValueHelper.concatIntString(cklx, "")});
    return resultSet.getTable(0);
  }

  public static Table findSubjectByPrefix(String code) {
    String sql= "SELECT [ID],[KMBM],[KMMC],[SFZF] FROM [CW_KM] where kmbm like ?  order by KMBM";
    ResultSet resultSet = DbUtils.queryHelper(sql, new String[]{code + "%"});
    if (resultSet.getTableCount() > 0) {
      boolean b = resultSet.getTable(0).rows.size() > 0;
      return b ? resultSet.getTable(0) : null;
    }
    return null;
  }

  public static BigDecimal getUnitPrice(UUID guid, UUID productID, UUID brandID) {
    String sql  = "SELECT a.dj FROM XS_QYJG A  inner JOIN xs_qykhhf B ON B.QYID = A.QYID WHERE B.KHID = ? AND A.CPID = ? and b.ppid = ? and b.sfzf = '0' and a.sfzf = '0' ";
    String[] args = new String[] { guid.toString(), productID.toString(), brandID.toString() };
    BigDecimal bigDecimal = DbUtils.queryDecimal(sql, args);
    if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0)
      return bigDecimal;
    String sql1 = "SELECT DJ FROM XS_QYJG A inner JOIN XS_QYKHHF B ON B.QYID = A.QYID WHERE B.KHID = ? AND A.CPID = ? AND B.PPID = '00000000-0000-0000-0000-000000000000' and A.SFZF = 0 and b.sfzf = 0 ";
    String[] args1 = new String[]{guid.toString(), productID.toString()};
    bigDecimal = DbUtils.queryDecimal(sql1, args1);
    return bigDecimal;
  }

  public static UUID saveVisitRecord(UUID parentID, UUID recordID, int flag) {
    try {
      if (recordID == null || recordID.equals(GuidHelper.emptyGuid())) {
        writeLog("保存客户拜访明细出错", "khid 为空");
        return GuidHelper.emptyGuid();
      }
      UUID payableId = findLatestCheckinId(parentID, recordID);
      if (payableId != null)
        return payableId;
      payableId = GuidHelper.generateGuidNow();
      Date qdsj = DateUtils.now();
      String latitude = "0.00", longitude = "0.00", locationTypeNo = "0", address = "", positionMode = "未能正常定位", positionLatitude = "-1.0";
      String positionLongitude = "-1.0";
      LocationInfo location = AppConfig.cachedSettingsA;
      if (location != null) {
        latitude = String.valueOf(location.latitude);
        longitude = String.valueOf(location.longitude);
        address = location.resolveAddress();
        positionLatitude = String.valueOf(location.accuracy);
        locationTypeNo = "1";
        try {
          Row row = loadCustomerDetail(recordID).getRow(0);
          double d3 = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
          double d4 = row.getDouble(row.table.getFieldIndex("AliLng"), -1);
          // Distance stays 0 when the customer has no stored coordinates
          double d5 = 0.0D;
          if (d3 != 0.0D) {
            d5 = calculateDistance(location.longitude, location.latitude, d4, d3);
          }
          positionLongitude = String.valueOf(d5);
          positionMode = location.locationTypeName;
        } catch (Exception exception) {
          positionMode = "未正确获取到客户坐标";
          writeLog("计算与客户距离时出错", exception.toString());
        }
      }
      AttendanceRecord salesBillGift = new AttendanceRecord();
      salesBillGift.id = payableId;
      salesBillGift.zoneId = parentID;
      salesBillGift.customerId = recordID;
      salesBillGift.startTime = qdsj;
      salesBillGift.endTime = qdsj;
      salesBillGift.submitted = false;
      UUID routeId = AppConfig.getRouteId();
      if (routeId.equals(GuidHelper.emptyGuid())) {
        Customer customer = Customer.findById(recordID);
        if (customer.getStocks().size() > 0) {
          routeId = customer.stocks.get(0).id;
        } else {
          routeId = AppConfig.getRouteId();
        }
      } else {
        routeId = AppConfig.getRouteId();
      }
      salesBillGift.routeId = routeId;
      salesBillGift.attendanceType = flag;
      salesBillGift.latitude = new BigDecimal(latitude);
      salesBillGift.longitude = new BigDecimal(longitude);
      salesBillGift.address = address;
      salesBillGift.locationType = ConvertUtils.toInt(locationTypeNo);
      salesBillGift.setPositionLatitude(new BigDecimal(positionLatitude));
      salesBillGift.setPositionLongitude(new BigDecimal(positionLongitude));
      salesBillGift.positionMode = positionMode;
      salesBillGift.inRange = 0;
      salesBillGift.salesmanId = UserSession.salesmanGuid;
      JsonUtil.save(salesBillGift);
      JsonUtil.store(salesBillGift);
      return payableId;
    } catch (RuntimeException runtimeException) {
      writeLog("保存客户拜访明细出错", runtimeException.toString());
      return null;
    }
  }

}
