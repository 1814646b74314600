package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.config.AppConfig;
import app.config.DateText;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.data.PriceList;
import app.data.ResultSet;
import app.data.Row;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbConnection;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import common.json.JsonUtil;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {

    public static PriceList getStockProducts(UUID categoryId, UUID customerId, UUID businessType) {
        UUID customerTypeId = DbUtils.queryUuid(" SELECT KHLBID FROM XS_KHDA  WHERE ID = ? ", new String[]{customerId.toString()});
        String sql = "SELECT distinct 0 RowID,"
                + "A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,"
                + "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, "
                + ((UserSession.isUploading || UserSession.hasCompanyInfo) ? " IFNULL(KC.SCRQ,'2000-01-01')" : "'2000-01-01'")
                + " ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, "
                + "F.ID BrandId, F.PPMC BrandName,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, "
                + "A.SLJFXS, A.JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,"
                + "'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 oldQuantity,a.cplbid as cplbid,g.flbid as flbid,'0000000002' as cpdlbmc , "
                + "a.zjtm zjtm,a.zdwtm zdwtm,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,'' zcpid ,'' dhcbid,'' hhbh, 0 zsl,C.JLDWMC ddw,"
                + "ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, "
                + "A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, "
                + "(case (select 1 from xs_ckzb where id in "
                + "(select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) "
                + "when 1 then 1 "
                + "else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) "
                + "and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, "
                + "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, "
                + "g.cplbmc as cplbmc FROM XS_CPDA A "
                + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                + "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid "
                + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                + " INNER JOIN XS_PP F ON F.ID = E.PPID "
                + "INNER JOIN XS_TJ I ON A.ID = I.CPID "
                + "left join xs_cplb g on g.id = a.cplbid INNER JOIN XS_TJFP J ON I.ID = J.TJZBID LEFT JOIN XS_KC KC ON KC.CPID = A.ID WHERE A.SFZF = 0 AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') and (kc.ckid = ? or ? = ? ) AND (CPLBID = ? or ? = ? ) AND (J.KHID = ? OR J.KHLBID = ? OR (J.KHID = '00000000-0000-0000-0000-000000000000' AND J.KHLBID = '00000000-0000-0000-0000-000000000000')) AND I.KSRQ <= ? AND I.JSRQ >= ? ";

        boolean config = AppConfig.isHistorySaleTopShow();
        sql = ValueHelper.newBuilder(sql).append((config ? " order by lsxs desc, g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc " : " order by g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ")).toString();

        PriceList result = DbUtils.queryHelper(sql,
                new String[]{customerId.toString(),
                        customerId.toString(),
                        businessType.toString(),
                        businessType.toString(),
                        GuidHelper.emptyGuid().toString(),
                        categoryId.toString(),
                        categoryId.toString(),
                        GuidHelper.emptyGuid().toString(),
                        customerId.toString(),
                        customerTypeId.toString(),
                        DateUtils.getTodayString(),
                        DateUtils.getTodayString()

                }).getTable(0);

        return result;
    }

    public static PriceList getProductCategories(UUID businessType, UUID customerId) {
        UUID customerTypeId = DbUtils.queryUuid(" SELECT KHLBID FROM XS_KHDA  WHERE ID = ? ", new String[]{businessType.toString()});
        String sql = "SELECT A.ID, A.flbid as flbid , A.QTBM, A.CPLBMC, A.PX, count(distinct b.id) count,"
                + "0 tip FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                + "INNER JOIN XS_TJ C ON B.ID = C.CPID INNER JOIN XS_TJFP D ON D.TJZBID = C.ID "
                + "INNER JOIN XS_PPCPDY DY ON DY.CPID = B.ID "
                + "where (D.khid = ? or D.khlbid = ? or (D.khid = '00000000-0000-0000-0000-000000000000' and D.khlbid = '00000000-0000-0000-0000-000000000000')) "
                + "and C.jsrq >= ? and C.ksrq <= ? "
                + "GROUP BY A.ID ";
        String str = sql + "  ORDER BY PX , CPLBMC COLLATE LOCALIZED asc ";

        String[] args = new String[]{businessType.toString(), customerTypeId.toString(), DateUtils.getTodayString(), DateUtils.getTodayString()};

        PriceList result = DbUtils.queryHelper(str, args).getTable(0);

        if (customerId != null) {
            result.getFieldIndex("count");
            Long sum = result.sumField("count", -1);
            fillCategorySummaryRow(result, customerId, sum.intValue(), "全部");
        }

        return result;
    }

    /**
     * 调整库存
     *
     * @param productId       商品ID
     * @param add             增加数量
     */
    public static void adjustStock(UUID bussinessTypeId, UUID productId, int add) {
        int spsx = getSpsx(productId);
        if (spsx == 1) {
            return;
        }

        String sql = "select id,(ZRKC + RKSL - CKSL + TZSL-ycksl) kykc,ycksl from xs_kc where ckid = ? and cpid = ? order by scrq";
        PriceList kykcList = DbUtils.queryHelper(sql, new String[]{bussinessTypeId.toString(), productId.toString()}).getTable(0);
        for (Row row : kykcList.rows) {
            int kykc = row.getInt(row.table.getFieldIndex("kykc"));
            int ycksl = row.getInt(row.table.getFieldIndex("ycksl"));
            ContentValues values = new ContentValues();
            values.put("kykc", kykc + add);
            values.put("ycksl", ycksl - add);
            DbUtils.update2("xs_kc", values, "id=?", new String[]{row.getString(row.table.getFieldIndex("id"))});
            break;
        }
    }

    /**
     * 上传考勤
     */
    public static void uploadAttendance() {
        PriceList mainTable = SalesQueries.getSalesmanRecords(GuidHelper.emptyGuid());
        if (mainTable.rows.size() <= 0) {
            return;
        }
        try {
            uploadVisitRecords(mainTable);
        } catch (Exception e) {
            writeLog("终端：上传业务员考勤主表出错", e.getMessage());
        }
        SocketClient clientConfig = UiHelper.getServerConfig();

        for (Row row : mainTable.rows) {
            UUID id = row.getUuid(row.table.getFieldIndex("id"));

            StringBuilder jsonBuilder = new StringBuilder("[");
            jsonBuilder.append(JsonUtil.toJson(row));
            jsonBuilder.append("]");

            Packet p = clientConfig.sendQuery(10101, jsonBuilder.toString());
            if (p == null) {
                continue;
            }
            else if (p.type != 0) {
                Settings2 packet = JsonUtil.parseResult(p.text);
                throw new RuntimeException(packet.name);
            } else {
                setUploadFlag(id, true);
            }
        }
        clientConfig.disconnect();
    }

    /**
     * 获取资产分类
     */
    public static PriceList getAssetCategories(String fl) {
        String sql = "SELECT A.ID " +
                ", A.ZCLBMC " +
                ", COUNT(distinct B.ID) COUNT " +
                ", 0 TIP FROM ZC_GDZCLB A " +
                "LEFT JOIN ZC_GDZC B on B.ZCLBID = A.ID " +
                "WHERE A.FLBID = ? " +
                "AND A.SFZF = '0' " +
                "AND B.SFZF = '0'" +
                "GROUP BY A.ID , A.ZCLBMC";
        PriceList priceList = DbUtils.queryHelper(sql, new String[]{fl}).getTable(0);

        priceList.getFieldIndex("COUNT");
        Long sum = priceList.sumField("COUNT", -1);
        Row row = priceList.newRow();
        row.setUuid("ID", GuidHelper.emptyGuid());
        row.values[row.table.getFieldIndex("ZCLBMC")] = "全部";
        row.setInt("COUNT", sum.intValue());
        row.setInt("TIP", 0);
        priceList.insertRow(row, 0);

        return priceList;
    }

    public static void uploadSysLogs2() {

        while(true) {

            PriceList logs = queryPendingSysLogs(20);

            if (logs.getRowCount() <= 0) {
                return;
            }

            JsonArray array = new JsonArray();

            for (Row model : logs.rows) {
                int uploadFlag = 0;
                GuidHelper.emptyGuid();
                DateUtils.now();

                UUID id = model.getUuid(model.table.getFieldIndex("id"));
                Date date = model.getDate(model.table.getFieldIndex("date"));
                String exception = model.getString(model.table.getFieldIndex("exception"));
                String logger = model.getString(model.table.getFieldIndex("logger"));
                String message = model.getString(model.table.getFieldIndex("message"));

                JsonObject jo = new JsonObject();
                jo.addProperty("Id", id.toString());
                jo.addProperty("Date", DateUtils.formatDateTime(date));
                jo.addProperty("Logger", logger);
                jo.addProperty("Message", message);
                jo.addProperty("Exception", exception);
                jo.addProperty("IsUpLoad", uploadFlag == 1);

                array.add(jo);
            }

            String data = DesUtils.encrypt(array.toString(), "CHANGE_ME");

            if (ValueHelper.createQuery("api_User_saveSysLog", data).code == 0) {
                for (Row model : logs.rows) {
                    UUID id = model.getUuid(model.table.getFieldIndex("id"));
                    String sql2 = " UPDATE SysLog SET IsUpLoad = 1 WHERE Id = ? ";
                    DbConnection.exec(sql2, new String[]{id.toString()});
                }
            } else {
                return;
            }
        }
    }

    /**
     * 获取出货单列表
     *
     * @param id 业务员ID
     */
    public static PriceList getShipmentOrders(UUID id) {
        String sql;
        String[] args;
        if (UserSession.currentSaleType == DeliveryMode.PeiSong || UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
            sql = "SELECT  B.KHMC, A.CKLXMC, A.HJJE " +
                    "FROM XS_CKZB A " +
                    "INNER JOIN XS_KHDA B " +
                    "ON A.KHID = B.ID " +
                    "WHERE A.SFSC <> 1 " +
                    "AND A.CKLXID = 312 ";
            args = null;
        } else {
            sql = "SELECT  B.KHMC, A.CKLXMC, A.HJJE " +
                    "FROM XS_CKZB A " +
                    "INNER JOIN XS_KHDA B " +
                    "ON A.KHID = B.ID " +
                    "WHERE A.SFSC <> 1 " +
                    "AND A.YWYID = ? " +
                    "AND A.CKLXID = 312 ";
            args = new String[]{id.toString()};
        }

        return DbUtils.queryHelper(sql, args).getTable(0);
    }

    /**
     * 获取GPS未上传记录
     */
    public static PriceList getUnuploadedGps(UUID id, int i) {
        String sql = " SELECT  A.* " +
                "FROM XS_Gps A " +
                "WHERE A.IsUpLoad = 0 " +
                "AND SalerId = ?";
        if (i > 0) {
            sql = ValueHelper.newBuilder(sql).append("ORDER BY [DATE] ASC ").append(" limit ").append(i).toString();
        } else {
        sql = ValueHelper.newBuilder(sql).append("ORDER BY [DATE] ASC ").toString();
    }

        String[] args = {id.toString()};

        DbConnection.open();
        Cursor cursor = DbConnection.database.rawQuery(sql, args);
        ResultSet resultSet = new ResultSet(cursor);

        return resultSet.getTable(0);
    }

    public static void uploadDeliveryOrders(boolean isSpecialType)
    {
        try {
            if(uploadPendingOrders()){
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isOk = true;

        {
            // 设置上传标志
            String sql = "UPDATE XS_HHDD SET SFSC=-1 WHERE SFSC = '0' ";
            DbUtils.executeSql(sql);
        }

        PriceList orders = DbUtils.query("SELECT * FROM XS_HHDD WHERE SFSC = -1 order by rq ").getTable(0);

        if (orders.getRowCount() == 0) { // 没有单据
            return;
        }

        SocketClient clientConfig = UiHelper.getServerConfig();

        for (Row headOrder : orders.rows) {
            UUID oldID = headOrder.getUuid(headOrder.table.getFieldIndex("ID")); // 主单主键

            // 根据主单主键读取单据表体
            {
                String s1 = "SELECT * FROM XS_HHDDCB WHERE HHZBID = ?";
                ResultSet rsDrCb = DbUtils.queryHelper(s1, new String[]{oldID.toString()});
                PriceList drCb = rsDrCb.getTable(0);

                for (Row row : drCb.rows) {
                    String s = UiHelper.sanitizeFileName(row.getString(row.table.getFieldIndex("bz"))); // bz字段是字符串
                    row.values[row.table.getFieldIndex("bz")] = s;
                    UUID cbId = row.getUuid(row.table.getFieldIndex("ID")); // 表体主键
                    StringBuilder jsonBuilder = new StringBuilder("[");
                    jsonBuilder.append(JsonUtil.toJson(row));
                    jsonBuilder.append("]");
                    try {
                        Packet p = clientConfig.sendQuery(31102, jsonBuilder.toString());
                        if (p == null) {
                            isOk = false;
                            continue;
                        } else if (p.type != 0 || p.text.equals("")) {
                            Settings2 settings2 = JsonUtil.parseResult(p.text);
                            throw new RuntimeException(settings2.name);
                        } else {
                            {
                                String sql = "UPDATE XS_HHDDCB SET SFSC = '1' WHERE ID = ?";
                                DbUtils.executeStatement(sql, new String[]{cbId.toString()});
                            }
                        }
                    } catch (Exception e) {
                        if (!isSpecialType) {
                            throw new RuntimeException(e.toString());
                        }
                        isOk = false;
                    }
                }
            }

            {
                String sql3 = "SELECT * FROM XS_CKCWB WHERE CKZBID = ? ";
                ResultSet rsCkcwb = DbUtils.queryHelper(sql3, new String[]{oldID.toString()});
                PriceList ckcwbList = rsCkcwb.getTable(0);

                for (Row row : ckcwbList.rows) {
                    if (!isOk) {
                        continue;
                    }
                    try {
                        String jsonString = "[" + JsonUtil.toJson(row) + "]";
                        Packet p = clientConfig.sendQuery(31103, jsonString);

                        if (p == null) {
                            continue;
                        } else if (p.type != 0 || p.text.equals("")) {
                            Settings2 settings2 = JsonUtil.parseResult(p.text);
                            if (!isSpecialType) {
                                throw new RuntimeException(settings2.name);
                            } else {
                                UiHelper.showToast(settings2.name);
                            }
                            isOk = false;
                            continue;
                        }

                        {
                            UUID cwId = row.getUuid(row.table.getFieldIndex("ID"));
                            int sfsc = 1;
                            ContentValues values = new ContentValues();
                            values.put("sfsc", sfsc);
                            DbUtils.update2("XS_CKCWB", values, "ID = ?", new String[]{cwId.toString()});
                        }
                    } catch (Exception e) {
                        if (!isSpecialType) {
                            throw new RuntimeException(e.getMessage());
                        } else {
                            isOk = false;
                        }
                    }
                }
            }
            if (isOk) { // 表体和出库表体均上传成功
                try {
                    String s = UiHelper.sanitizeFileName(headOrder.getString(headOrder.table.getFieldIndex("bz"))); // bz字段跟上面一样，均为字符串
                    headOrder.values[headOrder.table.getFieldIndex("bz")] = s;
                    StringBuilder jsonBuilder = new StringBuilder("[");
                    jsonBuilder.append(JsonUtil.toJson(headOrder));
                    jsonBuilder.append("]");
                    Packet p = clientConfig.sendQuery(31101, jsonBuilder.toString());

                    if (p == null) {
                        continue;
                    } else if (p.type != 0 || p.text.equals("")) {
                        Settings2 settings2 = JsonUtil.parseResult(p.text);
                        if (!isSpecialType) {
                            throw new RuntimeException(settings2.name);
                        } else {
                            UiHelper.showToast(settings2.name);
                        }
                        isOk = false;
                        continue;
                    } else {
                        {
                            String sql = "UPDATE XS_HHDD SET SFSC = '1' WHERE ID = ?";
                            DbUtils.executeStatement(sql, new String[]{oldID.toString()});
                        }
                    }
                } catch (Exception e) {
                    if (!isSpecialType) {
                        throw new RuntimeException(e.getMessage());
                    } else {
                        isOk = false;
                    }
                }
            }
        }
    }

    public static String getShortageMessage(UUID orderId)
    {
        String msg = "";

        String sql = "SELECT D.CPMC FROM XS_HHDD A" +
                " INNER JOIN XS_HHDDCB B ON A.ID = B.HHZBID" +
                " LEFT JOIN XS_KHDHKC C ON C.KHID = A.KHID AND C.PPID = B.PPID" +
                " AND C.CPID = B.CPID AND C.XSLX = B.XSLX\t" +
                "INNER JOIN XS_CPDA D ON B.CPID = D.ID \tWHERE (B.SL > C.SL OR C.ID IS NULL) " +
                " AND A.ID = ?";

        ResultSet rs = DbUtils.queryHelper(sql, new String[]{orderId.toString()});

        if (rs.getTableCount() > 0) {
            PriceList kzcList = rs.getTable(0);

            if (kzcList.rows.size() > 0) {
                String cpmcs = "";

                for (Row row : kzcList.rows) {
                    cpmcs = ValueHelper.appendFieldReturn(row.table, "CPMC", row, ValueHelper.newBuilder(cpmcs), "\n");
                }

                if (!"".equals(cpmcs)) {
                    msg = cpmcs + "等产品订还货库存不足以进行红冲。";
                } else {
                    msg = cpmcs;
                }
            }
        }
        return msg;
    }

    /**
     * 读取 sys_sjgx 中该表的更新时间，无记录时为 1900-01-01
     */
    public static DateText getSyncRecord(String tablename) {
        PriceList kcSystem = DbUtils.queryHelper("select * from sys_sjgx where id = ?", new String[]{tablename}).getTable(0);
        DateText dateTime = new DateText();
        if (kcSystem.getRowCount() <= 0) {
            dateTime.note = tablename;
            dateTime.dateText = "1900-01-01";
        } else {
            Row system = kcSystem.getRow(0);
            dateTime.note = tablename;
            int kcxtcsGxsj = system.table.getFieldIndex("gxsj");
            String kcGxsjDate = system.getString(kcxtcsGxsj);
            dateTime.dateText = kcGxsjDate;
        }
        return dateTime;
    }

    public static PriceList getCustomerProducts(UUID customerId, int ckxh, UUID categoryId) {

        String sqlString = "SELECT DISTINCT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel," +
                " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, " +
                "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                " A.ZLHSBL ProductConvertRate," +
                (UserSession.hasCompanyInfo ? " I.SCRQ " : " '2000-01-01' ") +
                " ProduceDate,0 Quantity,? XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                " A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid, A.TM barcode, " +
                "0 PdClm , 0 PdZt , 0 PDLX , '' bz , '' PromotionID,A.CPLBID CPLBID,CPLB.FLBID FLBID," +
                "0 DSL, 0 XSL,0 ZSL, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw," +
                "D.jldwmc xdw, 0 XTDJ FROM ( " +
                "SELECT CPID, CKZBID, SCRQ FROM XS_CKCB " +
                "UNION ALL " +
                "SELECT CPID, CKZBID, SCRQ FROM XS_CKCBHIS " +
                "WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB ) " +
                ") I " +
                "INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB " +
                "UNION ALL " +
                "SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS " +
                "WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B " +
                "ON I.CKZBID = B.ID " +
                "inner join xs_cpda A ON I.CPID = A.ID " +
                "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                "INNER JOIN XS_PP F ON F.ID = E.PPID " +
                "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
                "LEFT JOIN XS_CPLB CPLB ON CPLB.ID = A.CPLBID " +
                " WHERE B.KHID = ? " +
                "AND B.CKLXID = ? " +
                "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') \n" +
                " order by CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";

        String MakeType = String.valueOf(ckxh);
        String[] args = new String[]{
                MakeType,
                customerId.toString(),
                MakeType,
                categoryId.toString(),
                categoryId.toString()
        };

        PriceList product = DbUtils.queryHelper(sqlString, args).getTable(0);
        return product;
    }



}
