package app.sales.query;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Field2;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.DbUtils;
import app.config.UserSession;
import app.config.AppConfig;
import app.config.OrderType;
import app.config.ProductInfo;
import app.sales.SalesDocument;
import app.net.Settings2;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util.bind.ValueHelper;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

// Static queries for order lines, products, customers, category filter rows and printed documents.
public class SalesQueries {
    static {
        // Reading these triggers AppConfig's static initialization.
        UUID configKeyOne = AppConfig.uuidKeyOne;
        UUID configKeyTwo = AppConfig.uuidKeyTwo;
    }

    public static String[] columnNames = {
        "历史订单", "历史处理单", "历史还货单", "历史换货单", "历史退货单"
    };
    public static String lastErrorMessage = "未盘点产品";
    public static String[] columnNames2 = {
        "历史销售", "历史处理", "历史还货", "历史换货", "历史退货"
    };
    public static int[] columnTypes = {303, 317, 309, 312, 304};

    public static Table loadOrderLines(UUID orderGuid) {
        String[] args = {orderGuid.toString()};
        ResultSet resultSet = DbUtils.query("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,A.SL Quantity,'' XSQuantity,A.JE Amount,B.CPMC ProductNameOld, A.PPID BrandId,E.PPMC BrandName,B.TM barcode,A.GSID GSID,0 Price,a.xslx SaleType, b.zjldwid,ifnull(h.jldwmc, '') zjldw,B.SFXSNXGJG SFXSNXGJG, b.zjhsbl,b.zdsj,b.zgsj, a.bz , 0 xtdj, 0 jgjb,B.cplbid,cplb.flbid flbid,B.zjm,B.zjtm,B.ZDWTM, 0 dsl, 0 zsl, 0 xsl, '2000-01-01' producedate , B.spsx spsx FROM XS_HHDDCB A inner join xs_cpda B ON B.ID = A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid LEFT JOIN XS_PP E ON E.ID = A.PPID LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID WHERE A.HHZBID = ? order by productName COLLATE LOCALIZED asc ", args);
        if (resultSet.tableCount() > 0) {
            Table table = resultSet.getTable(0);
            if (table.rows.size() > 0) {
                return table;
            }
        }

        ResultSet resultSetHis = DbUtils.query("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,A.SL Quantity,'' XSQuantity,A.JE Amount,B.CPMC ProductNameOld, A.PPID BrandId,E.PPMC BrandName,B.TM barcode,A.GSID GSID,0 Price,a.xslx SaleType, b.zjldwid,ifnull(h.jldwmc, '') zjldw,B.SFXSNXGJG SFXSNXGJG, b.zjhsbl,b.zdsj,b.zgsj, a.bz , 0 xtdj, 0 jgjb,B.cplbid,cplb.flbid flbid,B.zjm,B.zjtm,B.ZDWTM, 0 dsl, 0 zsl, 0 xsl, '2000-01-01' producedate FROM XS_HHDDCBHIS A inner join xs_cpda B ON B.ID = A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid LEFT JOIN XS_PP E ON E.ID = A.PPID LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID WHERE A.HHZBID = ? order by productName COLLATE LOCALIZED asc ", args);
        if (resultSetHis.tableCount() > 0) {
            Table table = resultSetHis.getTable(0);
            if (table.rows.size() > 0) {
                return table;
            }
        }

        return null;
    }

    public static String getBrandName(UUID productGuid) {
        String[] args = {productGuid.toString()};
        String brandName = "select a.ppmc from xs_pp a\nleft join xs_sybppdy b on a.id = b.ppid\nleft join xs_ywyda c on b.sybid = c.ywylbid\nwhere a.sfzf = 0 \nand b.sfzf = '0' \nand c.id = '";
        brandName = ValueHelper.appendToString(ValueHelper.newBuilder(brandName), UserSession.salesmanGuid,
                "' and (a.id = a.SKDYPP or a.SKDYPP = '00000000-0000-0000-0000-000000000000') and a.id = ? ");
        return DbUtils.queryStringArgs(brandName, args);
    }

    public static int getAvailableStock(UUID productGuid) {
        String sql = " SELECT DISTINCT SUM(ZRKC+RKSL-CKSL+TZSL - ycksl) KYKC FROM  XS_KC A WHERE CPID = ? AND CKID = ? GROUP BY CPID";
        String[] args = {productGuid.toString(), UserSession.companyId.toString()};
        return DbUtils.queryInt(sql, args);
    }

    public static Table loadWarehouseOptions() {
        String[] args = {UserSession.companyId.toString()};
        Table table = DbUtils.query("SELECT '00000000-0000-0000-0000-000000000000' ID,'合计车辆库存' CKMC UNION ALL SELECT ID, CKMC  FROM XS_CK WHERE ZCCKID = ? ", args).getTable(0);
        return table;
    }

    public static synchronized void processStockDocuments() {
        ResultSet resultSet = DbUtils.query("select id,rq,cklxid from xs_ckzb where sfsc != '1' order by rq");
        if (resultSet.tableCount() <= 0) {
            return;
        }
        Table table = resultSet.getTable(0);
        int rowCount = table.rowCount();
        for (int i = 0; i < rowCount; i++) {
            Row row = table.getRow(i);
            int orderType = row.getInt(row.table.indexOf("cklxid"));
            UUID orderGuid = row.getUuid(row.table.indexOf("id"));
            OrderType orderTypeEnum = OrderType.fromCode(orderType);
            int val = orderTypeEnum.ordinal();
            // Ordinals 2, 3, 8 and 15 are uploaded as orders; 7, 9, 10 and 11 have their own uploads.
            if (val != 2 && val != 3 && val != 15) {
                switch (val) {
                    case 7:
                    case 9:
                    case 10:
                        uploadOutbound(orderTypeEnum, orderGuid);
                        continue;
                    case 8:
                        break;
                    case 11:
                        uploadOrderOrFail(orderGuid);
                        continue;
                    default:
                        continue;
                }
            }
            uploadOrder(orderTypeEnum, orderGuid);
        }
    }

    public static int getSpsx(UUID productGuid) {
        Table table = getProductDetail(productGuid);
        int spsx = 0;
        int rowCount = table.rowCount();
        if (rowCount > 0 && table.fieldNames.contains("spsx")) {
            Row row = table.getRow(0);
            spsx = row.getInt(row.table.indexOf("spsx"));
        }
        return spsx;
    }

    public static int getOrderSourceType(UUID orderGuid) {
        String[] args = {orderGuid.toString()};
        Table sourceTable = DbUtils.query("select * from xs_ddzb where id = ?", args).getTable(0);
        int sourceType = 2605;
        if (sourceTable.rowCount() > 0 && sourceTable.fieldNames.contains("djly")) {
            Row row = sourceTable.getRow(0);
            sourceType = row.getInt(row.table.indexOf("djly"));
        }
        return sourceType;
    }

    public static Table loadCategoryCounts(UUID selectedCategoryGuid) {
        int newProductCount = DbUtils.queryIntValue("select count(a.id) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0 where sfxp = '1' and dkwlx <> '2202'");
        int focusCount = DbUtils.queryIntValue("select count(a.id) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0  where sfzd = '1' and dkwlx <> '2202'");
        int featureCount = DbUtils.queryIntValue("select count(a.id) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0  where spsx = '1' and dkwlx <> '2202'");
        String sql = "";
        sql = sql + "SELECT '" + AppConfig.uuidKeyThree + "' ID,'" + AppConfig.uuidKeyThree + "' FLBID,'0000' QTBM,'新品' CPLBMC,0 PX, " + newProductCount + " count,0 tip UNION ALL ";
        sql = sql + "SELECT '" + AppConfig.uuidKeyFour + "' ID,'" + AppConfig.uuidKeyFour + "' FLBID,'0000' QTBM,'重点' CPLBMC,1 PX, " + focusCount + " count,0 tip UNION ALL ";
        sql = sql + "SELECT '" + AppConfig.uuidKeySeven + "' ID,'" + AppConfig.uuidKeySeven + "' FLBID,'0000' QTBM,'费用' CPLBMC,2 PX , " + featureCount + " count,0 tip UNION ALL ";
        sql = sql + " SELECT A.ID,'" + AppConfig.uuidKeyThree
                + "' FLBID,A.QTBM, A.CPLBMC, 3 PX, COUNT(DISTINCT B.ID) COUNT,0 tip " +
                "FROM XS_CPLB A  " +
                "INNER JOIN XS_CPDA B ON B.CPLBID = A.ID and B.dkwlx <> '2202' " +
                "INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0  " +
                "INNER JOIN XS_PP E ON E.ID = D.PPID " +
                "WHERE B.SFXP='1' " +
                "GROUP BY A.ID UNION ALL ";
        sql = sql + " SELECT A.ID,'" + AppConfig.uuidKeyFour
                + "' FLBID,A.QTBM, A.CPLBMC, 4 PX, COUNT(DISTINCT B.ID) COUNT,0 tip " +
                "FROM XS_CPLB A  " +
                "INNER JOIN XS_CPDA B ON B.CPLBID = A.ID " +
                " INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 " +
                "INNER JOIN XS_PP E ON E.ID = D.PPID " +
                "WHERE B.SFZD='1' " +
                "GROUP BY A.ID ";
        Table table = DbUtils.query(sql).getTable(0);
        if (selectedCategoryGuid != null) {
            fillCategorySummaryRow(table, selectedCategoryGuid, newProductCount + focusCount + featureCount, "全部");
        }
        return table;
    }

    public static Table loadOrderDateOptions(UUID customerGuid) {
        String[] args = {customerGuid.toString(), customerGuid.toString()};
        Table orderDateTable = DbUtils.query("select distinct rq from (select substr(RQ,1,10) RQ from XS_HHDDHis where KHID =?   union all select substr(RQ,1,10) RQ from XS_HHDD where KHID= ? ) order by RQ asc", args).getTable(0);
        List<Row> orderDateRows = orderDateTable.rows;
        Table optionTable = DbUtils.query("select id,flbid,qtbm,cplbmc,100 px from xs_cplb where id in (select cplbid from xs_hhddcb a inner join xs_hhdd b on a.hhzbid = b.id inner join xs_cpda c on c.id = a.cpid where b.khid = ? union all select cplbid from xs_hhddcbhis a inner join xs_hhddhis b on a.hhzbid = b.id inner join xs_cpda c on c.id = a.cpid where b.khid = ?  )", new String[]{customerGuid.toString(), customerGuid.toString()}).getTable(0).sort(new Field2[]{new Field2("cplbmc")});
        int index = 1;
        for (Row row : orderDateRows) {
            String dateText = DateUtils.format2(row.getString(row.table.indexOf("rq")), "MM月dd日");
            Row newRow = optionTable.newRow();
            newRow.setValue("ID", AppConfig.uuidKeySix);
            int fieldIndex = newRow.table.indexOf("FLBID");
            newRow.values[fieldIndex] = "";
            int fieldIndex2 = newRow.table.indexOf("QTBM");
            newRow.values[fieldIndex2] = DateUtils.formatDate(row.getString(row.table.indexOf("rq")));
            int fieldIndex3 = newRow.table.indexOf("cplbmc");
            newRow.values[fieldIndex3] = dateText;
            newRow.setInt("px", index);
            optionTable.insertRow(newRow, 0);
            index++;
        }
        Row row3 = optionTable.newRow();
        row3.setValue("ID", AppConfig.uuidKeyEight);
        int fieldIndex4 = row3.table.indexOf("FLBID");
        row3.values[fieldIndex4] = "";
        int fieldIndex5 = row3.table.indexOf("QTBM");
        row3.values[fieldIndex5] = "";
        int fieldIndex6 = row3.table.indexOf("cplbmc");
        row3.values[fieldIndex6] = "全部（最近一月）";
        int fieldIndex7 = row3.table.indexOf("px");
        row3.values[fieldIndex7] = "0";
        optionTable.insertRow(row3, 0);
        return optionTable;
    }

    public static Table loadPrintedDocument(UUID printGuid) {
        Table cachedDoc = DbUtils.query("SELECT id,rq,khid,khmc,djnr,djlx,dycs,qm,printid FROM XS_DJNR WHERE PRINTID = ? and ? <> ? ",
                new String[]{printGuid.toString(), printGuid.toString(), GuidHelper.emptyGuid().toString()}).getTable(0);
        if (cachedDoc.rowCount() > 0) {
            return cachedDoc;
        }

        // Not stored locally: fetch it with get_djnr and save the first row.
        final UUID printId = printGuid;
        Future<Table> task = CurrentApplication.executor.submit(new Callable<Table>() {
            @Override
            public Table call() throws JSONException {
                ArchiveDownloader archiveDownloader = new ArchiveDownloader();
                JSONObject request = new JSONObject();
                request.put("printid", printId);
                String encryptedRequest = DesUtils.encrypt(request.toString(), "YOUR_KEY");
                Settings2 response = archiveDownloader.request("get_djnr", encryptedRequest);
                if (response.code == 0) {
                    Table responseTable = response.source.getTable(0);
                    if (responseTable.rowCount() > 0) {
                        SalesDocument document = new SalesDocument();
                        document.fromRow(responseTable.getRow(0));
                        document.save();
                    }
                    return responseTable;
                }
                return null;
            }
        });

        try {
            Table fetched = task.get(5L, TimeUnit.SECONDS);
            if (fetched != null) {
                return fetched;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return cachedDoc;
    }

    public static Table loadCustomerCategories(UUID customerGuid) {
        String sql = "";
        sql = sql + "SELECT '00000000-0000-0000-0000-000000000000' ID,'" + AppConfig.uuidPhi + "' FLBID,'0000' QTBM,'全部' CPLBMC,0 PX, (select count(distinct a.cpid) from xs_khdhkc a inner join xs_cpda b on a.cpid = b.id inner join xs_ppcpdy c on c.cpid = a.cpid AND C.SFZF = 0 where b.dkwlx <> '2202' and a.sl > 0 and a.khid = '" + customerGuid.toString() + "') count,0 tip, 0 saletype UNION ALL ";
        sql = sql + "SELECT A.CPID ID,'" + AppConfig.uuidPhi
                + "' FLBID,A.SL QTBM,B.CPMC CPLBMC, 1 PX , 0 count,0 tip, a.xslx saletype FROM XS_KHDHKC A inner join xs_cpda B ON A.CPID = B.ID " +
                "WHERE B.DKWLX = 2202 AND A.KHID = ? and SL > 0 ";
        Table categoryTable = DbUtils.query(sql, new String[]{customerGuid.toString()}).getTable(0);
        Iterator<Row> iterator = categoryTable.rows.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            UUID productId = row.getUuid(row.table.indexOf("ID"));
            if (productId.equals(AppConfig.uuidPhi) || productId.equals(GuidHelper.emptyGuid())) {
                continue;
            }
            int remainingQuantity = row.getInt(row.table.indexOf("QTBM"));
            ProductInfo product = new ProductInfo(productId);
            StringBuilder sb = new StringBuilder();
            // Label: product name, "--待还" and the quantity still owed.
            ValueHelper.appendDecodedField(row.table, "CPLBMC", row, sb, "--待还");
            sb.append(formatQuantityTwoUnits(remainingQuantity, product.factor.intValue(), product.unit, product.extra));
            int colIdx = row.table.indexOf("CPLBMC");
            row.values[colIdx] = sb.toString();
        }
        return categoryTable;
    }

    public static Table loadCategoriesByArea(UUID areaGuid) {
        String sql = "select A.ID ID,A.flbid as flbid,A.QTBM,A.CPLBMC,A.PX,COUNT(DISTINCT B.ID ) COUNT,0 tip  from XS_CPLB A inner join XS_CPDA B on A.ID=B.CPLBID inner join XS_CPBMQYDY C on C.CPID = B.ID inner join XS_PPCPDY D on D.CPID = B.ID AND D.SFZF = 0  where C.QYID=? GROUP BY A.ID order by A.CPLBMC COLLATE LOCALIZED asc ";
        String[] args = {areaGuid.toString()};
        Table categoryTable = DbUtils.query(sql, args).getTable(0);
        categoryTable.indexOf("count");
        Integer totalCount = categoryTable.sum("count", -1);
        fillCategorySummaryRow(categoryTable, areaGuid, totalCount.intValue(), "全部");
        return categoryTable;
    }

    public static BigDecimal getCustomerBalance(UUID customerGuid) {
        String sql = "SELECT SUM(A.JRYISK) YISK, SUM(A.JRYE) YE FROM XS_PPKHYE  A " +
                "INNER JOIN XS_PP B ON B.ID = A.PPID " +
                "WHERE A.KHID = ? AND A.RQ = ? ";
        String[] args = {getRootCustomerId(customerGuid).toString(), DateUtils.getTodayString()};
        Table balanceTable = DbUtils.query(sql, args).getTable(0);
        Row balanceRow = balanceTable.getRow(0);
        BigDecimal balance;
        if (UserSession.isFirstLoad) {
            balance = balanceRow.getDecimal(balanceRow.table.indexOf("yisk"), -1);
        } else {
            balance = balanceRow.getDecimal(balanceRow.table.indexOf("ye"), -1).negate();
        }
        return balance;
    }

}
