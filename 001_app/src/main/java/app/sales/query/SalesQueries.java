package app.sales.query;

import java.net.UnknownHostException;
import java.net.ConnectException;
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
import android.content.ContentValues;
import app.config.PaymentType;
import d.t.JsonUtil;
import app.net.tcp.SocketClient;
import app.sales.LocationRecord;
import app.sales.ReceivableBill;
import app.sales.SalesRecord;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import comm.packet.Packet;
import java.util.ArrayList;
import android.database.Cursor;
import app.config.DeliveryMode;
import app.config.OrderState;
import app.config.OrderType2;
import app.sales.PztUploader;
import app.sales.SalesDetail;
import app.sales.SalesOrder2;
import app.sales.SettlementRecord;
import com.google.gson.JsonObject;
import java.util.Date;
import android.util.Log;
import app.sales.UserPermission;
import app.config.AttendanceRecord;
import com.google.gson.JsonObject;
import java.math.RoundingMode;
import app.config.SalesOrder;
import app.sales.CreditCheck;
import app.sales.Customer;
import app.sales.Agreement;
import app.config.DateText;
import app.util2.CacheCleaner;
import app.util2.DbConnection;
import com.google.gson.JsonArray;
import app.sales.Bill2;
import app.sales.SalesDetail2;

import app.sales.SalesBillDraft;
import app.sales.SalesOrderHeader;
import app.location.LocationInfo;
import app.config.BillType;
import app.sales.Warehouse;
import java.util.HashMap;
import app.sales.ReturnPlan;
import app.util2.DeviceUtils;
import java.io.IOException;
import android.graphics.Bitmap;
import app.sales.VisitRecord;
import app.util2.ImageUtil2;
import java.util.Map;
import app.config.DocumentStatus;
import android.content.Context;
import com.ixrilor.fenxiao.R;
import app.sales.Bill;
import app.util2.FileUtils;
import app.util2.HttpUploader;
import java.util.Arrays;
import org.json.JSONStringer;
import app.config.PromotionItem;
import app.data.ColumnType;
import app.util2.NumberUtils;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import app.sales.SalesmanInfo;
import android.app.Activity;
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
        if (resultSet.getTableCount() > 0) {
            Table table = resultSet.getTable(0);
            if (table.rows.size() > 0) {
                return table;
            }
        }

        ResultSet resultSetHis = DbUtils.query("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,A.SL Quantity,'' XSQuantity,A.JE Amount,B.CPMC ProductNameOld, A.PPID BrandId,E.PPMC BrandName,B.TM barcode,A.GSID GSID,0 Price,a.xslx SaleType, b.zjldwid,ifnull(h.jldwmc, '') zjldw,B.SFXSNXGJG SFXSNXGJG, b.zjhsbl,b.zdsj,b.zgsj, a.bz , 0 xtdj, 0 jgjb,B.cplbid,cplb.flbid flbid,B.zjm,B.zjtm,B.ZDWTM, 0 dsl, 0 zsl, 0 xsl, '2000-01-01' producedate FROM XS_HHDDCBHIS A inner join xs_cpda B ON B.ID = A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid LEFT JOIN XS_PP E ON E.ID = A.PPID LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID WHERE A.HHZBID = ? order by productName COLLATE LOCALIZED asc ", args);
        if (resultSetHis.getTableCount() > 0) {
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
        return DbUtils.query("SELECT '00000000-0000-0000-0000-000000000000' ID,'合计车辆库存' CKMC UNION ALL SELECT ID, CKMC  FROM XS_CK WHERE ZCCKID = ? ", args).getTable(0);
    }

    public static synchronized void processStockDocuments() {
        ResultSet resultSet = DbUtils.query("select id,rq,cklxid from xs_ckzb where sfsc != '1' order by rq");
        if (resultSet.getTableCount() <= 0) {
            return;
        }
        Table table = resultSet.getTable(0);
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Row row = table.getRow(i);
            int orderType = row.getInt(row.table.getFieldIndex("cklxid"));
            UUID orderGuid = row.getUuid(row.table.getFieldIndex("id"));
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
        int rowCount = table.getRowCount();
        if (rowCount > 0 && table.fieldNames.contains("spsx")) {
            Row row = table.getRow(0);
            spsx = row.getInt(row.table.getFieldIndex("spsx"));
        }
        return spsx;
    }

    public static int getOrderSourceType(UUID orderGuid) {
        String[] args = {orderGuid.toString()};
        Table sourceTable = DbUtils.query("select * from xs_ddzb where id = ?", args).getTable(0);
        int sourceType = 2605;
        if (sourceTable.getRowCount() > 0 && sourceTable.fieldNames.contains("djly")) {
            Row row = sourceTable.getRow(0);
            sourceType = row.getInt(row.table.getFieldIndex("djly"));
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
            String dateText = DateUtils.format2(row.getString(row.table.getFieldIndex("rq")), "MM月dd日");
            Row newRow = optionTable.newRow();
            newRow.setValue("ID", AppConfig.uuidKeySix);
            int fieldIndex = newRow.table.getFieldIndex("FLBID");
            newRow.values[fieldIndex] = "";
            int fieldIndex2 = newRow.table.getFieldIndex("QTBM");
            newRow.values[fieldIndex2] = DateUtils.formatDate(row.getString(row.table.getFieldIndex("rq")));
            int fieldIndex3 = newRow.table.getFieldIndex("cplbmc");
            newRow.values[fieldIndex3] = dateText;
            newRow.setInt("px", index);
            optionTable.insertRow(newRow, 0);
            index++;
        }
        Row row3 = optionTable.newRow();
        row3.setValue("ID", AppConfig.uuidKeyEight);
        int fieldIndex4 = row3.table.getFieldIndex("FLBID");
        row3.values[fieldIndex4] = "";
        int fieldIndex5 = row3.table.getFieldIndex("QTBM");
        row3.values[fieldIndex5] = "";
        int fieldIndex6 = row3.table.getFieldIndex("cplbmc");
        row3.values[fieldIndex6] = "全部（最近一月）";
        int fieldIndex7 = row3.table.getFieldIndex("px");
        row3.values[fieldIndex7] = "0";
        optionTable.insertRow(row3, 0);
        return optionTable;
    }

    public static Table loadPrintedDocument(UUID printGuid) {
        Table cachedDoc = DbUtils.query("SELECT id,rq,khid,khmc,djnr,djlx,dycs,qm,printid FROM XS_DJNR WHERE PRINTID = ? and ? <> ? ",
                new String[]{printGuid.toString(), printGuid.toString(), GuidHelper.emptyGuid().toString()}).getTable(0);
        if (cachedDoc.getRowCount() > 0) {
            return cachedDoc;
        }

        // Not stored locally: fetch it with get_djnr and save the first row.
        final UUID printId = printGuid;
        Future<Table> task = CurrentApplication.executor.submit(new Callable<Table>() {
            @Override
            public Table call() throws JSONException, UnknownHostException, ConnectException, ExecutionException {
                ArchiveDownloader archiveDownloader = new ArchiveDownloader();
                JSONObject request = new JSONObject();
                request.put("printid", printId);
                String encryptedRequest = DesUtils.encrypt(request.toString(), DesUtils.KEY);
                Settings2 response = archiveDownloader.requestWithTimeout("get_djnr", encryptedRequest);
                if (response.code == 0) {
                    Table responseTable = response.source.getTable(0);
                    if (responseTable.getRowCount() > 0) {
                        SalesDocument document = new SalesDocument();
                        document.restore(responseTable.getRow(0));
                        document.insert();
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
            UUID productId = row.getUuid(row.table.getFieldIndex("ID"));
            if (productId.equals(AppConfig.uuidPhi) || productId.equals(GuidHelper.emptyGuid())) {
                continue;
            }
            int remainingQuantity = row.getInt(row.table.getFieldIndex("QTBM"));
            ProductInfo product = new ProductInfo(productId);
            StringBuilder sb = new StringBuilder();
            // Label: product name, "--待还" and the quantity still owed.
            ValueHelper.appendDecodedField(row.table, "CPLBMC", row, sb, "--待还");
            sb.append(formatQuantityTwoUnits(remainingQuantity, product.conversionRate.intValue(), product.bigUnit, product.smallUnit));
            int colIdx = row.table.getFieldIndex("CPLBMC");
            row.values[colIdx] = sb.toString();
        }
        return categoryTable;
    }

    public static Table loadCategoriesByArea(UUID areaGuid) {
        String sql = "select A.ID ID,A.flbid as flbid,A.QTBM,A.CPLBMC,A.PX,COUNT(DISTINCT B.ID ) COUNT,0 tip  from XS_CPLB A inner join XS_CPDA B on A.ID=B.CPLBID inner join XS_CPBMQYDY C on C.CPID = B.ID inner join XS_PPCPDY D on D.CPID = B.ID AND D.SFZF = 0  where C.QYID=? GROUP BY A.ID order by A.CPLBMC COLLATE LOCALIZED asc ";
        String[] args = {areaGuid.toString()};
        Table categoryTable = DbUtils.query(sql, args).getTable(0);
        categoryTable.getFieldIndex("count");
        Integer totalCount = categoryTable.sumField("count", -1).intValue();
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
        if (UserSession.isFirstRun) {
            balance = balanceRow.getDecimal(balanceRow.table.getFieldIndex("yisk"), -1);
        } else {
            balance = balanceRow.getDecimal(balanceRow.table.getFieldIndex("ye"), -1).negate();
        }
        return balance;
    }

    public static BigDecimal loadCustomerBalance(UUID customerGuid) {
        return getCustomerBalance(customerGuid);
    }

	public static void saveCustomerTemp(UUID khid, String khmc, UUID lb, String spkh, String khbh, UUID xl, UUID qy, String lxr,
										String xxdz, String dh, String latitude, String longitude, double jfxs, String bz, UUID bmid, boolean sfxz, boolean sfscyh, int bfzq2,
										int sklb, boolean sfsc, UUID guid, UUID qykhhf)
	{
		try
		{
			DbUtils.beginTransaction2();

			DbUtils.executeStatement("DELETE FROM XS_KHDATemp WHERE ID = ?", new String[]{khid.toString()});

			ArrayList<String> lsJson = new ArrayList<String>();

			lsJson.add(khid.toString());
			lsJson.add(lb.toString());
			lsJson.add(qy.toString());
			lsJson.add(xl.toString());
			lsJson.add(khbh);
			lsJson.add(UiHelper.sanitizeFileName(khmc));
			lsJson.add(UiHelper.sanitizeFileName(lxr));
			lsJson.add(UiHelper.sanitizeFileName(xxdz));
			lsJson.add(UiHelper.sanitizeFileName(dh));
			lsJson.add(String.valueOf(jfxs));
			lsJson.add(UiHelper.sanitizeFileName(bz));
			lsJson.add(spkh);
			lsJson.add(latitude);
			lsJson.add(longitude);
			lsJson.add(bmid.toString());
			lsJson.add(DateUtils.getNowDateTime());
			lsJson.add(ConvertUtils.boolToString(sfscyh));
			lsJson.add("" + bfzq2);
			lsJson.add(String.valueOf(sklb));
			lsJson.add(UserSession.salesmanGuid.toString());
			lsJson.add(UserSession.sessionKey);
			lsJson.add(UserSession.userId.toString());

			if(sfxz)
			{

				ContentValues cv = new ContentValues();
				lsJson.add(guid.toString());
				cv.put("ID", guid.toString());
				cv.put("XLID", xl.toString());
				cv.put("KHID", khid.toString());
				cv.put("SFZF", "0");
				DbUtils.insert("xs_xldy", cv);

				if(!qy.equals(GuidHelper.emptyGuid()))
				{
					ContentValues cv2 = new ContentValues();
					lsJson.add(qykhhf.toString());
					cv2.put("ID", qykhhf.toString());
					cv2.put("QYID", qy.toString());
					cv2.put("KHID", khid.toString());
					cv2.put("PPID", GuidHelper.emptyGuid().toString());
					cv2.put("SFZF", "0");
					DbUtils.insert("XS_QYKHHF", cv2);
				}
				else
				{
					lsJson.add(GuidHelper.emptyGuid().toString());
				}

				ContentValues cv1 = new ContentValues();
				cv1.put("ID", khid.toString());
				cv1.put("KHLBID", lb.toString());
				cv1.put("KHLXID", bmid.toString());
				cv1.put("QYID", qy.toString());
				cv1.put("XLID", xl.toString());
				cv1.put("KHBH", khbh);
				cv1.put("KHMC", UiHelper.sanitizeFileName(khmc));
				cv1.put("LXR", UiHelper.sanitizeFileName(lxr));
				cv1.put("XXDZ", UiHelper.sanitizeFileName(xxdz));
				cv1.put("DH", UiHelper.sanitizeFileName(dh));
				cv1.put("KHJFXS", String.valueOf(jfxs));
				cv1.put("BZ", UiHelper.sanitizeFileName(bz));
				cv1.put("SPKH", spkh);
				cv1.put("Latitude", latitude);
				cv1.put("Longitude", longitude);
				cv1.put("alilat", latitude);
				cv1.put("alilng", longitude);
				cv1.put("AliLat", latitude);
				cv1.put("AliLng", longitude);
				cv1.put("sfscyh", ConvertUtils.boolToString(sfscyh));
				cv1.put("sklbid", sklb);
				cv1.put("BFZQ", bfzq2);

				DbUtils.insert("XS_KHDA", cv1);

				lsJson.add("1");

			}
			else
			{
				lsJson.add(GuidHelper.emptyGuid().toString());
				lsJson.add(GuidHelper.emptyGuid().toString());
				lsJson.add("0");
			}
			lsJson.add(ConvertUtils.boolToString(sfsc));


			DbUtils.executeWithArgs("insert into XS_KHDATemp(id, KHLBID, QYID, XLID, KHBH, KHMC, LXR, XXDZ, dh, KHJFXS, BZ, SPKH, AliLat, AliLng, KHLXID, zcsj, sfscyh, BFZQ, SKLBID, ywyid, ywyms, xtyhid, xldyid, qykhhfid, zt, sfsc) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					lsJson.toArray(new String[lsJson.size()]));


			DbUtils.commitTransaction();
		}
		catch(RuntimeException ex)
		{
			DbUtils.rollbackTransaction();
			throw new RuntimeException(ex.getMessage());
		}

	}

	public static void uploadDeletedReceipts(boolean showAll)
	{
		StringBuilder sb = new StringBuilder();

		ContentValues cv = new ContentValues();
		cv.put("sfsc", "-1");

		if(DbUtils
				.update("cw_sfkcb", cv,
						"sfsc = ?",
						new String[]{ConvertUtils.boolToString(false)}) <= 0)
			return;

		String table = "select a.KHID KHID,a.KMID KMID,a.DJLX DJLX,a.RQ RQ,a.bz BZ,B.ID ID,"+
				"B.KMID MXKMID,B.PPID PPID,B.KXLB KXLB,B.JE JE,B.YHJE YHJE,B.YISK YISK,B.HCDID HCDID,B.SKJE SKJE,"+
				"B.SKFY SKFY,B.SKSKFS SKSKFS,B.CQKDZBID CQKDZBID,B.SFZWYSK SFZWYSK from cw_sfkzb A INNER JOIN CW_SFKCB B ON A.ID = B.SFKZBID "+
				"WHERE B.SFSC = -1";
		Table tb = DbUtils.query(table).getTable(0);


		SocketClient sc = UiHelper.getServerConfig();

		for(Row dr: tb.rows)
		{
			String text = UiHelper.sanitizeFileName(dr.getString(dr.table.getFieldIndex("bz")));
			dr.values[dr.table.getFieldIndex("bz")] = text;
			Packet pp = sc.sendQuery(3201, "[" + JsonUtil.toJson(dr)
					+ "]");
			if(pp == null)
				continue;
			if(pp.type == 0)
			{

				UUID id = dr.getUuid(dr.table.getFieldIndex("id"));

				ContentValues cv2 = new ContentValues();
				cv2.put("sfsc", ConvertUtils.boolToString(true));

				DbUtils.update("cw_sfkcb", cv2,
						"id = ?", new String[]{id.toString()});
			}
			else
			{
				Settings2 ju = JsonUtil.parse(pp.text);
				if(showAll)

					UiHelper.showToast(ju.name);
				else

					ValueHelper.appendToBuilder(ValueHelper.newBuilder("["),
							ju.name, "]", sb);

			}
		}

		sc.disconnect();

		if(sb.length() > 0)
			throw new RuntimeException(sb.toString());

	}

	public static void uploadCollectionRecords(boolean showAll)
	{
		StringBuilder sb = new StringBuilder();

		Table tb = DbUtils
				.query("SELECT A.ID,A.DJBH,A.LX,A.WLDWID,A.PPID,A.ZYID,A.KMID,A.JE,A.SJJE,A.SKFS,A.SKJE,A.SKFY,A.SHR,A.SHRQ,A.BZ,A.CZR,A.CZRQ,A.BMID,A.CKID,A.YWYID,A.IsExamine,A.SYJE,A.gxsj,A.CompanyGuid,A.sfzf,A.HCDID,A.sfsc,A.mobileID,A.ysk,A.yhje, A.printid FROM CW_CQKDZB A WHERE A.SFSC = 0 ")
				.getTable(0);

		if(tb.getRowCount() <= 0)
			return;

		ResultSet rs = new ResultSet();

		Table t = tb.clone();
		for(Row r : tb.rows)
		{
			rs.clear();
			t.rows.clear();
			t.addRow(t.copyRow(r));

			rs.addTable(t);


			Table t2 = DbUtils
					.queryHelper("SELECT ID,ZBID,JDFX,KMID,JE,CZRQ,HCDID,ZY,TZJE,SYJE,gxsj,CompanyGuid,sfzf,YISKYDID,YISKID,SHRQ,SFSC,SFZWYSK,CQKDZBID,FHJHID FROM CW_CQKDCB WHERE ZBID = ? ",
							new String[]
									{r.getString(r.table.getFieldIndex("id"))})
					.getTable(0);

			rs.addTable(t2);



			int succ = -1;
			try
			{
				ReceivableBill cqkdzb = new ReceivableBill();
				cqkdzb.recordId = r.getUuid(r.table.getFieldIndex("id"));
				cqkdzb.docNo = r.getString(r.table.getFieldIndex("djbh"));
				cqkdzb.type = PaymentType.fromCode(r.getInt(r.table.getFieldIndex("lx")));
				cqkdzb.customerId = r.getUuid(r.table.getFieldIndex("wldwid"));
				cqkdzb.brandId = r.getUuid(r.table.getFieldIndex("ppid"));
				cqkdzb.deptId = r.getUuid(r.table.getFieldIndex("zyid"));
				cqkdzb.accountId = r.getUuid(r.table.getFieldIndex("kmid"));
				cqkdzb.amount = r.getDecimal(r.table.getFieldIndex("je"), -1);
				cqkdzb.shippedAmount = r.getDecimal(r.table.getFieldIndex("sjje"), -1);
				cqkdzb.payMethod = r.getInt(r.table.getFieldIndex("skfs"));
				cqkdzb.receivedAmount = r.getDecimal(r.table.getFieldIndex("skje"), -1);
				cqkdzb.fee = r.getDecimal(r.table.getFieldIndex("skfy"), -1);
				cqkdzb.memo = r.getString(r.table.getFieldIndex("SHR"));
				cqkdzb.updateTime = r.getDate(r.table.getFieldIndex("SHRQ"));
				cqkdzb.setNote(r.getString(r.table.getFieldIndex("bz")));
				cqkdzb.operator = r.getString(r.table.getFieldIndex("czr"));
				cqkdzb.operateDate = r.getDate(r.table.getFieldIndex("czrq"));
				cqkdzb.cashierId = r.getUuid(r.table.getFieldIndex("bmid"));
				cqkdzb.warehouseId = r.getUuid(r.table.getFieldIndex("ckid"));
				cqkdzb.salesmanId = r.getUuid(r.table.getFieldIndex("ywyid"));
				cqkdzb.verified = r.getBoolean("IsExamine");
				cqkdzb.balanceAmount = r.getDecimal(r.table.getFieldIndex("syje"), -1);
				cqkdzb.ownerCompanyId = r.getUuid(r.table.getFieldIndex("CompanyGuid"));
				cqkdzb.departmentId = r.getUuid(r.table.getFieldIndex("hcdid"));
				cqkdzb.mobileId = r.getString(r.table.getFieldIndex("mobileID"));
				cqkdzb.receivable = r.getDecimal(r.table.getFieldIndex("ysk"), -1);
				cqkdzb.discountAmount = r.getDecimal(r.table.getFieldIndex("yhje"), -1);
				cqkdzb.printId = r.getUuid(r.table.getFieldIndex("printid"));

				for(Row dr: t2.rows)
				{
					SalesRecord cqkdcb = new SalesRecord();
					cqkdcb.recordId = dr.getUuid(dr.table.getFieldIndex("ID"));
					cqkdcb.sourceId = dr.getUuid(dr.table.getFieldIndex("ZBID"));
					cqkdcb.customerId = dr.getUuid(dr.table.getFieldIndex("KMID"));
					cqkdcb.amount = dr.getDecimal(dr.table.getFieldIndex("JE"), -1);
					cqkdzb.operateDate = dr.getDate(dr.table.getFieldIndex("CZRQ"));
					cqkdcb.salesmanId = dr.getUuid(dr.table.getFieldIndex("HCDID"));
					cqkdcb.remark = dr.getString(dr.table.getFieldIndex("ZY"));
					cqkdcb.payAmount = dr.getDecimal(dr.table.getFieldIndex("tzje"), -1);
					cqkdcb.remainAmount = dr.getDecimal(dr.table.getFieldIndex("syje"), -1);
					cqkdcb.dueDate = dr.getDate(dr.table.getFieldIndex("gxsj"));
					cqkdcb.voided = dr.getBoolean("sfzf");
					cqkdcb.warehouseId = dr.getUuid(dr.table.getFieldIndex("YISKYDID"));
					cqkdcb.targetId = dr.getUuid(dr.table.getFieldIndex("YISKID"));
					cqkdcb.endDate = dr.getDate(dr.table.getFieldIndex("shrq"));
					cqkdcb.checked = dr.getBoolean("sfsc");
					cqkdcb.locked = dr.getBoolean("sfzwysk");
					cqkdcb.authorId = dr.getUuid(dr.table.getFieldIndex("cqkdzbid"));
					cqkdcb.approverId = dr.getUuid(dr.table.getFieldIndex("fhjhid"));
					cqkdzb.items.add(cqkdcb);
				}

				com.google.gson.JsonObject jo = new com.google.gson.JsonObject();
				jo.addProperty("qmtpStr", "");

				com.google.gson.JsonArray ja = new com.google.gson.JsonArray();
				ja.add(cqkdzb.toJson());
				jo.add("cqkdzbs", ja);

				String s = jo.toString();
				s = DesUtils.encrypt(s, DesUtils.KEY);


				ArchiveDownloader cr = new ArchiveDownloader();


					if(cr.fetchPartitionedFile("api_XSDD_saveCWCQKD", s).code == 0)
						succ = 0;
					else
						succ = -1;
			}
			catch(Exception ex)
			{
				succ = -1;
			}

			Packet pp;
			String text = "";

			if(succ == -1)
			{
				SocketClient sc = UiHelper.getServerConfig();
				pp = sc.sendQuery(3202, JsonUtil.toJson(rs));
				if(pp != null)
				{
					if(pp.type == 0)
					{
						succ = 0;
					}
					else
					{

						Settings2 ju = JsonUtil.parse(pp.text);

						text = ju.name;
					}
				}
			}


			if(succ == 0)
			{

				UUID id = r.getUuid(r.table.getFieldIndex("id"));

				ContentValues cv2 = new ContentValues();
				cv2.put("sfsc", ConvertUtils.boolToString(true));

				String[] params = new String[]{id.toString()};
				DbUtils.update("cw_cqkdzb", cv2,
						"id = ?", params);
				DbUtils.update("cw_cqkdcb", cv2,
						"zbid = ? ", params);
			}
			else
			{
				if(showAll)

					UiHelper.showToast(text);
				else

					ValueHelper.appendConcatThree("[", text, "]", sb);

			}
		}

		if(sb.length() > 0)

			throw new RuntimeException(sb.toString());
	}

	public static void uploadOrders(boolean showAll) {

		ContentValues cv = new ContentValues();
		cv.put("SFSC", "-1");

		if (DbUtils.update("XS_DDZB", cv,
				"SFSC = ? AND  YWYID = ?  AND (ZT = 101 or zt = 102) AND SFZF = 0 ",
				new String[]{ConvertUtils.boolToString(false), UserSession.salesmanGuid.toString()}) <= 0)
			return;

		Table tb = DbUtils
				.queryHelper(" SELECT  A.* FROM XS_DDZB A WHERE  SFSC = -1 AND YWYID = ? AND (ZT = 101 or zt = 102) order BY A.RQ asc ",
						new String[]{UserSession.salesmanGuid.toString()})
				.getTable(0);

		try {
			uploadOrders(showAll, tb);
			if(!showAll)
				return;
		}
		catch(Exception ex) {
			//出错时继续逐条上传
		}

		SocketClient sc = UiHelper.getServerConfig();

		boolean succ = true;
		for(Row dr : tb.rows) {

			UUID ddzbid = dr.getUuid(dr.table.getFieldIndex("ID"));
			Table tb3 = loadCustomerDetail(dr.getUuid(dr.table.getFieldIndex("KHID")));
			String name = "";
			if(tb3 != null && tb3.getRowCount() > 0) {
				Row drTemp3 = tb3.getRow(0);
				name = drTemp3.getString(drTemp3.table.getFieldIndex("khmc"));
			}

			Table tb2 = OrderLines.getByOrderId(ddzbid);

			for(Row dr2 : tb2.rows) {
				UUID id = dr2.getUuid(dr2.table.getFieldIndex("ID"));

				String text = UiHelper.sanitizeFileName(dr2.getString(dr2.table.getFieldIndex("bz")));
				dr2.values[dr2.table.getFieldIndex("bz")] = text;

				try {
					Packet pp = sc.sendQuery(30902,
							"[" + JsonUtil.toJson(dr2)
									+ "]");

					if(pp == null) {
						succ = false;
						continue;
					}
					else {
						if(pp.type != 0 || pp.text.equals("")) {
							Settings2 ju = JsonUtil.parse(pp.text);
							throw new RuntimeException(ju.name);
						}

						String[] params = new String[]{id.toString()};

						cv = new ContentValues();
						cv.put("SFSC", ConvertUtils.boolToString(true));

						long i = DbUtils.update("XS_DDCB", cv, " ID = ?", params);

						int compare = i < 1 ? -1 : i == 1 ? 0 : 1;
					}
				}
				catch(RuntimeException ex) {
					if(showAll)
						succ = false;
					else
						throw new RuntimeException(ex.toString());
				}
			}

			try {
				if(!succ) {
					DbUtils.executeStatement(
							"SFSC = ? AND  YWYID = ?  AND (ZT = 101 or zt = 102) AND SFZF = 0 ",
							new String[]{ConvertUtils.boolToString(false), ddzbid.toString()});
					continue;
				}


				Packet pp = sc.sendQuery(30901,
						"[" + JsonUtil.toJson(dr)
								+ "]");

				if(pp == null) {
					DbUtils.executeStatement(
							"SFSC = ? AND  YWYID = ?  AND (ZT = 101 or zt = 102) AND SFZF = 0 ",
							new String[]{ddzbid.toString()});
					continue;
				}
				else {
					if(pp.type != 0 || pp.text.equals("")) {
						setDdzbSfsc(ddzbid, 0);

						Settings2 ju = JsonUtil.parse(pp.text);
						if(showAll) {
							UiHelper.showToast(ju.name);
							continue;
						}
						else
							throw new RuntimeException(ju.code + "，" + ju.name);
					}

					setDdzbSfsc(ddzbid, 1);

					UiHelper.showToast(name + "客户订单已上传完成。");
				}
			}
			catch(RuntimeException ex) {
				if(showAll) {
					succ = false;
				}
				else
					throw new RuntimeException(ex.getMessage());
			}
		}

	}

	public static void uploadDocumentContents(boolean silent) throws Exception
	{
		ResultSet rs = DbUtils.query("select * from xs_djnr where sfsc = '0'");

		if(rs.getTableCount() > 0 && rs.getTable(0).getRowCount() > 0)
		{
			for(Row r : rs.getTable(0).rows)
			{
				SalesDocument doc = new SalesDocument();
				doc.restore(r);

				try
				{
					doc.upload();
				}
				catch(Exception ex)
				{
					if(!silent)
						throw ex;
				}
			}
		}
	}

	public static void uploadGpsLocations()
	{
		for(; ; )
		{
			Table tb = getUnuploadedGps(UserSession.salesmanGuid, 20);

			if(tb.getRowCount() <= 0)
				break;

			com.google.gson.JsonArray ary = new com.google.gson.JsonArray();

			for(Row dr : tb.rows)
			{
				LocationRecord data = new LocationRecord();
				data.recordId = dr.getUuid(dr.table.getFieldIndex("Id"));
				data.address = dr.getString(dr.table.getFieldIndex("addr"));
				data.aliLatitude = dr.getDecimal(dr.table.getFieldIndex("alilat"), -1);
				data.aliLongitude = dr.getDecimal(dr.table.getFieldIndex("alilng"), -1);
				data.dataEnabled = dr.getBoolean("dataopen");
				data.recordDate = dr.getDate(dr.table.getFieldIndex("date"));
				data.positioningMethod = dr.getString(dr.table.getFieldIndex("dingweifangshi"));
				data.distance = dr.getDecimal(dr.table.getFieldIndex("distance"), -1);
				data.directionEnabled = dr.getBoolean("fxms");
				data.heading = dr.getDecimal(dr.table.getFieldIndex("Heading"), -1);
				data.uploaded = dr.getBoolean("isUpload");
				data.positioningType = dr.getInt(dr.table.getFieldIndex("jwdlx"));
				data.latitude = dr.getDecimal(dr.table.getFieldIndex("latitude"), -1);
				data.longitude = dr.getDecimal(dr.table.getFieldIndex("longitude"), -1);
				data.deviceId = dr.getString(dr.table.getFieldIndex("mobileid"));
				data.radius = dr.getDecimal(dr.table.getFieldIndex("radius"), -1);
				data.salerId = dr.getUuid(dr.table.getFieldIndex("salerid"));
				data.stopped = dr.getBoolean("sftl");
				data.speed = dr.getDecimal(dr.table.getFieldIndex("speed"), -1);
				data.stopDuration = dr.getInt(dr.table.getFieldIndex("tlsj"));
				data.wifiConnected = dr.getBoolean("wificonnect");
				data.wifiEnabled = dr.getBoolean("wifiopen");

				ary.add(data.toJson());
			}

			String s = ary.toString();
			s = DesUtils.encrypt(s, DesUtils.KEY);

			if(ValueHelper.createQuery("api_User_saveGps", s).code == 0)
			{
				//更新已上传的标记
				for(Row dr : tb.rows)
				{
					markGpsUploaded(dr.getUuid(dr.table.getFieldIndex("id")));
				}
			}
		}
	}

	public static Table getReminders(UUID khid)
	{
		Table tb = new Table();

		tb.addField("title");
		tb.addField("context");
		tb.addField("time");

		Table tb2 = DbUtils
				.queryHelper("select xcbftx, ddsj from xs_ywykqcb where khid = ?  and xcbftx <> '' and ldsj > ddsj and ddsj > ? order by ddsj desc limit 2",
						new String[]{khid.toString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -90))})
				.getTable(0);

		if(tb2.getRowCount() > 0)
		{
			for(Row dr2 : tb2.rows)
			{
				Row dr = tb.newRow();
				dr.values[dr.table.getFieldIndex("title")] = "拜访提醒";
				dr.values[dr.table.getFieldIndex("context")] = dr2.getString(dr2.table.getFieldIndex("xcbftx"));
				dr.values[dr.table.getFieldIndex("time")] = dr2.getString(dr2.table.getFieldIndex("ddsj"));
				tb.addRow(dr);
			}
		}

		tb2 = DbUtils
				.queryHelper("SELECT txxx, kssj FROM XS_TXXX WHERE KHID=? AND JSSJ>=? limit 1",
						new String[]{khid.toString(), DateUtils.getTodayString()})
				.getTable(0);

		if(tb2.getRowCount() > 0)
		{
			Row dr = tb.newRow();
			dr.values[dr.table.getFieldIndex("title")] = "客户提醒";
			dr.values[dr.table.getFieldIndex("context")] = tb2.getRow(0).getString(tb2.getRow(0).table.getFieldIndex("txxx"));
			dr.values[dr.table.getFieldIndex("time")] = tb2.getRow(0).getString(tb2.getRow(0).table.getFieldIndex("kssj"));
			tb.addRow(dr);
		}

		return tb;
	}

	
	/*
	 * 上传状态为待上传的业务单
	 */
	public static boolean uploadPendingOrders() {
		boolean flag = true;
		app.sales.SalesOrder order = null;
		ArrayList<app.sales.SalesOrder> orders = new ArrayList();

		DbUtils.executeSql("UPDATE XS_HHDD SET SFSC='0' WHERE SFSC <> '1' ");

		Cursor rs = DbUtils.rawQuery2("SELECT  [ID],[GSID],[SYBID],[KHID],[RQ],[YWYID],[SFSC],[HCBZ],[HCDID],[ZJE],[CZR]\n"
				+",[BZ],[SKJE],[SKFY],[SKSKFS],[YSK],[mobileId],[sfzf],[SYJE],[jskhid] FROM XS_HHDD WHERE SFSC = '0' " + "order by rq ");

		while (rs.moveToNext()) {
			order = new app.sales.SalesOrder();
			order.recordId = ValueHelper.readCursorUuid(rs, "ID");
			order.groupId = ValueHelper.readCursorUuid(rs, "GSID");
			order.sybId = ValueHelper.readCursorUuid(rs, "SYBID");
			order.customerId = ValueHelper.readCursorUuid(rs, "KHID");
			order.date = ValueHelper.readCursorDate(rs, "RQ");
			order.salesmanId = ValueHelper.readCursorUuid(rs, "YWYID");
			order.exchangeFlag = ValueHelper.readCursorInt(rs, "HCBZ");
			order.exchangeOrderId = ValueHelper.readCursorUuid(rs, "HCDID");
			order.totalAmount = ValueHelper.readCursorDecimal(rs, "ZJE");
			order.operator = rs.getString(rs.getColumnIndex("CZR"));
			order.remark = rs.getString(rs.getColumnIndex("BZ"));
			order.receivedAmount = ValueHelper.readCursorDecimal(rs, "SKJE");
			order.receivableFee = ValueHelper.readCursorDecimal(rs, "SKFY");
			order.payType = ValueHelper.readCursorInt(rs, "SKSKFS");
			order.unpaidAmount = ValueHelper.readCursorDecimal(rs, "YSK");
			order.mobileId = rs.getString(rs.getColumnIndex("mobileId"));
			order.voided = ValueHelper.readCursorBoolean(rs, "sfzf");
			order.remainAmount = ValueHelper.readCursorDecimal(rs, "SYJE");
			order.settlementCustomerId = ValueHelper.readCursorUuid(rs, "jskhid");

			// 查询 XS_HHDDCB 明细
			String sql = "SELECT [ID],[HHZBID],[PPID],[CPID],[SL],[JE],[SFSC],[GSID],[BZ],[sfzf],[xslx],[TZSL],[TZJE],[SYSL] "
					+ "FROM XS_HHDDCB " + "WHERE HHZBID = ?";
			Cursor rs2 = DbUtils.rawQueryWithArgs(sql, new String[] { order.recordId.toString() });
			while (rs2.moveToNext()) {
				SalesDetail detail = new SalesDetail();
				detail.recordId = ValueHelper.readCursorUuid(rs2, "ID");
				detail.mainId = ValueHelper.readCursorUuid(rs2, "HHZBID");
				detail.brandId = ValueHelper.readCursorUuid(rs2, "PPID");
				detail.productId = ValueHelper.readCursorUuid(rs2, "CPID");
				detail.quantity = ValueHelper.readCursorInt(rs2, "SL");
				detail.amount = ValueHelper.readCursorDecimal(rs2, "JE");
				detail.groupId = ValueHelper.readCursorUuid(rs2, "GSID");
				detail.remark = rs2.getString(rs2.getColumnIndex("BZ"));
				detail.saleType = ValueHelper.readCursorInt(rs2, "xslx");
				detail.adjustQty = ValueHelper.readCursorDecimal(rs2, "TZSL");
				detail.adjustAmount = ValueHelper.readCursorDecimal(rs2, "TZJE");
				detail.remainQty = ValueHelper.readCursorInt(rs2, "SYSL");

				order.detailItems.add(detail);
			}
			rs2.close();

			// 查询 XS_CKCWB 收款记录
			sql = "SELECT [Id],[CKZBID],[PPID],[HJJE],[SYKHYE],[SJK],[YSK],[ML],[SFSC],[ZWYS],"
					+ "[SwipeAmount],[SwipeFee],[SwipeType],[yskcbid],[XSPPID],[XSSKZPC],[mjid]\n"
					+ "FROM [XS_CKCWB] WHERE ckzbid = ?";
			rs2 = DbUtils.rawQueryWithArgs(sql, new String[] { order.recordId.toString() });
			while (rs2.moveToNext()) {
				SettlementRecord settlement = new SettlementRecord();
				settlement.recordId = ValueHelper.readCursorUuid(rs2, "Id");
				settlement.warehouseId = ValueHelper.readCursorUuid(rs2, "CKZBID");
				settlement.batchId = ValueHelper.readCursorUuid(rs2, "PPID");
				settlement.totalAmount = ValueHelper.readCursorDecimal(rs2, "HJJE");
				settlement.creditBalance = ValueHelper.readCursorDecimal(rs2, "SYKHYE");
				settlement.paid = ValueHelper.readCursorDecimal(rs2, "SJK");
				settlement.profit = ValueHelper.readCursorDecimal(rs2, "ML");
				settlement.pending = ValueHelper.readCursorBoolean(rs2, "ZWYS");
				settlement.swipeAmount = ValueHelper.readCursorDecimal(rs2, "SwipeAmount");
				settlement.swipeFee = ValueHelper.readCursorDecimal(rs2, "SwipeFee");
				settlement.swipeType = ValueHelper.readCursorInt(rs2, "SwipeType");
				settlement.receivableBatchId = ValueHelper.readCursorUuid(rs2, "yskcbid");
				settlement.receiptBatchId = ValueHelper.readCursorUuid(rs2, "XSSKZPC");
				settlement.discountRate = ValueHelper.readCursorInt(rs2, "mjid");

				order.warehouseItems.add(settlement);
			}
			rs2.close();

			orders.add(order);
		}
		rs.close();

		for (app.sales.SalesOrder order2 : orders) {
			JsonObject gsonObj = new JsonObject();
			gsonObj.addProperty("qmtpStr", "");
			gsonObj.add("hhddzb", order2.toJson());
			Settings2 query = ValueHelper.createQuery("api_XSDD_saveKHDH",
					DesUtils.encrypt(gsonObj.toString(), DesUtils.KEY));

			if (query.code == 0) {
				String[] args = new String[] { order2.recordId.toString() };
				DbUtils.executeWithArgs("update xs_hhdd set sfsc = '1' where id = ?", args);
				DbUtils.executeWithArgs("update xs_hhddcb set sfsc = '1' where hhzbid = ?", args);
				DbUtils.executeWithArgs("update XS_CKCWB set sfsc = '1' where ckzbid = ?", args);
			} else {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 上传 xs_khpdzb / xs_khpdcb 数据
	 */
	public static void uploadCustomerCheckRecords(boolean throwException) {
		UUID id = null;
		Table mainTab = null;
		Table subTab = null;
		Packet pack = null;
		
		ContentValues values = new ContentValues();
		values.put("SFSC", "-1");
		String sfsc = ConvertUtils.boolToString(false);
		
		//将之前的数据不是已上传的全部改为-1
		DbUtils.update2("XS_KHPDZB", values, "SFSC = ? AND  YWYID = ? ", new String[] {sfsc, UserSession.salesmanGuid.toString()});
		
		ResultSet rs = DbUtils.queryHelper("SELECT * FROM XS_KHPDZB WHERE SFSC <> 1 AND YWYID = ?", new String[] {UserSession.salesmanGuid.toString()});
		mainTab = rs.getTable(0);
		// 一旦有上传失败, 之后的主表数据都不再上传
		boolean allSubSuccess = true;
		
		for (Row vr : mainTab.rows) {
			id = vr.getUuid(vr.table.getFieldIndex("ID"));
			rs = DbUtils.queryHelper("SELECT * FROM XS_KHPDCB WHERE ZBID = ? AND SFSC <> 1 ", new String[] {id.toString()});
			subTab = rs.getTable(0);
			
			//根据ID查询出要上传服务器的数据
			RedFlushOrder redFlush = new RedFlushOrder();
			SalesOrder2 redFlushOrder = redFlush.loadHeader(id);
			redFlushOrder.items = redFlush.loadDetails(id);
			
			boolean flag = redFlush.uploadOrder(redFlushOrder);
			if (flag) {
				String localDid = ConvertUtils.boolToString(true);
				String[] strings = new String[] {localDid, id.toString()};
				DbUtils.executeWithArgs("update xs_khpdzb set sfsc = ? where id = ?", strings);
				DbUtils.executeWithArgs("update XS_KHPDCB set sfsc = ? where ZBID = ?", strings);
			}else{
				SocketClient serverConfig = UiHelper.getServerConfig();
				for (Row vr1 : subTab.rows) {
					UUID idCb = vr1.getUuid(vr1.table.getFieldIndex("ID"));
					String remarks = vr1.getString(vr1.table.getFieldIndex("bz"));
					String newRemarks = UiHelper.sanitizeFileName(remarks);
					vr1.values[vr1.table.getFieldIndex("bz")] = newRemarks;
					try {
						pack = serverConfig.sendQuery(90032, "[" + JsonUtil.rowToJson(vr1) + "]");
						if (pack != null) {
							if (pack.type != 0 || pack.text.equals("")) {
								Settings2 s = JsonUtil.parseResult(pack.text);
								RuntimeException e = new RuntimeException(s.name);
								throw e;
							} else {
								SalesQueries.setRecordDeleteFlag("XS_KHPDCB", idCb, 1);
								continue;
							}
						}
					} catch (RuntimeException e2) {
						if (!throwException) {
							RuntimeException e3 = new RuntimeException(e2.toString());
							throw e3;
						}
					}
					allSubSuccess = false;
				}

				// 主表数据上传
				try {
					if (allSubSuccess == false) {
						// 有子表数据上传失败则更新数据表中本次数据的上传状态
						String[] upArgs = { sfsc,id.toString() };
						DbUtils.executeStatement("UPDATE XS_KHPDZB SET SFSC = ? WHERE ID = ?", upArgs);
					} else {
						pack = serverConfig.sendQuery(90031, "[" + JsonUtil.rowToJson(vr) + "]");
						if (pack != null) {
							if (pack.type != 0 || pack.text.equals("")) {
								Settings2 s = JsonUtil.parseResult(pack.text);
								if (!throwException){
									throw new RuntimeException(s.name);
								}else{
									UiHelper.showToast(s.name);
									//如果上传服务器失败, 则跳过这次循环进行下次循环
									allSubSuccess = false;
									continue;
								}
							} else {
								SalesQueries.setRecordDeleteFlag("xs_khpdzb", id, 1);
								continue;
							}
						} else {
							String[] upArgs = { sfsc,id.toString() };
							DbUtils.executeStatement("UPDATE XS_KHPDZB SET SFSC = ? WHERE ID = ?", upArgs);
							continue;
						}
					}
				} catch (RuntimeException e2) {
					if (!throwException) {
						throw new RuntimeException(e2.getMessage());
					} else {
						allSubSuccess = false;
						// 如果上传服务器失败, 则跳过这次循环进行下次循环
						continue;
					}
				}
				
				allSubSuccess = false;
			}
		}
	}

	/**
	 * 上传 xs_pztdh 数据
	 */
	public static void uploadPztdhRecords(boolean throwException) throws Exception {

		ResultSet rs = DbUtils.query("select ckzbid, pztdh from xs_pztdh where sfsc = '0'");
		if (rs.getTableCount() > 0) {
			if (rs.getTable(0).getRowCount() > 0) {
				for (Row r : rs.getTable(0).rows) {
					PztUploader up = new PztUploader();
					up.voucherId = r.getUuid(r.table.getFieldIndex("ckzbid"));
					up.pztNo = r.getString(r.table.getFieldIndex("pztdh"));
					//调用上传接口，执行上传操作
					try {
						Settings2 response = up.upload();
						if (response == null || response.code != 0) {
							if (!throwException){
								throw new Exception(response.name);
							}else{
								continue;
							}
						}
						//本地操作
						if (!up.uploaded) {
							up.uploaded = true;
							up.failed = true;
						}
						ContentValues databaseRow = new ContentValues();
						if (up.failed)
							databaseRow.put("sfsc", ConvertUtils.boolToString(up.uploaded));
						DbUtils.update2("xs_pztdh", databaseRow, " ckzbid = ? ",
								new String[] { up.voucherId.toString() });
					} catch (Exception e) {
						if (!throwException) {
							throw e;
						}
					}
				}
			}
		}

	}

	/**
	 * 上传 xy_fhjhzx 数据
	 */
	public static void uploadFhjhzxRecords(boolean throwException) throws Exception {

		ResultSet ld = DbUtils.query("select distinct xyid from xy_fhjhzx where sfsc = '0'");
		if (ld.getTableCount() > 0) {
			if (ld.getTable(0).getRowCount() > 0) {
				ArchiveDownloader downloader = new ArchiveDownloader();
				for (Row row : ld.getTable(0).rows) {
					String qmtpstr = JsonUtil.tableToJson(DbUtils.queryHelper("select * from xy_fhjhzx where sfsc = '0' and xyid = ?",
							new String[] { row.getString(row.table.getFieldIndex("xyid")) }).getTable(0));
					try {
						Settings2 Settings2 = downloader.requestWithTimeout("fhjhzx_upload", DesUtils.encrypt(qmtpstr, DesUtils.KEY));
						if (Settings2.code == 0) {
							DbUtils.executeStatement("update xy_fhjhzx set sfsc = '1' where xyid = ? and sfsc = '0'",
									new String[] { row.getUuid(row.table.getFieldIndex("xyid")).toString() });
						} else if (throwException) {
							continue; // 上传失败则跳过
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// 通过服务端接口上传
					SocketClient serverConfig = UiHelper.getServerConfig();
					Packet pack = serverConfig.sendQuery(90035, qmtpstr);
					if (pack.type == 0) {
						DbUtils.executeStatement("update xy_fhjhzx set sfsc = '1' where xyid = ? and sfsc = '0'",
								new String[] { row.getUuid(row.table.getFieldIndex("xyid")).toString() });
					} else if (!throwException) {
						Settings2 settings2 = JsonUtil.parseResult(pack.text);
						throw new Exception(settings2.name);
					}
				}
			}
		}

	}

	public static boolean hasUnsyncedData() {
		if (SalesQueries.hasPendingStockDocs(ConvertUtils.emptyUuid)) {
			return true;
		} else if (SalesQueries.hasPendingDeliveryDocs(ConvertUtils.emptyUuid)) {
			return true;
		} else if (getOrderSummary(ConvertUtils.emptyUuid).getRowCount() > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.XS) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.CLXS) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.TH) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.PSXS) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.PSTH) > 0) {
			return true;
		} else if (countOrdersByType(OrderType2.ZDHHD, OrderState.FH) > 0) {
			return true;
		} else if (countOrdersByType(OrderType2.HHDD, OrderState.FH) > 0) {
			return true;
		} else if (DbUtils.queryIntValue("select count(*) as A from XS_DZQMTP where SFSC=0") > 0) {
			return true;
		}else {
			return false;
		}
	}

	// 检查历史订单数量
	public static int checkOrderHistoryQuantities(UUID orderId) {
		int totalSalesQty = 0;
		int totalRemainingQty = 0;

		String sql = "select * from xs_hhddcbhis where hhzbid = ? ";
		ResultSet dbTable = DbUtils.queryHelper(sql, new String[] { orderId.toString() });
		Table table = dbTable.getTable(0);

		if (table.getRowCount() <= 0) {
			return 0;
		} else {
			for (Row row : table.rows) {
				totalSalesQty += row.getInt(row.table.getFieldIndex("sl"));
				totalRemainingQty += row.getInt(row.table.getFieldIndex("sysl"));
			}

			if (totalSalesQty != totalRemainingQty) {
				return -2;
			}
		}

		return 0;
	}

	//查询未上传的出库单据记录
	public static Table queryCheckoutRecords(UUID salesmanId) {
		String theSQL = "";
		String[] args = new String[0];

		if (UserSession.currentSaleType != DeliveryMode.PeiSong && UserSession.currentSaleType != DeliveryMode.ChunPeisong) {
			theSQL = "SELECT  B.KHMC, A.CKLXMC, A.HJJE FROM XS_CKZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE A.SFSC <> 1 AND A.YWYID = ? AND A.CKLXID IN(304, 303, 314,315, 309,317 ) ";
			args = new String[] {salesmanId.toString()};
		} else {
			theSQL = "SELECT  B.KHMC, A.CKLXMC, A.HJJE FROM XS_CKZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE A.SFSC <> 1 AND A.CKLXID IN(304, 303, 314,315, 309,317 ) ";
		}

		return DbUtils.queryHelper(theSQL, args).getTable(0);
	}

	public static void updateReportCount(UUID customerId, int reportCount) {
		try {
			String localID = DbUtils.queryStringArgs("select id from xs_ywykqcb where khid = ? and kqzbid = ?  and (ddsj >= ? and ddsj < ?) order by ddsj desc", 
					new String[] {customerId.toString(),
					UserSession.salesmanGuid.toString(), DateUtils.getTodayString(),
					DateUtils.format2(DateUtils.addDays(DateUtils.now(), 1), "yyyy-MM-dd")});
			UUID localId = null;
			if (localID == null || localID.trim().equals("")) {
			} else {
				localId = UUID.fromString(localID);
			}

			boolean flag = false;

			if (localId == null) {
				localId = saveVisitRecord(UserSession.salesmanGuid, customerId, 1);
				flag = true;
			}
			
			String sql = "";
			String[] args = null;

			//新建记录时同时更新 ldsj
			if (flag && AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
				sql = " UPDATE XS_YWYKQCB SET SBDDS = SBDDS + ?,sfsc = 0,ldsj = ?  WHERE id = ?";
				Date theDate = DateUtils.addSeconds(DateUtils.now(), 1);
				args = new String[3];
				args[0] = "" + reportCount;
				args[1] = 	DateUtils.format2(theDate, "yyyy-MM-dd HH:mm:ss");
				args[2] = localId.toString();
			} else {
				sql = " UPDATE XS_YWYKQCB SET SBDDS = SBDDS + ?,sfsc = 0  WHERE id = ?";
				args = new String[2];
				args[0] = "" + reportCount;
				args[1] = localId.toString();
			}

			DbUtils.executeStatement(sql, args);
			
		} catch (Exception e) {
			try {
				writeLog("更新业务员报单数据错误", e.getMessage());
			} catch (Exception e2) {
			}
		}
	}

	public static void purgeExpiredRecords() {
		try {
			
			DbUtils.beginTransaction2();

			// 删除保留天数之前的数据, 未设置时默认 60 天
			Date theDate = DateUtils.now();
			int timeOutSeconds = UserSession.timeoutSeconds == 0 ? -60 : -UserSession.timeoutSeconds;
			theDate = DateUtils.addDays(theDate, timeOutSeconds);
			String dateStr = DateUtils.format2(theDate, "yyyy-MM-dd");
			String sql = "";
			String[] args = null;

			sql = "DELETE FROM XS_CKZB WHERE RQ < ? AND (SFWC = ? OR SFSC = ?)";
			args = new String[3];
			args[0] = dateStr;
			args[1] = ConvertUtils.boolToString(true);
			args[2] = ConvertUtils.boolToString(true);
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_CKCB WHERE CKZBID NOT IN(SELECT ID FROM XS_CKZB)");

			sql = "DELETE FROM XS_KHPDZB WHERE RQ < ? AND SFSC = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_KHPDCB WHERE ZBID NOT IN (SELECT ID FROM XS_KHPDZB)");

			sql = "DELETE FROM XS_DDZB WHERE RQ < ?  AND SFSC = ?";
			args = new String[2];
			args[0] = dateStr;
			args[1] = ConvertUtils.boolToString(true);
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_DDCB WHERE DDZBID NOT IN(SELECT ID FROM XS_DDZB)");

			sql = "DELETE FROM XS_CXZB WHERE JSRQ < ?";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_CXCB WHERE CXZBID NOT IN(SELECT ID FROM XS_CXZB)");
			DbUtils.executeSql("DELETE FROM XS_CXFP WHERE CXZBID NOT IN(SELECT ID FROM XS_CXZB)");

			sql = "DELETE FROM XS_TJ WHERE JSRQ < ?";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_TJFP WHERE TJZBID NOT IN(SELECT ID FROM XS_TJ)");

			sql = "delete from xs_ywykqcb where kqzbid in(select ywyid from xs_ywykqzb where rq <= ?  and isupload = 1) and sfsc = ? and ldsj <= ?";
			args = new String[3];
			args[0] = dateStr;
			args[1] = ConvertUtils.boolToString(true);
			args[2] = dateStr;
			DbUtils.executeStatement(sql, args);

			sql = "delete from xs_ywykqzb where rq <= ? and isupload = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);

			sql = "DELETE FROM XS_HHDDCB WHERE HHZBID IN (SELECT ID FROM XS_HHDD WHERE RQ <= ? and sfsc = 1)";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			
			sql = "DELETE FROM XS_HHDD WHERE RQ <= ? and sfsc = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			
			CacheCleaner.executeSql("DELETE FROM SysLog WHERE IsUpLoad= 1 and date < ? ", new String[] {
					dateStr });
			DbUtils.executeSql("DELETE FROM XS_Position WHERE IsUpLoad= 1 ");
			
			CacheCleaner.executeSql("DELETE FROM XS_Gps WHERE IsUpLoad= 1 and Date < ?", new String[] {
					dateStr });

			sql = "DELETE FROM XS_KHDATemp WHERE zcsj < ? and sfsc = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);

			sql = "DELETE FROM XS_PDZB WHERE RQ < ? AND SFSC = 1 ";
			String recordDate = DateUtils.format2(DateUtils.addDays(DateUtils.now(), timeOutSeconds), "yyyy-MM-dd");
			args = new String[1];
			args[0] = recordDate;
			DbUtils.executeStatement(sql, args);
			
			sql = "DELETE FROM XS_PDCB WHERE RQ < ? AND SFSC = 1 ";
			DbUtils.executeStatement(sql, args);

			// 清理主表, 子表中余额为 0 的数据
			DbUtils.executeSql("DELETE FROM CW_CQKDZBHIS WHERE  syje = 0 and id not in (select yskcbid from xs_ckcwb )");
			DbUtils.executeSql("DELETE FROM cw_cqkdcbhis WHERE  syje = 0 and zbid not in (select id from cw_cqkdzbhis )");

			sql = "delete from xs_hhddcbhis where hhzbid in (select a.id from xs_hhddhis a where a.rq < ? and a.sysl = 0 or a.sfzf = 1) ";
			theDate = DateUtils.now();
			theDate = DateUtils.addDays(theDate, timeOutSeconds);
			recordDate = DateUtils.format2(theDate, "yyyy-MM-dd");
			args = new String[1];
			args[0] = recordDate;
			DbUtils.executeStatement(sql, args);

			sql = "DELETE FROM xs_hhddhis WHERE sysl = 0 and rq < ? or sfzf = 1 ";
			theDate = DateUtils.now();
			int daySeconds = UserSession.timeoutSeconds == 0 ? -60 : -UserSession.timeoutSeconds;
			theDate = DateUtils.addDays(theDate, daySeconds);
			String theDateStr = DateUtils.format2(theDate, "yyyy-MM-dd");
			args = new String[1];
			args[0] = theDateStr;
			DbUtils.executeStatement(sql, args);
			
			theDate = DateUtils.now();
			DbUtils.executeStatement("delete from xs_ywyrw where nf<? and yf<?",
					new String[] { DateUtils.format2(theDate, "yyyy"),
							DateUtils.format2(theDate, "MM") });
			DbUtils.executeSql("delete from XS_YWYYDXSQS");
			
			DbUtils.commitTransaction();
		} catch (RuntimeException e) {
			DbUtils.rollbackTransaction();
			String exceptionInfo = e.getMessage();
			System.out.println(exceptionInfo);
		}
	}
	
	public static Row findLastCheckoutRecord(UUID recordId) {
		String sql = "SELECT * FROM XS_CKZB WHERE ID = ?";
		ResultSet rs = DbUtils.queryHelper(sql, new String[] { recordId.toString() });
		Row r = null;
		
		for (Row row : rs.getTable(0).rows) {
			r = row;
		}
		
		return r;
	}
	public static String[] stringItems;
	public static String[] stringCodes;
	public static int[] intCodes;

	public static int countOverdueReceivables(UUID customerId)
	{
		UUID rootId = getRootCustomerId(customerId);
		if (getSafetyCreditDays(rootId).equals("--"))
		{
			return 0;
		}
		else
		{
			int days = Integer.parseInt(getSafetyCreditDays(rootId));
			Date limit = DateUtils.addDays(DateUtils.now(), -days);
			String root = rootId.toString();
			return DbUtils.queryInt("select count(*) from cw_yisk where khid = ? and ye > 0 and sfzf = 0 and rq < ? " + (UserSession.isFirstRun ? "and ppid in (select distinct ppid from xs_ppkhye where khid = ? and (jrysk <>0 or jryisk <> 0 or jrye <> 0) and sfzf = 0 ) " : "and ppid in (select distinct ppid from xs_ppkhye where khid = ? and jrye < 0 and sfzf = 0 ) "), new String[]{root, DateUtils.formatDateTime(limit), root});
		}
	}


	public static BigDecimal sumTodayPayments()
	{
		String today = DateUtils.getTodayString();
		Date start = DateUtils.parseDate(today + " 00:00:00");
		Date end = DateUtils.addDays(start, 1);
		Table payments = queryOutbound("", start, end, true, 1);
		BigDecimal total = BigDecimal.ZERO;
		Iterator it = payments.rows.iterator();
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			final int fIFKID = r.table.getFieldIndex("CKLXID");
			if (r.getInt(fIFKID) == 304)
				total = total.subtract(r.getDecimal(r.table.getFieldIndex("SJK"), -1));
			else
				total = total.add(r.getDecimal(r.table.getFieldIndex("SJK"), -1));
		}
		return total.setScale(2, RoundingMode.HALF_UP);
	}

	public static BigDecimal loadTodaySales()
	{
		Callable<BigDecimal> task = new Callable<BigDecimal>()
		{
			@Override
			public BigDecimal call() throws UnknownHostException, ConnectException, ExecutionException
			{
				JsonObject jo = new JsonObject();
				jo.addProperty("ywyid", UserSession.salesmanGuid.toString());
				String input = DesUtils.encrypt(jo.toString(), DesUtils.KEY);
				Settings2 resp = new ArchiveDownloader().requestWithTimeout("load_xstj_today", input);
				return resp.code == 0 ? new BigDecimal(resp.remark) : BigDecimal.ZERO;
			}
		};

		Future<BigDecimal> f = CurrentApplication.requestExecutor.submit(task);
		BigDecimal result;

		try
		{
			result = f.get(4, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = getDailyTotal(DateUtils.now());
		}

		return result;
	}

	public static void saveLoginUser()
	{
		String oldUserConfig = "";

		try
		{
			oldUserConfig = DbUtils.queryString("SELECT user_config from xt_yh");
			DbUtils.beginTransaction2();
			DbUtils.executeStatement(" DELETE FROM [XT_YH] WHERE Id = ?; ", new String[]
					{UserSession.userId.toString()});
			ContentValues values = new ContentValues();
			values.put("Id", UserSession.userId.toString());
			values.put("Name", UserSession.lastErrorMessage);
			values.put("Mm", UserSession.lastSaveResult);
			values.put("Description", UserSession.sessionKey);
			values.put("VehicleId", UserSession.loginUserId.toString());
			values.put("StockId", UserSession.companyId.toString());
			values.put("SalesManId", UserSession.salesmanGuid.toString());
			values.put("CompanyName", UserSession.divisionName);
			values.put("CompanySimpleName", UserSession.companyShortName);
			values.put("CompanyPhone", UserSession.companyPhone);
			values.put("VehicleNum", UserSession.loginTime);
			values.put("CompanyId", UserSession.currentAccountId.toString());
			values.put("SalerCustomerId", UserSession.warehouseId.toString());
			values.put("AllowModifyPrice", ConvertUtils.boolToString(UserSession.isPrintEnabled));
			values.put("AllowModifyPriceReturn", ConvertUtils.boolToString(UserSession.isLocked));
			values.put("Latitude", (UserSession.latitude));
			values.put("Longitude", (UserSession.longitude));
			values.put("AllowLookStock", ConvertUtils.boolToString(UserSession.isCustomerMode));
			values.put("PrintProduceDate", ConvertUtils.boolToString(UserSession.hasCompanyInfo));
			values.put("StockSequence", String.valueOf(UserSession.stockSequence));
			values.put("AccountType", String.valueOf(UserSession.currentSaleType.code));
			values.put("DivisionId", UserSession.stockId.toString());
			values.put("DivisionName", UserSession.currentOrderNo);
			values.put("SwipeForSale", String.valueOf(UserSession.canPrintOrder));
			values.put("PTXX", UserSession.customerName);
			values.put("PWXX", UserSession.pwxxInfo);
			values.put("GSPTXX", UserSession.gsptxxInfo);
			values.put("SaleTypeList", UserSession.defaultPriceCode);
			values.put("JFKSRQ", UserSession.startDate);
			values.put("JFJSRQ", UserSession.endDate);
			values.put("XGYH", ConvertUtils.boolToString(UserSession.isCrossSaleAllowed));
			values.put("ZHCJJ", ConvertUtils.boolToString(UserSession.isPriceEditable));
			values.put("YXSYYE", ConvertUtils.boolToString(UserSession.isInventoryVisible));
			values.put("YXFKC", ConvertUtils.boolToString(UserSession.isSalesmanMode));
			values.put("ZDTHHCK", UserSession.currentCustomerId.toString());
			values.put("CLCKID", UserSession.salesmanId.toString());
			values.put("THCKID", UserSession.divisionId.toString());
			values.put("ZDHC", Boolean.valueOf(UserSession.isFirstRun));
			values.put("QYXNK", ConvertUtils.boolToString(UserSession.isDownloadBusy));
			values.put("YHFS", Integer.valueOf(UserSession.customerLevel));
			values.put("ZDSHKH", ConvertUtils.boolToString(UserSession.isNetworkReady));
			values.put("DWFS", ("" + UserSession.positioningMode.code));
			values.put("ywyxm", (UserSession.salesmanCode));
			values.put("JCKHWZ", ConvertUtils.boolToString(UserSession.isOnline));
			values.put("QYBJLX", ConvertUtils.boolToString(UserSession.qybjlx));
			values.put("SKSKFS", "0");
			values.put("SKFL", "0");
			values.put("SKFDE", "0");
			values.put("SKARGS", UserSession.emptyText);
			values.put("WJZDSCLX", ("" + UserSession.wjzdsclx));
			values.put("WJZDXZLX", ("" + UserSession.pageSize));
			values.put("SFJDPZ", ConvertUtils.boolToString(UserSession.isApproved));
			values.put("SFLDPZ", ConvertUtils.boolToString(UserSession.isDirty));
			values.put("qyyefl", ConvertUtils.boolToString(UserSession.isFirstRun));
			values.put("sfktsc", ConvertUtils.boolToString(UserSession.sfktsc));
			values.put("ysxddjkc", ConvertUtils.boolToString(UserSession.isMultiUser));
			values.put("ysjdxzkc", ConvertUtils.boolToString(UserSession.hasExported));
			values.put("xpgs", Integer.valueOf(UserSession.xpgs));
			values.put("ddsbscrq", ConvertUtils.boolToString(UserSession.isUploading));
			values.put("jdxzlssj", ConvertUtils.boolToString(UserSession.isDownloading));
			values.put("SFYSKSYFPC", ConvertUtils.boolToString(UserSession.isSyncing));
			values.put("SFDHSYFPC", ConvertUtils.boolToString(UserSession.isPaused));
			values.put("ZDLSSJBCTS", Integer.valueOf(ConvertUtils.toInt(Integer.valueOf(UserSession.timeoutSeconds))));
			values.put("ZDYLDY", ConvertUtils.boolToString(UserSession.isReadOnly));
			values.put("companyGuid", UserSession.companyGuid.toString());
			values.put("sfwxts", ConvertUtils.boolToString(UserSession.sfwxts));
			values.put("ddwxs", Integer.valueOf(ConvertUtils.toInt(Integer.valueOf(UserSession.userDdwxs))));
			values.put("gsddwxs", Integer.valueOf(ConvertUtils.toInt(Integer.valueOf(UserSession.companyDdwxs))));
			values.put("user_config", oldUserConfig);
			values.put("SFFPPSXJ", ConvertUtils.boolToString(UserSession.isSyncWifiOnly));
			values.put("GCYWYID", UserSession.lastOrderId.toString());
			values.put("MRYS_YXZHPP", ConvertUtils.boolToString(UserSession.isOpenedByPush));
			values.put("GSPWXX", UserSession.gspwxxInfo);
			values.put("SFKTLKSC", Boolean.valueOf(UserSession.isTrial));
			values.put("yhzid", UserSession.currentCheckId.toString());
			if (DbUtils.insert("XT_YH", values) < 0)
				writeLog("\u4fdd\u5b58\u7528\u6237\u767b\u9646\u6570\u636e\u5931\u8d25", "\u7528\u6237" + UserSession.lastErrorMessage);
			DbUtils.commitTransaction();
			UserSession.getUserProfile();
		}
		catch (Exception e)
		{
			DbUtils.rollbackTransaction();
			throw e;
		}
	}

	public static Table queryBrandsForSalesman()
	{
		String sql = "select a.id, a.ppmc, a.sfzhpp, 0 qkje, '' ysje, 0 px from xs_pp a\n"
				+ "left join xs_sybppdy b on a.id = b.ppid\n"
				+ "left join xs_ywyda c on b.sybid = c.ywylbid\n"
				+ "where a.sfzf = 0 \n"
				+ "and b.sfzf = '0' \n"
				+ "and c.id = '"
				+ UserSession.salesmanGuid
				+ "' and (a.id = a.SKDYPP or a.SKDYPP = '00000000-0000-0000-0000-000000000000')";
		ResultSet ds = DbUtils.query(sql);
		if (ds.tables.size() <= 0)
		{
			return null;
		}
		if (ds.getTable(0).rows.size() > 0)
		{
			return ds.getTable(0).sort(new Field2("sfzhpp", Field2.SortOrder.DESC), new Field2("ppmc"));
		}
		else
			return null;
	}

	public static void uploadGpsData()
	{
		if (getUnuploadedGps(UserSession.salesmanGuid, 20).getRowCount() <= 0)
			return;
		try
		{
			uploadGpsLocations();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SocketClient client = UiHelper.getServerConfig();
			Packet response;
			while (true)
			{
				Table gpsList = getUnuploadedGps(UserSession.salesmanGuid, 20);
				if (gpsList.getRowCount() <= 0)
				{
					client.disconnect();
					return;
				}
				response = client.sendQuery(40101, JsonUtil.toJson(gpsList));
				if (response != null && response.type == 0)
				{
					for (Row r : gpsList.rows)
						markGpsUploaded(r.getUuid(r.table.getFieldIndex("id")));
					continue;
				}
				// without any response the batch is sent again
				if (response != null)
					break;
			}
			Settings2 result = JsonUtil.parseResult(response.text);
			String message = result.name;
			client.disconnect();
			throw new RuntimeException("GPS\u6570\u636e\u4e0a\u4f20\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + message);
		}
	}

	public static UUID findLatestCheckinId(UUID attendanceId, UUID customerId)
	{
		UUID id = null;
		try
		{
			Table t = DbUtils.query("SELECT id FROM XS_YWYKQCB where khid = ? and ddsj = ldsj and kqzbid = ? and (ddsj >= ? and ddsj < ?) ORDER BY DDSJ DESC LIMIT 1", new String[]
					{customerId.toString(), attendanceId.toString(), DateUtils.getTodayString(),
					 DateUtils.format2(
							 DateUtils.addDays(DateUtils.now(), 1),
							 "yyyy-MM-dd")
					}).getTable(0);
			if (t.getRowCount() <= 0)
			{
				AttendanceRecord asm = null;
				StockRefreshTask task = new StockRefreshTask(customerId, attendanceId);
				Future f = CurrentApplication.backgroundExecutor.submit(task);
				try
				{
					Settings2 result = (Settings2) f.get(5, TimeUnit.SECONDS);
					if (result.code == 0)
					{
						asm = AttendanceRecord
								.fromQuery(
										result.source
												.getTable(0).getRow(0)
								);
						asm.submitted = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (asm != null)
				{
					JsonUtil.saveAttendanceRecord(asm);
					return asm.id;
				}
				else
					return null;
			}
			Row r = t.getRow(0);
			id = r.getUuid(r.table.getFieldIndex("id"));
			return id;
		}
		catch (Exception e)
		{
			Log.e(SalesQueries.class.getSimpleName(), e.getMessage());
			return null;
		}
	}

	public static Row fetchUserCdPermission(UUID userGroupId, UUID cdId)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("yhzid", userGroupId.toString());
			jsonObject.put("cdid", cdId.toString());
			String data = DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY);

			ArchiveDownloader request = new ArchiveDownloader();
			String apiName = "get_xt_yhzqx";
			Settings2 result = request.requestWithTimeout(apiName, data);
			if (result.code == 0)
			{
				Table t = result.source.getTable(0);
				if (t.getRowCount() > 0)
				{
					Row row = t.getRow(0);
					UserPermission permission = new UserPermission();
					permission.id = row.getUuid(row.table.getFieldIndex("id"));
					permission.storeId = row.getUuid(row.table.getFieldIndex("cdid"));
					permission.groupId = row.getUuid(row.table.getFieldIndex("yhzid"));
					permission.permission1 = row.getBoolean("Field1");
					permission.permission2 = row.getBoolean("Field2");
					permission.permission3 = row.getBoolean("Field3");
					permission.permission4 = row.getBoolean("Field4");
					permission.permission5 = row.getBoolean("Field5");
					permission.permission6 = row.getBoolean("Field6");
					permission.permission7 = row.getBoolean("Field7");
					permission.permission8 = row.getBoolean("Field8");
					permission.permission9 = row.getBoolean("Field9");
					permission.permission10 = row.getBoolean("Field10");
					permission.permission11 = row.getBoolean("Field11");
					permission.permission12 = row.getBoolean("Field12");
					permission.permission13 = row.getBoolean("Field13");
					permission.permission14 = row.getBoolean("Field14");
					permission.permission15 = row.getBoolean("Field15");
					permission.permission16 = row.getBoolean("Field16");
					permission.permission17 = row.getBoolean("Field17");
					permission.permission18 = row.getBoolean("Field18");
					permission.permission19 = row.getBoolean("Field19");
					permission.permission20 = row.getBoolean("Field20");
					try
					{
						DbUtils.beginTransaction2();
						DbUtils.executeSql("delete from xt_yhzqxs where id = '" + permission.id.toString() + "'");
						permission.save();
						DbUtils.commitTransaction();
					}
					catch (Exception e)
					{
						DbUtils.rollbackTransaction();
						e.printStackTrace();
					}
					return row;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			writeLog("\u83b7\u53d6\u6743\u9650\u9519\u8bef", e.getMessage());
		}
		final String sql = "SELECT ID, CDID, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10\n" +
				",Field11, Field12, Field13, Field14, Field15, Field16, Field17, Field18, Field19, Field20\n" +
				"\tFROM XT_YHZQXS where YHZID = ? and cdid = ? ";
		ResultSet rs = DbUtils.query(sql, new String[]
				{userGroupId.toString(), cdId.toString()});
		if (rs.getTableCount() > 0)
		{
			if (rs.getTable(0).getRowCount() > 0)
				return rs.getTable(0).getRow(0);
			else
				return null;
		}
		return null;
	}

	public static void syncPendingOrders(boolean throwOnError) throws Exception
	{
		Table pending = getSalesmanOrders(UserSession.salesmanGuid);
		if (pending.rows.size() <= 0)
			return;
		for (Row r : pending.rows)
		{
			UUID orderId = r.getUuid(r.table.getFieldIndex("ID"));
			int code = -1;
			String explain = "";
			AttendanceRecord checkin = AttendanceRecord.findById(orderId);
			if (!JsonUtil.uploadAttendanceRecord(checkin))
			{
				SocketClient sc = UiHelper.getServerConfig();
				Packet resp = sc.sendQuery(10102, new StringBuilder("[").append(JsonUtil.toJson(r)).append("]")
						.toString());
				sc.disconnect();
				if (resp != null && resp.type == 0)
					code = 0;
				else
					explain = resp != null ? resp.text : "";
			}
			else
				code = 0;
			if (code == 0)
			{
				ContentValues values = new ContentValues();
				values.put("SFSC", ConvertUtils.boolToString(true));
				DbUtils.update2("XS_YWYKQCB", values, "ID = ?", new String[]
						{orderId.toString()});
			}
			else if (!throwOnError)
				throw new Exception("");
		}
	}

	public static int countDistinctProducts()
	{
		Date today = DateUtils.now();
		String sql = "select count(distinct cpid) a from xs_pdzb a\n" +
				"left join xs_pdcb b on a.id = b.zbid\n" +
				"where a.rq >= ? and a.rq < ? \n" +
				"and b.sfpd = 1";
		return DbUtils.queryInt(sql, new String[]
				{DateUtils.getTodayString(),
				 DateUtils.formatDate(DateUtils.addDays(today, 1))
				});
	}

	public static String buildCustomerIdSubquery()
	{
		boolean paged = UserSession.currentSaleType == DeliveryMode.PeiSong || UserSession.currentSaleType == DeliveryMode.ChunPeisong;
		String sql = new StringBuilder("( SELECT DISTINCT A.ID FROM XS_KHDA A INNER JOIN XS_XLDY B ON A.ID = B.KHID " +
				"INNER JOIN XS_YWYXLDY C ON C.XLID = B.XLID " +
				"WHERE C.YWYID = ").append("'")
				.append(UserSession.salesmanGuid.toString()).append("' AND A.SFZF = 0 AND B.SFZF = 0 AND C.SFZF = 0 ")
				.toString();
		if (paged)
			sql += " UNION SELECT DISTINCT KHID FROM XS_DDZB  WHERE ZT = '104' AND SFZF = 0 ";
		sql += " ) ";
		return sql;
	}

	public static String formatConvertedQuantity(UUID productId, int quantity)
	{
		Table pt = getProductDetail(productId);
		if (pt != null && pt.getRowCount() > 0)
		{
			Row r = pt.getRow(0);
				return formatLongQuantityThreeUnits(quantity, r.getInt(r.table.getFieldIndex("zlhsbl")),
						r.getString(r.table.getFieldIndex("zjjldw")),
						r.getString(r.table.getFieldIndex("lsjldw")),
						r.getInt(r.table.getFieldIndex("zjhsbl")),
						r.getString(r.table.getFieldIndex("zjldw")));
		}
		else
			return String.valueOf(quantity);
	}

	public static String formatProductQuantity(UUID productId, int quantity) {
	    return formatConvertedQuantity(productId, quantity);
	}

	public static void uploadCustomerArchives()
	{
		String sql = "SELECT * FROM XS_KHDATemp WHERE SFSC = 0";
		Table temp = DbUtils.query(sql).getTable(0);
		for (Row r : temp.rows)
		{
			int code = -1;
			UUID id = r.getUuid(r.table.getFieldIndex("Id"));
			String explain = "";
			try
			{
				String json;
				JsonObject jo = new JsonObject();
				jo.addProperty("khid", r.getString(r.table.getFieldIndex("id")));
				jo.addProperty("khmc", r.getString(r.table.getFieldIndex("khmc")));
				jo.addProperty("khlbid", r.getString(r.table.getFieldIndex("khlbid")));
				jo.addProperty("spkh", r.getString(r.table.getFieldIndex("spkh")));
				jo.addProperty("khbh", r.getString(r.table.getFieldIndex("khbh")));
				jo.addProperty("xlid", r.getString(r.table.getFieldIndex("xlid")));
				jo.addProperty("qyid", r.getString(r.table.getFieldIndex("qyid")));
				jo.addProperty("lxr", r.getString(r.table.getFieldIndex("lxr")));
				jo.addProperty("xxdz", r.getString(r.table.getFieldIndex("xxdz")));
				jo.addProperty("dh", r.getString(r.table.getFieldIndex("dh")));
				jo.addProperty("lat", r.getString(r.table.getFieldIndex("AliLat")));
				jo.addProperty("lng", r.getString(r.table.getFieldIndex("AliLng")));
				jo.addProperty("bz", r.getString(r.table.getFieldIndex("bz")));
				jo.addProperty("khlxid", r.getString(r.table.getFieldIndex("khlxid")));
				jo.addProperty("khjfxs", Integer.valueOf(1));
				jo.addProperty("bfzq", r.getString(r.table.getFieldIndex("bfzq")));
				jo.addProperty("skfsid", r.getString(r.table.getFieldIndex("sklbid")));
				jo.addProperty("zdshkh", Boolean.valueOf(r.getInt(r.table.getFieldIndex("zt")) == 1));
				jo.addProperty("ywyid", r.getString(r.table.getFieldIndex("ywyid")));
				jo.addProperty("xldyid", r.getString(r.table.getFieldIndex("xldyid")));
				jo.addProperty("qykhhfid", r.getString(r.table.getFieldIndex("qykhhfid")));
				jo.addProperty("czr", r.getString(r.table.getFieldIndex("ywyms")));
				json = jo.toString();
				String data = DesUtils.encrypt(json, DesUtils.KEY);
				Settings2 result = new ArchiveDownloader().fetchPartitionedFile("api_Customer_saveCustomer", data);
				if (result.code == 0)
					code = 0;
				else
				{
					code = -2;
					explain = result.name;
				}
			}
			catch (Exception e)
			{
				code = -1;
			}
			if (code == -2)
			{
				String bz = r.getString(r.table.getFieldIndex("BZ"));
				bz = UiHelper.sanitizeFileName(bz);
				r.values[r.table.getFieldIndex("bz")] = bz;
				String json = new StringBuilder("[").append(JsonUtil.toJson(r)).append("]").toString();
				SocketClient client = UiHelper.getServerConfig();
				Packet response = client.sendQuery(8001, json);
				client.disconnect();
				if (response != null)
				{
					code = response.type;
					explain = response.text;
				}
				else
					explain = "\u7ec8\u7aef\u63d0\u793a\uff1a\u672a\u80fd\u8fde\u63a5\u7684\u670d\u52a1\u7aef\uff01";
			}
			if (code == 0)
			{
				ContentValues values = new ContentValues();
				values.put("sfsc", Integer.valueOf(1));
				DbUtils.update2("XS_KHDATemp", values, " id = ?", new String[]
						{id.toString()});
			}
			else
			{
				if (code != 0)
				{
					throw new RuntimeException("\u65b0\u589e\u5ba2\u6237\u6863\u6848\u6570\u636e\u4e0a\u4f20\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + explain);
				}
			}
		}
	}

    public static void uploadDzqmtp() {
        String msg;

        ArchiveDownloader req;
        app.net.Settings2 rst;

        Table tb;

        tb = DbUtils.query(
                "select * from XS_DZQMTP where SFSC=0" +
                        " order by RQ").getTable(0);

        if (tb.getRowCount() == 0) {
            return;
        }

        req = new ArchiveDownloader();

        msg = "";

        for (Row r : tb.rows) {
            try {
                msg = DesUtils.encrypt("[" + JsonUtil.toJson(r) + "]",
                        DesUtils.KEY);

                rst = req.requestWithTimeout("upload_dzqmtp", msg);

                if (rst.code != 0) {
                    throw new RuntimeException(rst.name);
                }

                DbUtils.executeStatement("UPDATE XS_DZQMTP SET SFSC = '1' " +
                        "WHERE ZBID = ?", new String[]{
                        r.getUuid(r.table.getFieldIndex("ZBID")).toString()});

            } catch (Exception e) {
                // 在线上传失败时改用套接字通道上传
                try {
                    app.net.tcp.SocketClient server = UiHelper.getServerConfig();

                    if (!server.isConnected()) {
                        server.connect();
                    }

                    comm.packet.Packet rsp = server.sendQuery(11015, msg);

                    if (rsp.type != 0) {
                        rst = JsonUtil.fromJson(rsp.text);
                        throw new RuntimeException(rst.name);
                    }

                    DbUtils.executeStatement("UPDATE XS_DZQMTP SET SFSC = '1' " +
                            "WHERE ZBID = ?", new String[]{
                            r.getUuid(r.table.getFieldIndex("ZBID")).toString()});
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            }

        }

    }


    public static void uploadXyjc() throws Exception {

        Cursor csr;

        ResultSet data;

        CreditCheck order = null;

        UUID xyid;

        data = DbUtils.query("select id from xy_xyjc where sfsc = '0'");

        if (data.getTableCount() <= 0 || data.getTable(0).getRowCount() <= 0) {
            return;
        }


        for (Row row : data.getTable(0).rows) {
            xyid = row.getUuid(row.table.getFieldIndex("id"));

            if (xyid == null) {
                throw new Exception("xyid 不能为null。");
            }
            if (xyid.equals(GuidHelper.emptyGuid())) {
                throw new Exception(ValueHelper.newBuilder("xyid 不能为").append(GuidHelper.emptyGuid().toString()).toString());
            }
            order = new CreditCheck();
            order.creditId = xyid;
            if (!xyid.equals(app.util2.GuidHelper.emptyGuid())) {
                csr = DbUtils.rawQueryWithArgs("select " +
                                "id, xyid, ywykqcbid, khid, sfyc, yhbz, jcrq, czr, czrid, mobileid, companyguid, sfsc" +
                                " from xy_xyjc  where id = ? ",
                        new String[]{order.creditId.toString()});


                if (!csr.moveToNext()) {
                    csr.close();
                    throw new Exception("未找到指定id的，陈列协议检查。");
                }
                order.loadFromCursor(csr);
                csr.close();
            } else {
                throw new Exception("id 不能为空。");
            }

            app.net.Settings2 rst = order.save();
            if (rst == null) {
                continue;
            }
            if (rst.code < 0) {
                throw new Exception(rst.name);
            }
            DbUtils.executeWithArgs("update xy_xyjc set sfsc = ? where id = ? ", new String[]{ConvertUtils.boolToString(true), order.creditId.toString()});
        }

    }

    public static void uploadClxy() throws Exception {

        ResultSet data = DbUtils.query("select id from xy_clxy where sfsc = '0'");

        if (data.getTableCount() <= 0 || data.getTable(0).getRowCount() <= 0) {
            return;
        }

        Agreement order;

        for (Row r : data.getTable(0).rows) {
            UUID orderId = r.getUuid(r.table.getFieldIndex("id"));
            order = Agreement.load(orderId);

            app.net.Settings2 rst = order.upload(order.toJson());
            if (rst == null) {
                continue;
            }
            if (rst.code < 0) {
                throw new Exception(rst.name);
            }
            order.setSynced(true);
        }
    }



    public static Table loadCategories(UUID parentId, int type) {

        ResultSet rs;
        Table tb;
        int totalCount;

        if (type == 0) {
            if (parentId.equals(app.util2.GuidHelper.emptyGuid())) {

                // 近30天历史销售商品数
                int xiCount = DbUtils.queryInt("SELECT COUNT(DISTINCT A.CPID) id " +
                        "FROM (SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS) A " +
                        "INNER JOIN (SELECT ID, RQ, KHID, CKLXID FROM XS_CKZB UNION ALL SELECT ID,RQ,KHID, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID " +
                        "INNER JOIN XS_PPCPDY C ON C.CPID = A.CPID AND C.SFZF = 0 WHERE B.KHID = ? AND B.RQ > ? AND CKLXID = '303'",
                        new String[]{AppConfig.getCustomerId().toString(),
                                app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});
                // 盘点记录数
                int pdCount = DbUtils.queryInt("SELECT COUNT(distinct a.id) " +
                                "FROM XS_CPDA A " +
                                "INNER JOIN XS_KHPDCB B ON A.ID = B.CPID " +
                                "WHERE B.PDLX = 0 AND B.CZRQ > ?  ",
                        new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});

                // 新品重点记录数
                int xpzdCount = DbUtils.queryIntValue("select count(*) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0 where a.spsx = 0 and (a.sfxp = 1 or a.sfzd = 1 ) ");
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidXi).append("' ID, ").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID, '历史销售' CPLBMC, 0 PX, 0 TIP, ").append(xiCount).
                        append(" COUNT UNION ALL SELECT '").append(AppConfig.uuidKeyTwo).append("' ID,").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID,'历史盘点' CPLBMC,1 PX,0 tip, ").append(pdCount).
                        append(" COUNT UNION ALL SELECT '").append(AppConfig.uuidKeyOne).append("' ID,").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID,'新品/重点' CPLBMC,2 PX,0 tip, ").append(xpzdCount).
                        append(" COUNT UNION ALL SELECT '").append(AppConfig.uuidEpsilon).append("' ID, ").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID,'扫码/查询' CPLBMC, 3 PX, 0 TIP, 0 COUNT ").
                        append("UNION ALL SELECT FLB.ID, FLB.FLBID, FLB.CPLBMC, 4 PX, 0 TIP, COUNT(DISTINCT CPDA.ID) COUNT ").
                        append("FROM XS_CPLB FLB ").
                        append("INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID ").
                        append("INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID AND CPDA.SPSX = 0 ").
                        append("INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID AND DY.SFZF = 0 ").
                        append("GROUP BY FLB.ID ").
                        append("ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ").toString());


                return rs.getTable(0);
            }
            // 历史销售
            else if (parentId.equals(AppConfig.uuidXi)) {
                return queryCategorySales(303, AppConfig.getCustomerId());
            }
            // 历史盘点
            else if (parentId.equals(AppConfig.uuidKeyTwo)) {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID, A.CPLBMC cplbmc, 0 PX, 0 TIP, COUNT(DISTINCT B.ID ) COUNT " +
                                "FROM XS_CPLB A " +
                                "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_KHPDCB C ON C.CPID = B.ID " +
                                "WHERE CZRQ > ? and C.PDLX = 0 GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC",
                        new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});

                tb = rs.getTable(0);
                tb.getFieldIndex("count");
                totalCount = tb.sumField("count", -1).intValue();
            }
            else if (parentId.equals(AppConfig.uuidKeyOne)) {
                tb = DbUtils.query(
                                ValueHelper.newBuilder("SELECT A.ID id, '").append(AppConfig.uuidKeyThree).
                                        append("' FLBID, A.CPLBMC cplbmc, 0 PX,0 TIP, COUNT(DISTINCT B.ID) COUNT " +
                                                "FROM XS_CPLB A " +
                                                "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID AND B.SFXP = 1 " +
                                                "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 " +
                                                " GROUP BY A.ID " +
                                                " UNION ALL SELECT A.ID, '").append(AppConfig.uuidKeyFour).
                                        append("' FLBID, A.CPLBMC cplbmc, 1 PX,0 TIP, COUNT(DISTINCT B.ID) COUNT " +
                                                "FROM XS_CPLB A " +
                                                "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID AND B.SFZD = 1 " +
                                                "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 " +
                                                " GROUP BY A.ID " +
                                                " ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ").toString()).getTable(0);

                Integer zdCount = tb.sumWhere("count", "FLBID", AppConfig.uuidKeyFour.toString()).intValue();
                fillCategorySummaryRow(tb, AppConfig.uuidKeyFour, zdCount.intValue(), "重点");

                Integer xpCount = tb.sumWhere("count", "FLBID", AppConfig.uuidKeyThree.toString()).intValue();
                fillCategorySummaryRow(tb, AppConfig.uuidKeyThree, xpCount.intValue(), "新品");
                totalCount = DbUtils.queryIntValue("select count(*) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0  where a.spsx = 0 and (a.sfxp = 1 or a.sfzd = 1 ) ");

            }
            else if (parentId.equals(AppConfig.uuidEpsilon)) {
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidEpsilon).
                        append("' ID, ").append("'").append(AppConfig.uuidEpsilon).append("' FLBID, '查询结果' CPLBMC, 0 PX, 0 TIP, 0 COUNT ").
                        toString());
                return rs.getTable(0);
            } else {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID, A.CPLBMC cplbmc, 0 PX, 0 TIP, COUNT(DISTINCT B.ID) COUNT " +
                                "FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID AND B.SPSX = 0 " +
                                "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 " +
                                "WHERE A.FLBID = ? GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC ",
                        new String[]{parentId.toString()});
                tb = rs.getTable(0);
                tb.getFieldIndex("count");
                totalCount = tb.sumField("count", -1).intValue();
            }
        } else {
            if (parentId.equals(app.util2.GuidHelper.emptyGuid())) {
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidKeyTwo).append("' ID,'").append(AppConfig.uuidKeyTwo).append("'").append(" FLBID, '历史盘点' CPLBMC,0 PX,0 tip, 0 COUNT UNION ALL " + " SELECT '").append(AppConfig.uuidEpsilon).append("' ID, '").append(AppConfig.uuidEpsilon).
                        append("' FLBID, '扫码/查询' CPLBMC, 1 PX, 0 TIP, 0 COUNT UNION ALL SELECT FLB.ID, FLB.FLBID, FLB.CPLBMC, 2 PX, 0 TIP, COUNT(DISTINCT CPDA.ID ) COUNT " +
                                "FROM XS_JPCPLB FLB " +
                                "INNER JOIN XS_JPCPLB XLB ON FLB.ID = XLB.FLBID " +
                                "INNER JOIN XS_JPCPDA CPDA ON CPDA.JPCPLBID = XLB.ID " +
                                "INNER JOIN XS_JLDW C ON C.ID = CPDA.ZJJLDWID  \n" +
                                "INNER JOIN XS_JLDW D ON D.ID = CPDA.LSJLDWID GROUP BY FLB.ID ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC   ").toString());

                return rs.getTable(0);
            }
            // 历史盘点
            else if (parentId.equals(AppConfig.uuidKeyTwo)) {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID,A.CPLBMC, 0 PX, 0 TIP, COUNT(DISTINCT B.ID ) COUNT " +
                                "FROM XS_JPCPLB A " +
                                "INNER JOIN XS_JPCPDA B ON A.ID = B.JPCPLBID INNER JOIN XS_KHPDCB C ON C.CPID = B.ID " +
                                "WHERE CZRQ > ? and C.PDLX = 1 GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC",
                        new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});
            } else if (parentId.equals(AppConfig.uuidEpsilon)) {
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidEpsilon).
                        append("' ID, ").append("'").append(AppConfig.uuidEpsilon).append("' FLBID, '查询结果' CPLBMC, 0 PX, 0 TIP, 0 COUNT ").
                        toString());
                return rs.getTable(0);
            } else {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID, A.CPLBMC, 0 PX, 0 TIP, COUNT(DISTINCT B.ID) COUNT FROM XS_JPCPLB A " +
                                "INNER JOIN XS_JPCPDA B ON A.ID = B.JPCPLBID " +
                                "WHERE A.FLBID = ? " +
                                "GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC ",
                        new String[]{parentId.toString()});
            }
            tb = rs.getTable(0);
            tb.getFieldIndex("count");
            totalCount = tb.sumField("count", -1).intValue();

        }

        fillCategorySummaryRow(tb, parentId, totalCount, "全部");

        return tb;
    }




    public static boolean uploadOrders(boolean silent, Table tb) throws Exception {


        if (tb.getRowCount() <= 0) {
            return true;
        }

        ArchiveDownloader req = new ArchiveDownloader();

        for (Row r : tb.rows) {

            JSONObject xmlObj = new JSONObject();

            UUID ddzbid = r.getUuid(r.table.getFieldIndex("ID"));

            Table orderItems = SalesRepository.getOrderItems(ddzbid);

            SalesOrder order = new SalesOrder();

            order.recordId = r.getUuid(r.table.getFieldIndex("id"));
            order.gsId = r.getUuid(r.table.getFieldIndex("gsid"));
            order.customerId = r.getUuid(r.table.getFieldIndex("khid"));
            order.salesmanId = r.getUuid(r.table.getFieldIndex("ywyid"));
            order.operatorId = r.getUuid(r.table.getFieldIndex("czrid"));
            order.operator = r.getString(r.table.getFieldIndex("czr"));
            order.setTotalAmount(r.getDecimal(r.table.getFieldIndex("zje"), -1));
            order.setSubtotal(r.getDecimal(r.table.getFieldIndex("ywycbje"), -1));
            order.setSubmitted(false);
            order.orderType = OrderType2.fromCode(r.getInt(
                    r.table.getFieldIndex("ddlx")));
            order.setRemark(r.getString(r.table.getFieldIndex("bz")));
            order.setDeliveryDate(r.getDate(r.table.getFieldIndex("fhrq")));
            order.setDeliveryWarehouseId(r.getUuid(r.table.getFieldIndex("fhckid")));
            order.isReservedStock = r.getBoolean("ysxddjkc");
            order.orderState = OrderState.fromCode(
                    r.getInt(r.table.getFieldIndex("zt")));
            order.setPrintId(r.getUuid(r.table.getFieldIndex("printid")));
            order.setSourceId(r.getUuid(r.table.getFieldIndex("clid")));
            order.mobileId =
                    r.getString(r.table.getFieldIndex("mobileid"));
            order.bindDetails(orderItems, false);

            Table orderTb = order.toValues();
            Table orderDetailTb = order.toDetailValues();

            ResultSet rs = new ResultSet();
            rs.addTable(orderTb);
            rs.addTable(orderDetailTb);

            // 按订单类型的序号选择上传时的键
            switch (order.orderType.ordinal()) {
                case 0:
                    xmlObj.put("dd", JsonUtil.toJson(rs));
                    break;

                case 2:
                    xmlObj.put("th", JsonUtil.toJson(rs));
                    break;

                case 4:
                    xmlObj.put("hhd", JsonUtil.toJson(rs));
                    break;

                case 5:
                    xmlObj.put("hh", JsonUtil.toJson(rs));
                    break;
                case 6:
                    xmlObj.put("cl", JsonUtil.toJson(rs));
                    break;
            }

            app.net.Settings2 rst;

            try {
                rst = req.requestWithTimeout("save_order",
                        DesUtils.encrypt(xmlObj.toString(), DesUtils.KEY));
            } catch (Exception ex) {
                writeLog("终端在线保存订单失败！",
                        ValueHelper.newBuilder("在线上传订单失败！").
                                append(ex.getMessage()).
                                append("，ddzbid:").
                                append(ddzbid).toString());
                throw ex;
            }
            if (rst == null) {
                continue;
            }

            if (rst.code != 0) {
                setDdzbSfsc(ddzbid, 0);

                String msg = "";

                if (rst.code == 200) {
                    msg = rst.name.replace("如按实际库存提交，直接点击继续！", "");
                } else if (rst.code == 100) {
                    setDdzbSfsc(ddzbid, 1);
                    Customer customer = Customer.findById(order.customerId);
                    ValueHelper.appendAndLog(new StringBuilder(),
                            customer.name, "客户订单已上传完成。");
                } else {
                    msg = rst.name;
                }

                if (!silent) {
                    throw new RuntimeException(rst.code + "，" + msg);
                }
            } else {
                setDdzbSfsc(ddzbid, 1);
                Customer customer = Customer.findById(order.customerId);
                ValueHelper.appendAndLog(new StringBuilder(),
                        customer.name, "客户订单已上传完成。");
            }
        }

        return true;
    }

    public static Table getStockProducts(UUID categoryId, UUID customerId, UUID businessType) {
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

        Table result = DbUtils.queryHelper(sql,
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

    public static Table getProductCategories(UUID businessType, UUID customerId) {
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

        Table result = DbUtils.queryHelper(str, args).getTable(0);

        if (customerId != null) {
            result.getFieldIndex("count");
            Long sum = result.sumField("count", -1).longValue();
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
        Table kykcList = DbUtils.queryHelper(sql, new String[]{bussinessTypeId.toString(), productId.toString()}).getTable(0);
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
        Table mainTable = SalesQueries.getSalesmanRecords(GuidHelper.emptyGuid());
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
    public static Table getAssetCategories(String fl) {
        String sql = "SELECT A.ID " +
                ", A.ZCLBMC " +
                ", COUNT(distinct B.ID) COUNT " +
                ", 0 TIP FROM ZC_GDZCLB A " +
                "LEFT JOIN ZC_GDZC B on B.ZCLBID = A.ID " +
                "WHERE A.FLBID = ? " +
                "AND A.SFZF = '0' " +
                "AND B.SFZF = '0'" +
                "GROUP BY A.ID , A.ZCLBMC";
        Table priceList = DbUtils.queryHelper(sql, new String[]{fl}).getTable(0);

        priceList.getFieldIndex("COUNT");
        Long sum = priceList.sumField("COUNT", -1).longValue();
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

            Table logs = queryPendingSysLogs(20);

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

            String data = DesUtils.encrypt(array.toString(), DesUtils.KEY);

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
    public static Table getShipmentOrders(UUID id) {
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
    public static Table getUnuploadedGps(UUID id, int i) {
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

        Table orders = DbUtils.query("SELECT * FROM XS_HHDD WHERE SFSC = -1 order by rq ").getTable(0);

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
                Table drCb = rsDrCb.getTable(0);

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
                Table ckcwbList = rsCkcwb.getTable(0);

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
            Table kzcList = rs.getTable(0);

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
        Table kcSystem = DbUtils.queryHelper("select * from sys_sjgx where id = ?", new String[]{tablename}).getTable(0);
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

    public static Table getCustomerProducts(UUID customerId, int ckxh, UUID categoryId) {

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

        return DbUtils.queryHelper(sqlString, args).getTable(0);
    }


    public static Table queryProductsByDateRange(UUID customerId, int billType,
                                                  UUID categoryId, Date startDate, Date endDate) {
        StringBuilder sql = new StringBuilder("SELECT DISTINCT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,");
        sql.append(UserSession.hasCompanyInfo ? " I.SCRQ " : " '2000-01-01' ");
        sql.append(" ProduceDate,0 Quantity,? XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid, A.TM barcode, 0 PdClm , 0 PdZt , 0 PDLX , '' bz , '' PromotionID,A.CPLBID CPLBID,CPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ");
        sql.append(
                " FROM ( SELECT CPID, CKZBID, SCRQ FROM XS_CKCB UNION ALL SELECT CPID, CKZBID, SCRQ FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB ) ) I INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON I.CKZBID = B.ID inner join xs_cpda A ON I.CPID = A.ID");
        sql.append(" INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid LEFT JOIN XS_CPLB CPLB ON CPLB.ID = A.CPLBID ");
        sql.append(" WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') \n");
        sql.append(" order by CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ");

        String[] arr1 = new String[]{String.valueOf(billType),
                customerId.toString(), String.valueOf(billType), DateUtils.formatDate(startDate), DateUtils.formatDate(endDate), categoryId.toString(), categoryId.toString()};
        return DbUtils.queryHelper(sql.toString(), arr1).getTable(0);
    }

    public static Table queryProductsByCustomer(UUID categoryId, UUID customerId, UUID warehouseId) {
        UUID customerTypeId = DbUtils.queryUuid(" SELECT KHLBID FROM XS_KHDA  WHERE ID = ? ", new String[]{customerId.toString()});
        StringBuilder sql = new StringBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,");
        sql.append(UserSession.hasCompanyInfo ? "IFNULL (kc.scrq, '2000-01-01')" : " '2000-01-01' ");
        sql.append(" ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj, A.[ZJM] ZJM, '' bz,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,CPLB.FLBID AS FLBID,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid , '' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, ");
        // lsxs is 1 when the customer has bought the product before (current or archived bills)
        sql.append(" (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n");
        sql.append("'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, A.dybzq dybzq\n");
        sql.append(" FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 INNER JOIN XS_PP F ON F.ID = E.PPID INNER JOIN XS_TJ I ON A.ID = I.CPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID INNER JOIN XS_TJFP J ON I.ID = J.TJZBID LEFT JOIN XS_KC KC ON KC.CPID = A.ID and kc.ckid = ?");
        sql.append(" WHERE A.SFZF = 0 AND ( CPLBID = ? or ? = ? )AND (J.KHID = ? OR J.KHLBID = ? OR (J.KHID = '00000000-0000-0000-0000-000000000000' AND J.KHLBID = '00000000-0000-0000-0000-000000000000')) AND I.KSRQ <= ? AND I.JSRQ >= ? ");
        boolean bl = AppConfig.isHistorySaleTopShow();
        sql.append(bl ? " order by lsxs desc, cplb.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc " : " order by cplb.cplbmc COLLATE LOCALIZED asc, productName COLLATE LOCALIZED asc ");
        return DbUtils.queryHelper(sql.toString(), new String[]{customerId.toString(), customerId.toString(), warehouseId.toString(),
                categoryId.toString(), categoryId.toString(), GuidHelper.emptyGuid().toString(),  customerId.toString(), customerTypeId.toString(),
                DateUtils.getTodayString(), DateUtils.getTodayString()}).getTable(0);
    }

    public static Table queryPendingSysLogs(int limit) {
        String sql = limit > 0 ? " SELECT  A.* FROM SysLog A WHERE A.IsUpLoad = 0 AND [Date] > ?  limit " + limit : " SELECT  A.* FROM SysLog A WHERE A.IsUpLoad = 0 AND [Date] > ? ";
        String[] args = {DateUtils.getTodayString()};
        DbConnection.ensureOpen();
        Cursor cursor = DbConnection.database.rawQuery(sql, args);
        return new ResultSet(cursor).getTable(0);
    }

    public static void deductStock(UUID warehouseId, UUID productId, int quantity) {
        UUID tempId = productId;
        ProductInfo info = new ProductInfo(productId);
        if (info.sortOrder == 1)
            return;
        if(info.deliveryType == 2203 && !info.stockEnabled)
        {
            tempId = info.zcpId;
        }
        int leftQuantity = getStockOnHand(tempId, warehouseId);
        Row row = getProductDetail(productId).getRow(0);
        String leftQuantityStr = formatQuantityThreeUnits(leftQuantity, row.getInt(row.table.getFieldIndex("ZLHSBL")), row.getInt(row.table.getFieldIndex("zjhsbl")), row.getString(row.table.getFieldIndex("zjjldw")), row.getString(row.table.getFieldIndex("zjldw")), row.getString(row.table.getFieldIndex("lsjldw")));
        String quantityStr = formatQuantityThreeUnits(quantity, row.getInt(row.table.getFieldIndex("ZLHSBL")), row.getInt(row.table.getFieldIndex("zjhsbl")), row.getString(row.table.getFieldIndex("zjjldw")), row.getString(row.table.getFieldIndex("zjldw")), row.getString(row.table.getFieldIndex("lsjldw")));
        if (leftQuantity < quantity) {
            StringBuilder sb = new StringBuilder("冻结库存失败！");
            sb.append(row.getString(row.table.getFieldIndex("cpmc"))).append("，总库存：");
            String message = sb.append(leftQuantityStr).append(",合计申报：").append(quantityStr).append(",不允许大于库存量申报。").toString();
            throw new RuntimeException(message);
        }
        // Reserve the quantity across stock batches, oldest production date first
        String sql = "select id,(ZRKC + RKSL - CKSL + TZSL-ycksl) kykc,ycksl from xs_kc where ckid = ? and cpid = ? and (ZRKC + RKSL - CKSL + TZSL-ycksl) > 0 order by scrq";
        Table stockTable = DbUtils.queryHelper(sql, new String[]{warehouseId.toString(), tempId.toString()}).getTable(0);
        for (Row stockRow : stockTable.rows) {
            int availableStock = stockRow.getInt(stockRow.table.getFieldIndex("kykc"));
            int deductedStock = stockRow.getInt(stockRow.table.getFieldIndex("ycksl"));
            ContentValues updateValues = new ContentValues();
            if (availableStock >= quantity) {
                updateValues.put("kykc", availableStock - quantity);
                updateValues.put("ycksl", deductedStock + quantity);
                DbUtils.update2("xs_kc", updateValues, "id=?", new String[]{stockRow.getString(stockRow.table.getFieldIndex("id"))});
                quantity = 0;
            } else {
                updateValues.put("kykc", 0);
                updateValues.put("ycksl", deductedStock + availableStock);
                DbUtils.update2("xs_kc", updateValues, "id=?", new String[]{stockRow.getString(stockRow.table.getFieldIndex("id"))});
                quantity -= availableStock;
            }
            if (quantity <= 0) break;
        }
    }

    public static boolean submitSettlementOrder(UUID orderId) {
        Bill2 order = Bill2.findById(orderId);
        order.details = SalesDetail2.findByBillId(orderId);
        GuidHelper.generateGuidNow();
        GuidHelper.generateGuidNow();
        GuidHelper.generateGuidNow();
        GuidHelper.generateGuidNow();
        GuidHelper.generateGuidNow();
        GuidHelper.generateGuidNow();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        GuidHelper.emptyGuid();
        BigDecimal decimal = BigDecimal.ZERO;
        ArrayList<Bill2> orders = new ArrayList<>();
        GuidHelper.generateGuidNow();
        GuidHelper.fromDate(DateUtils.addDays(DateUtils.now(), 1));
        GuidHelper.fromDate(DateUtils.addDays(DateUtils.now(), 2));
        GuidHelper.fromDate(DateUtils.addDays(DateUtils.now(), 3));
        orders.add(order);
        UUID printId = order.printId;
        JsonArray jsonArray = new JsonArray();
        for (Bill2 o : orders) {
            jsonArray.add(o.toJson());
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("printId", printId.toString());
        jsonObject.add("clyhsqs", jsonArray);
        String encrypted = DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY);
        ArchiveDownloader downloader = new ArchiveDownloader();
        if (downloader.postRequest("save_clyhsq_order", encrypted).code == 0) {
            setCkzbHidden(orderId, 1);
            markCkzbDone(orderId);
            return true;
        } else {
            return false;
        }
    }

    public static void uploadOrder(OrderType orderType, UUID orderId) {
        Row headerRow = findWarehouseOrder(orderId);
        if (headerRow == null) {
            return;
        }
        try {
            cancelStockOut(orderId);
            return;
        } catch (Exception e) {
            SocketClient client = UiHelper.getServerConfig();
            // Order types 3 and 13 use the 304xx commands, all others the 303xx ones
            int ordinal = orderType.ordinal();
            int mode = (ordinal == 3 || ordinal == 13) ? 0 : 1;
            Table customerTable = loadCustomerDetail(headerRow.getUuid(headerRow.table.getFieldIndex("KHID")));
            String customerName;
            if (customerTable != null && customerTable.getRowCount() > 0) {
                Row customerRow = customerTable.getRow(0);
                customerName = customerRow.getString(customerRow.table.getFieldIndex("khmc"));
            } else {
                customerName = "";
            }
            Table lineItems = getStockLinesOrdered(orderId);
            if (lineItems.getRowCount() < 1) {
                setCkzbHidden(orderId, 1);
                return;
            }
            else {
                for (Row lineRow : lineItems.rows) {
                    try {
                        UUID lineId = lineRow.getUuid(lineRow.table.getFieldIndex("ID"));
                        Packet result = client.sendQuery(mode != 0 ? 30302 : 30402, "[" + JsonUtil.toJson(lineRow) + "]");
                        if (result != null) {
                            if (result.type == 0 && !result.text.equals("")) {
                                hideCkcb(lineId);
                            } else {
                                Settings2 errorMsg = JsonUtil.parseResult(result.text);
                                throw new RuntimeException(errorMsg.name);
                            }
                        } else {
                            throw new RuntimeException("明细上传失败！resp == null");
                        }
                    } catch (RuntimeException e2) {
                        throw new RuntimeException(e2.getMessage());
                    }
                }
            }

            Table financeTable = DbUtils.queryHelper("SELECT A.Id,A.CKZBID,A.PPID,A.HJJE,A.SYKHYE,A.SJK,A.YSK,A.ML,A.SFSC,B.PPMC,A.ZWYS, A.SwipeType,A.SwipeAmount,A.SwipeFee,A.yskcbid, A.XSSKZPC,A.MJID, c.czrid FROM XS_CKCWB A LEFT JOIN XS_PP B ON B.ID = A.PPID left join xs_ckzb c on a.ckzbid = c.id WHERE A.CKZBID = ? ", new String[]{orderId.toString()}).getTable(0);
            for (Row cwRow : financeTable.rows) {
                try {
                    UUID cwbId = cwRow.getUuid(cwRow.table.getFieldIndex("ID"));
                    Packet result = client.sendQuery(mode != 0 ? 30303 : 30403, "[" + JsonUtil.toJson(cwRow) + "]");
                    if (result != null) {
                        if (result.type == 0 && !result.text.equals("")) {
                            ContentValues values = new ContentValues();
                            values.put("SFSC", ConvertUtils.boolToString(true));
                            DbUtils.update2("XS_CKCWB", values, "ID = ?", new String[]{cwbId.toString()});
                        } else {
                            Settings2 errorMsg = JsonUtil.parseResult(result.text);
                            throw new RuntimeException("上传 " + cwRow.getString(cwRow.table.getFieldIndex("PPMC")) + " 出错。服务返回信息：" + errorMsg.name);
                        }
                    } else {
                        throw new RuntimeException("财务数据上传失败！resp == null，cwid=" + cwbId.toString());
                    }
                } catch (RuntimeException e2) {
                    throw new RuntimeException("上传 " + cwRow.getString(cwRow.table.getFieldIndex("PPMC")) + " 出错。" + e2.getMessage());
                }
            }

            Packet headerResult = client.sendQuery(mode != 0 ? 30301 : 30401, "[" + JsonUtil.toJson(headerRow) + "]");
            if (headerResult != null) {
                if (headerResult.type == 0 && !headerResult.text.equals("")) {
                    setCkzbHidden(orderId, 1);
                } else {
                    Settings2 errorMsg = JsonUtil.parseResult(headerResult.text);
                    throw new RuntimeException(errorMsg.name);
                }
            } else {
                throw new RuntimeException("数据上传失败！resp == null，ckzbid=" + orderId);
            }

            UiHelper.showToast(customerName + "客户销售单上传完成。");
            return;
        }
    }

    public static void uploadOrderOrFail(UUID orderId) {
        Row headerRow = findWarehouseOrder(orderId);
        if (headerRow == null) {
            return;
        }
        try {
            cancelStockOut(orderId);
            return;
        } catch (Exception e) {
            Iterator<Row> iterator = getStockLinesOrdered(orderId).rows.iterator();
            if (iterator.hasNext()) {
                Row lineRow = iterator.next();
                lineRow.getUuid(lineRow.table.getFieldIndex("ID"));
                JsonUtil.toJson(lineRow);
                throw null;
            }
            if (!hasWarehouseItems(orderId)) {
                JsonUtil.toJson(headerRow);
                throw null;
            }
        }
    }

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
      String addr = row.getString(row.table.getFieldIndex("addr"));
      BigDecimal aliLat = row.getDecimal(row.table.getFieldIndex("alilat"), -1);
      BigDecimal aliLng = row.getDecimal(row.table.getFieldIndex("alilng"), -1);
      int visitType = row.getInt(row.table.getFieldIndex("bflx"));
      BigDecimal workHours = row.getDecimal(row.table.getFieldIndex("gzsc"), -1);
      int i13 = row.getInt(row.table.getFieldIndex("jwdlx"));
      double latitude = row.getDecimal(row.table.getFieldIndex("latitude"), -1).doubleValue();
      double longitude = row.getDouble(row.table.getFieldIndex("longitude"), -1);
      String mobileId = row.getString(row.table.getFieldIndex("mobileid"));
      BigDecimal qdAccuracy = row.getDecimal(row.table.getFieldIndex("qdjd"), -1);
      Date DATE_OF_DEFAULT_5 = row.getDate(row.table.getFieldIndex("qdsj"));
      String qtAddr = row.getString(row.table.getFieldIndex("qtAddr"));
      BigDecimal qtAccuracy = row.getDecimal(row.table.getFieldIndex("qtjd"), -1);
      int qtCoordType = row.getInt(row.table.getFieldIndex("qtjwdlx"));
      BigDecimal qtLatitude = row.getDecimal(row.table.getFieldIndex("qtlatitude"), -1);
      BigDecimal qtLongitude = row.getDecimal(row.table.getFieldIndex("qtlongitude"), -1);
      Date DATE_OF_DEFAULT_6 = row.getDate(row.table.getFieldIndex("qtsj"));
      Date DATE_OF_DEFAULT_7 = row.getDate(row.table.getFieldIndex("rq"));
      int visitedCount = row.getInt(row.table.getFieldIndex("SJBFKHS"));
      int coordType = row.getInt(row.table.getFieldIndex("jwdlx"));
      Boolean boolean7 = row.getBoolean("isUpload");
      int week = row.getInt(row.table.getFieldIndex("week"));
      UUID GUID_EMPTY_6 = row.getUuid(row.table.getFieldIndex("ywyid"));
      com.google.gson.JsonObject jsonObject4 = new com.google.gson.JsonObject();
      jsonObject4.addProperty("ID", GUID_EMPTY.toString()); // 主键
      jsonObject4.addProperty("YWYID", GUID_EMPTY_6.toString()); // 业务员id
      jsonObject4.addProperty("RQ", DateUtils.formatDate(DATE_OF_DEFAULT_7)); // 日期
      jsonObject4.addProperty("QDSJ", DateUtils.formatDateTime(DATE_OF_DEFAULT_5));
      jsonObject4.addProperty("QTSJ", DateUtils.formatDateTime(DATE_OF_DEFAULT_6));
      jsonObject4.addProperty("SJBFKHS", Integer.valueOf(visitedCount));
      jsonObject4.addProperty("BFLX", Integer.valueOf(visitType));
      jsonObject4.addProperty("Latitude", Double.valueOf(latitude));
      jsonObject4.addProperty("Longitude", Double.valueOf(longitude));
      jsonObject4.addProperty("jwdlx", Integer.valueOf(coordType));
      jsonObject4.addProperty("addr", addr);
      jsonObject4.addProperty("mobileId", mobileId);
      jsonObject4.addProperty("QTLatitude", qtLatitude.toPlainString());
      jsonObject4.addProperty("QTLongitude", qtLongitude.toPlainString());
      jsonObject4.addProperty("QTJD", qtAccuracy.toPlainString());
      jsonObject4.addProperty("QTAddr", qtAddr);
      jsonObject4.addProperty("QDJD", qdAccuracy.toPlainString());
      jsonObject4.addProperty("week", Integer.valueOf(week));
      jsonObject4.addProperty("gzsc", workHours.toPlainString());
      jsonObject4.addProperty("QTjwdlx", Integer.valueOf(qtCoordType));
      jsonObject4.addProperty("AliLng", aliLng.toPlainString());
      jsonObject4.addProperty("AliLat", aliLat.toPlainString());
      Settings2 resultSet1 = ValueHelper.createQuery("api_User_saveYWYKQZB", DesUtils.encrypt(jsonObject4.toString(), DesUtils.KEY));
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
      ArchiveDownloader apiRequest = new ArchiveDownloader();
      Settings2 resultSet = apiRequest.requestWithTimeout("list_clxy_fhjhzx_mx", DesUtils.encrypt(jSONObject.toString(), DesUtils.KEY));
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
            Packet reply = socketClient.sendQuery(90022, "[" + JsonUtil.toJson(row1) + "]");
            if (reply != null) {
              if (reply.type == 0 && !reply.text.equals(""))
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
          Packet reply = socketClient.sendQuery(90021, "[" + JsonUtil.toJson(row) + "]");
          if (reply == null) {
            DbUtils.executeStatement("UPDATE XS_PDZB SET SFSC = ? WHERE ID = ?", new String[]{ConvertUtils.boolToString(false), dId.toString()});
            continue;
          }
          if (reply.type == 0 && !reply.text.equals("")) {
            setRecordDeleteFlag("xs_pdzb", dId, 1);
            continue;
          }
          Settings2 apiResult = JsonUtil.parseResult(reply.text);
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
          Settings2 apiResult = JsonUtil.parseResult(packet.text);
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
    if (UserSession.isFirstRun) {
      str = "SELECT sum(JRYSK) FROM XS_PPKHYE WHERE KHID = ? AND PPID = ?";
    } else {
      str = "SELECT sum(JRYSK - JRYISK) FROM XS_PPKHYE WHERE KHID = ? AND PPID = ? ";
    }
    return DbUtils.queryDecimal(str, new String[]{khid.toString(), ppid.toString()});
  }

  public static void cancelStockOut(UUID parentId) {
    Bill2 bill2 = Bill2.findById(parentId);
    bill2.details = SalesDetail2.findByBillId(parentId);
    bill2.settlements = SettlementRecord.findByWarehouseId(parentId);
    SalesBillDraft salesBillDraft = new SalesBillDraft();
    salesBillDraft.orderUuid = bill2.orderHeaderId;
    salesBillDraft.remark = "";
    salesBillDraft.totalAmount = bill2.totalAmount;
    salesBillDraft.id = bill2.id;
    int i = OrderType.fromCode(bill2.billType).ordinal();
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
    Settings2 resultSet = (new SaleOrderService()).saveSaleOrder(salesBillDraft);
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

    /**
     * 在指定仓库中搜索产品
     *
     * @param searchText 搜索文本
     * @param warehouseId 仓库ID
     * @param showAll 是否显示全部 (true: 显示所有, false: 仅显示有库存)
     * @param customerId 客户ID
     * @return 可用产品列表
     */
    public static Table searchProductsInStock(String searchText, UUID warehouseId, boolean showAll, UUID customerId) {
        // Product ids are found first by code. If nothing matches, an empty Table is returned and
        // the database is never queried.
        StringBuilder productIds = findProductIdsByCode(searchText);
        if (productIds.length() <= 0) {
            return new Table();
        }

        ArrayList<String> params = new ArrayList<>();
        // The id list is pasted into the SQL as text, not bound with ?, so params holds only the
        // three ? values. The same list fills both "a.ID IN (" and "a.zcpid in (". Without
        // showAll, a row must also have positive computed stock or SPSX = 1.
        String sql = ValueHelper.wrapTwice(productIds, ValueHelper.concatStrings(
                !showAll
                        ? ValueHelper.concat(
                        "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.[ZLHSBL] ProductConvertRate,G.SCRQ ProduceDate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew, a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, A.dybzq dybzq \n" +
                                " FROM [XS_CPDA] A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_KC G ON G.CPID = cpda.ID AND G.CKID = ? WHERE A.SFZF = 0 ",
                                " AND ((G.ZRKC + G.RKSL - G.CKSL + G.TZSL - G.YCKSL) > 0 OR A.SPSX = 1)")
                        : "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.[ZLHSBL] ProductConvertRate,G.SCRQ ProduceDate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew, a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, A.dybzq dybzq \n" +
                                " FROM [XS_CPDA] A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_KC G ON G.CPID = cpda.ID AND G.CKID = ? WHERE A.SFZF = 0 ",
                        "AND a.ID IN ("),
                ") or (a.zcpid in (", ") and a.dkwlx = 2203) ");

        // 参数顺序：两个 khid = ? 为客户ID，G.CKID = ? 为仓库ID
        params.add(customerId.toString());
        // This is the second customer id, not a duplicate by mistake. Both khid = ? subqueries
        // come before G.CKID = ? in the SQL, so the order must stay customer, customer, warehouse.
        params.add(customerId.toString());
        // The warehouse id binds to G.CKID in the XS_KC join. Adding or moving any ? in the text
        // above means reordering these adds.
        params.add(warehouseId.toString());

        // When enabled, products flagged lsxs = 1 are listed first, meaning the customer has a
        // current or history outbound row for them. The name order is applied after that.
        boolean topShow = AppConfig.isHistorySaleTopShow();
        // ORDER BY has to come last, so it is appended only after the WHERE and IN parts are
        // complete.
        StringBuilder finalSql = ValueHelper.newBuilder(sql);
        if (topShow) {
            finalSql.append(" order by lsxs desc, productName COLLATE LOCALIZED asc");
        } else {
            finalSql.append(" order by productName COLLATE LOCALIZED asc");
        }

        // Only the first result table is used.
        return DbUtils.queryHelper(finalSql.toString(), params.toArray(new String[0])).getTable(0);
    }

    /**
     * 按关键字搜索产品
     */
    public static Table searchProductsByKeyword(String keyword, UUID parentCategoryId, UUID categoryId, UUID warehouseId) {
        ResultSet query;
        // Both branches bind the same seven parameters. They differ only in ProduceDate: this
        // branch reads kc.scrq from the warehouse stock join, with '2000-01-01' when there is no
        // stock row.
        if (UserSession.hasCompanyInfo) {
            // The seven ? are bound in order: kc.ckid, A.CPLBID, the category-off check, two LIKE
            // patterns, b.flbid, and the parent-category-off check.
            ArrayList<String> params = new ArrayList<>();
            params.add(warehouseId.toString());
            // The category id is added twice, once for the match and once for the comparison with
            // the all-zero literal. A value equal to that literal turns the category filter off.
            params.add(categoryId.toString());
            params.add(categoryId.toString());
            // The helper call must leave exactly one LIKE pattern in params before this add runs,
            // so the two LIKE ? are both filled. The keyword is wrapped in % on both sides, so a
            // keyword of "ab" gives "%ab%" and matches anywhere in the concatenated fields. An
            // empty keyword gives "%%", which matches every row whose concatenation is not null.
            params.add(ValueHelper.addThenStartNext(new StringBuilder().append("%").append(keyword), "%", params, "%", keyword).append("%").toString());
            // The parent category is also added twice, for b.flbid and for the all-zero check.
            params.add(parentCategoryId.toString());
            params.add(parentCategoryId.toString());

            query = DbUtils.queryHelper("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(kc.scrq, '2000-01-01') ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld," +
                            "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj, A.[ZJM] ZJM, '' bz ,0 OldQuantity  ," +
                            "a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid , '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,a.ywycbj ywycbj,A.SPSX spsx FROM XS_CPDA A INNER JOIN xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_KC kc on kc.cpid = cpda.id and kc.ckid = ? " +
                            "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid " +
                            "WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  and (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                            "ORDER BY ZJM,ProductModel,productName COLLATE LOCALIZED asc",
                    params.toArray(new String[0]));
        } else {
            // This branch keeps the same parameter order as the one above, because the SQL text
            // has the same ? positions.
            ArrayList<String> params = new ArrayList<>();
            params.add(warehouseId.toString());
            params.add(categoryId.toString());
            params.add(categoryId.toString());
            params.add(ValueHelper.addThenStartNext(new StringBuilder().append("%").append(keyword), "%", params, "%", keyword).append("%").toString());
            params.add(parentCategoryId.toString());
            params.add(parentCategoryId.toString());

            // ProduceDate is the fixed '2000-01-01' here. The XS_KC join and its warehouse
            // parameter are still present, so the bind order stays the same.
            query = DbUtils.queryHelper("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,"+
                            "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj, A.[ZJM] ZJM, '' bz ,0 OldQuantity  ,"+
                            "a.clzdsj clzdsj ,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,a.ywycbj ywycbj,A.SPSX spsx FROM XS_CPDA A INNER JOIN xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_KC kc on kc.cpid = cpda.id and kc.ckid = ? "+
                            "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid "+
                            "WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  and (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                            "ORDER BY ZJM,ProductModel,productName COLLATE LOCALIZED asc",
                    params.toArray(new String[0]));
        }
        // Only the first result table is returned.
        return query.getTable(0);
    }

    /**
     * 获取单据附件
     */
    public static Table getAttachments(UUID billId, BillType billType) {
        // The bill type is bound as its numeric code in text form, and only rows with sfzf = '0'
        // are returned.
        return DbUtils.queryHelper(
                "SELECT ID , FileName , FileAddress , WebUrl , FileSize , OperatorDate , FileExtension , SFSC FROM Attachment where zbid = ? AND AttachmentTypeId = ? and sfzf = '0'",
                new String[]{billId.toString(), String.valueOf(billType.code)}).getTable(0);
    }

    /**
     * 根据客户和出库类型查找历史出库产品
     */
    public static Table findProductsByCustomer(UUID customerId, int outboundType, UUID categoryId) {
        // Parameters follow the ? positions in the text. The first ? is the XSQuantity column and
        // receives outboundType. After it come KHID, CKLXID and the category pair. The history
        // tables are unioned only for rows whose CKZBID or ID is absent from XS_CKZB, so a bill
        // found in both tables is not counted twice. The production date comes from the outbound
        // line when either session flag is set, and is '2000-01-01' otherwise.
        return DbUtils.queryHelper(ValueHelper.appendAndBuild(ValueHelper.newBuilder(
                        "SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,C.ZLHSBL ProductConvertRate,"),
                (UserSession.hasCompanyInfo || UserSession.hasCompanyInfo) ? " A.SCRQ " : " '2000-01-01' ",
                " ProduceDate,0 SaleType,0 Quantity,? XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld,  dy.PPID BrandId,D.PPMC BrandName,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' bjlx,'' oldid,c.zjldwid,"+
                        "ifnull(h.jldwmc, '') zjldw,c.zjhsbl,'' rkckid,c.zdsj,c.zgsj,C.TM barcode, '' bz,0 OldQuantity ,"+
                        "c.clzdsj clzdsj,c.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq, c.zjtm zjtm,c.zdwtm zdwtm,c.cplbid as cplbid,k.id as flbid, k.cplbmc as cpdlbmc , '' zcpid ,'' dhcbid,'' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F.jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG, C.MRXSDW MRXSDW, C.MRDYDW MRDYDW,C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc  "+
                        "FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A  "+
                        "INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID   "+
                        "inner join xs_cpda C ON A.CPID = C.ID  "+
                        "inner join xs_ppcpdy dy on dy.cpid = c.id AND DY.SFZF = 0   "+
                        "INNER JOIN XS_PP D ON D.ID = dy.PPID  "+
                        "LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID "+
                        "LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID "+
                        "LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid "+
                        "left join xs_cplb g on g.id = c.cplbid "+
                        "left join xs_cplb k on g.flbid = k.id  "+
                        "WHERE B.KHID = ? AND B.CKLXID = ? AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')  order by g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc"
                ),
                new String[]{String.valueOf(outboundType), customerId.toString(), String.valueOf(outboundType), categoryId.toString(), categoryId.toString()}).getTable(0);
    }

	public static Table queryProducts(UUID unitId, int orderType, UUID brandId, Date startDate, Date endDate) {
		String sql = "SELECT DISTINCT 0 ROWID, "
				+ "A.CPID ProductId,"
				+ "C.CPMC ProductName,C.GGXH ProductModel,"
				+ "C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,"
				+ "C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName, "
				+ "C.ZLHSBL ProductConvertRate,";
		// Without company info and outside an upload, ProduceDate is fixed, so DISTINCT collapses
		// each product to a single row; otherwise one row per product and produce date.
		if (UserSession.hasCompanyInfo || UserSession.isUploading) {
			sql = sql + " A.SCRQ ";
		} else {
			sql = sql + " '2000-01-01' ";
		}
		sql = sql + " ProduceDate,"
				+ "0 SaleType,"
				+ "0 Quantity,"
				+ "? XSQuantity,"
				+ "0 Price,"
				+ "C.BZQ ShelfLife,"
				+ "0 jgjb,"
				+ "0 Amount,"
				+ "C.CPMC ProductNameOld, "
				+ "dy.PPID BrandId,"
				+ "D.PPMC BrandName,"
				+ "'' PromotionID,"
				+ "0 PromotionGroup, "
				+ "0 IsModel, "
				+ "0 TeamNum, "
				+ "'' PromotionItemId, "
				+ "0 PromotionType,"
				+ "C.SLJFXS SLJFXS,"
				+ "C.JEJFXS JEJFXS,"
				+ "0 JF, "
				+ "0 DSL, "
				+ "0 XSL,"
				+ "0 XTDJ,"
				+ "'' bjlx,"
				+ "'' oldid,"
				+ "c.zjldwid,"
				+ "ifnull(h.jldwmc, '') zjldw,"
				+ "c.zjhsbl,"
				+ "'' rkckid,"
				+ "c.zdsj,"
				+ "c.zgsj,"
				+ "C.TM barcode, "
				+ "'' bz,"
				+ "0 OldQuantity ,"
				+ "c.clzdsj clzdsj,"
				+ "c.clzgsj clzgsj,"
				+ "'2000-01-01' hrscrq,"
				+ "'2000-01-01' dyyscrq, "
				+ "c.zjtm zjtm,"
				+ "c.zdwtm zdwtm,"
				+ "c.cplbid as cplbid,"
				+ "k.id as flbid,"
				+ "k.cplbmc as cpdlbmc , '' zcpid,'' dhcbid,'' hhbh, "
				+ " 0 zsl, " +
				" E.JLDWMC ddw, " +
				"ifnull(H.jldwmc, '') zdw, " +
				"F.jldwmc xdw, " +
				"0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG, C.MRXSDW MRXSDW, C.MRDYDW MRDYDW,C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs,"+
				" '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx,"
				+ " g.cplbmc as cplbmc ";
		// Current detail lines are combined with archived ones whose header is no longer in
		// XS_CKZB, so an order present in both tables contributes rows only once.
		sql = sql + " FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A "
				+ " INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID";
		sql += " inner join xs_cpda C ON A.CPID = C.ID "
				+ " inner join xs_ppcpdy dy on dy.cpid = c.id AND DY.SFZF = 0  "
				+ " INNER JOIN XS_PP D ON D.ID = dy.PPID ";
		sql = sql + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID"
				+ " LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID"
				+ " LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid "
				+ "left join xs_cplb g on g.id = c.cplbid "
				+ " left join xs_cplb k on g.flbid = k.id "
				+ " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? "
				+ "AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
				+ "order by g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";
		// Positional binds in SQL order: XSQuantity takes orderType, then KHID, CKLXID, the two RQ
		// bounds, then brandId twice for the CPLBID match and the all-zero-UUID check.
		String[] params = new String[]{String.valueOf(orderType), unitId.toString(), String.valueOf(orderType),
				DateUtils.formatDate(startDate), DateUtils.formatDate(endDate), brandId.toString(), brandId.toString()};

		return DbUtils.queryHelper(sql, params).getTable(0);
	}

	public static void uploadOutbound(OrderType cklx, UUID ckzbid) {
		Row orderRow = findWarehouseOrder(ckzbid);
		int type = cklx.code;
		if (orderRow == null) return;

		try {
			// If the settlement submit reports success, the two-step upload below is skipped; if
			// it throws, the error is logged and the two-step upload runs instead.
			if (SalesQueries.submitSettlementOrder(ckzbid)){
				return;
			}
		} catch (Exception ex) {
			SalesQueries.writeLog("在线上传车辆调拨错误。ckzbid:" + ckzbid, ex.getMessage());
		}

		SocketClient config = null;
		try {
			config = UiHelper.getServerConfig();
			Table table = SalesQueries.getStockLinesOfZone(ckzbid);
			try {
				// Detail lines go first; 308 selects the 3080x commands and every other type
				// selects 3100x.
				Packet resp = config.sendQuery(type == 308 ? 30802 : 31002, JsonUtil.toJson(table));
				if (resp == null) {
					throw new RuntimeException("上传明细失败！resp == null,cklx=" + cklx + ",ckzbid=" + ckzbid.toString());
				} else if (resp.type != 0) {
					Settings2 result = JsonUtil.fromJson(resp.text);
					throw new RuntimeException(result.name);
				} else {
					// Detail rows are marked uploaded only after the server replies with type 0.
					DbUtils.executeStatement("UPDATE XS_CKCB SET SFSC = 1 WHERE ckzbid = ?", new String[]{ckzbid.toString()});
					UiHelper.showToast(type == 308 ? "车辆要货单上传完成。" : "车辆退货单上传完成。");
				}
			} catch (RuntimeException ex) {
				throw new RuntimeException(ex.getMessage());
			}

			// The header is sent only once hasWarehouseItems reports false for this order, and
			// only then is it hidden and marked done.
			if (!SalesQueries.hasWarehouseItems(ckzbid)) {
				Packet resp = config.sendQuery(type == 308 ? 30801 : 31001, "[" + JsonUtil.toJson(orderRow) + "]");
				if (resp == null) {
					throw new RuntimeException("上传主信息失败！resp == null,cklx=" + cklx + ",ckzbid=" + ckzbid.toString());
				} else if (resp.type != 0 || resp.text.equals("")) {
					Settings2 result = JsonUtil.fromJson(resp.text);
					throw new RuntimeException(result.name);
				} else {
					SalesQueries.setCkzbHidden(ckzbid, 1);
					SalesQueries.markCkzbDone(ckzbid);
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The connection is closed on every path, including the failure paths above.
			if (config != null) config.disconnect();
		}
	}

	/**
	 * Builds the category list with date rows put in front: a "last month" row first, then one row
	 * per order day with the newest first, then the categories.
	 */
	public static Table queryCategoryDays(int orderType, UUID customerId) {
		String sql1 = "SELECT COUNT(DISTINCT CPID) FROM XS_DDCB A " +
				"INNER JOIN XS_DDZB B ON A.DDZBID = B.ID " +
				"INNER JOIN XS_CPDA C ON C.ID = A.CPID " +
				"INNER JOIN XS_CPLB D ON C.CPLBID = D.ID " +
				"WHERE B.KHID = '" + customerId + "' AND B.DDLX = '" + orderType + "' AND B.RQ >= ? " +
				" AND B.RQ < ? ";

		String sql3 = "SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, count(distinct b.id)count, 100 px,0 tip FROM XS_CPLB A " +
				"INNER JOIN XS_CPDA B ON A.ID = B.CPLBID " +
				"INNER JOIN XS_DDCB C ON C.CPID = B.ID " +
				"INNER JOIN XS_DDZB D ON D.ID = C.DDZBID " +
				"WHERE D.KHID = ? AND D.DDLX = ? " +
				"GROUP BY A.ID " +
				"ORDER BY CPLBMC collate localized asc";

		String[] params3 = new String[]{customerId.toString(), String.valueOf(orderType)};
		Table table = DbUtils.queryHelper(sql3, params3).getTable(0);

		String sql4 = "SELECT distinct SUBSTR(rq,1,10) rq FROM xs_ddzb where khid = ? and ddlx = ? ORDER BY RQ DESC ";
		String[] params4 = new String[]{customerId.toString(), String.valueOf(orderType)};
		Table table4 = DbUtils.queryHelper(sql4, params4).getTable(0);
		int i = 1;
		for (Row r : table4.rows) {
			Date date1 = r.getDate(r.table.getFieldIndex("rq"));
			String value = DateUtils.formatDate(date1);

			// Each day counts as [day, day + 1), so on 2024-05-03 the count covers 05-03 00:00 up
			// to but not including 05-04.
			String[] params5 = new String[]{DateUtils.formatDate(date1), DateUtils.formatDate(DateUtils.addDays(date1, 1))};
			int count = DbUtils.queryInt(sql1, params5);

			String value2 = DateUtils.format2(date1, "MM月dd日");
			Row r2 = table.newRow();
			r2.setUuid("id", AppConfig.uuidKeySix);
			r2.setValue("FLBID", "");
			r2.setValue("QTBM", value);
			r2.setValue("cplbmc", value2);
			r2.setInt("px", i++);
			r2.setValue("count", String.valueOf(count));
			r2.setValue("tip", "0");
			// Days are read newest first and each one is inserted at index 0, so the oldest day
			// ends up on top with the highest px.
			table.insertRow(r2, 0);
		}

		// This row covers the last 30 days through tomorrow, and inserting it at index 0 with px 0
		// puts it above every day row.
		int count2 = DbUtils.queryInt(sql1, new String[]{
				DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)),
				DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1))
		});
		Row row2 = table.newRow();
		row2.setUuid("id", AppConfig.uuidKeyEight);
		row2.setValue("FLBID", "");
		row2.setValue("QTBM", "");
		row2.setValue("cplbmc", "全部（最近一月）");
		row2.setValue("px", "0");
		row2.setValue("count", String.valueOf(count2));
		row2.setValue("tip", "0");
		table.insertRow(row2, 0);

		return table;
	}

	public static Table queryOrderHeader(UUID orderMid, int orderType) {
		String sql = "select id,ywyxm,rq,zje,bz,ddbh,ywyid,ddlx from xs_ddzb where id = ? and ddlx = ? ";

		int type = 0;
		// Any orderType outside 0 to 4 leaves type at 0.
		switch (orderType) {
			case 0:
				type = OrderType2.PTDD.code;
				break;
			case 1:
				type = OrderType2.CLDD.code;
				break;
			case 2:
				type = OrderType2.HHDD.code;
				break;
			case 3:
				type = OrderType2.ZDHHD.code;
				break;
			case 4:
				type = OrderType2.ZDTHDD.code;
				break;
		}
		String[] params = {orderMid.toString(), type + ""};
		return DbUtils.queryHelper(sql, params).getTable(0);
	}

	// Builds the promotion product query and its bound arguments. With a warehouse set, products in stock
	// there come first, followed by promoted products without stock in that warehouse today.
	public static Table queryPromotionProducts(String filterText, UUID categoryId, UUID warehouseId, UUID promotionId) {
		// Holds the bound arguments in the exact order their placeholders appear in the final SQL
		// text. Every branch must keep this count and order in step with its SQL, or values bind
		// to the wrong conditions.
		ArrayList list = new ArrayList<>();
		String sql;
		// Calls compareTo on warehouseId, so a null id throws here. Any other id picks the
		// warehouse branch, which binds two SELECTs joined by UNION ALL.
		if (warehouseId.compareTo(ConvertUtils.emptyUuid) != 0) {
			if (UserSession.hasCompanyInfo) {
				// These eight arguments belong to the first SELECT. They must follow its
				// placeholder order: name pattern, warehouse, promotion id twice, today twice,
				// category id twice. The nine added after the branch fill the second SELECT, so
				// the warehouse query takes 17 arguments in total.
				list.add("%" + filterText + "%");
				list.add(warehouseId.toString());
				list.add(promotionId.toString());
				// The promotion id is bound twice because its OR clause has two placeholders: one
				// compared with G.ID and one compared with the literal in the SQL. The second
				// comparison lets a single value switch off the promotion filter. The category id
				// below is bound twice in the same way.
				list.add(promotionId.toString());
				// Today is bound against both the end date (JSRQ >= today) and the start date
				// (KSRQ <= today). This keeps only promotions whose date range includes today.
				list.add(DateUtils.getTodayString());
				list.add(DateUtils.getTodayString());
				list.add(categoryId.toString());
				list.add(categoryId.toString());
				if (UserSession.isSalesmanMode) {
					// Only rows with a positive computed stock (ZRKC + RKSL - CKSL + TZSL - YCKSL)
					// in the given warehouse are kept here, and their production date comes from
					// the stock row. The select lists of both halves must match in column count
					// and order for UNION ALL.
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate, IFNULL(E.SCRQ,'2000-01-01') ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM BarCode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID,'' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,B.zjtm zjtm,B.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG , b.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID  AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, ''bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc,'') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh,  0 zsl, C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG  SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID  LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				} else {
					// This is the same as the salesman query, except that the second half also
					// requires B.SPSX = 1. Promoted products without stock are listed here only
					// when that flag is set.
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate, IFNULL(E.SCRQ,'2000-01-01') ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM BarCode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID,'' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,B.zjtm zjtm,B.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG , b.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID  AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, ''bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc,'') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh,  0 zsl, C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG  SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID  LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND B.SPSX = 1 AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				}
			} else {
				// This argument list is identical to the company-info branch. The SQL in this
				// branch has the same placeholders in the same order, even though its first half
				// adds a GROUP BY.
				list.add("%" + filterText + "%");
				list.add(warehouseId.toString());
				list.add(promotionId.toString());
				list.add(promotionId.toString());
				list.add(DateUtils.getTodayString());
				list.add(DateUtils.getTodayString());
				list.add(categoryId.toString());
				list.add(categoryId.toString());
				if (UserSession.isSalesmanMode) {
					// Without company info, the first half groups its rows and uses a fixed
					// production date instead of the stock row's date. It also returns 0 rather
					// than 5 in jgjb.
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl ,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID  INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1'  AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000')  GROUP BY A.CPID, A.DJ,B.CPMC, B.GGXH,B.ZJJLDWID, C.JLDWMC ,B.LSJLDWID, D.JLDWMC , B.ZLHSBL, B.BZQ,F.PPMC, B.TM, B.ZJTM,B.ZDWTM,B.SLJFXS, B.JEJFXS, A.PPID, A.CXZBID",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1' AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL -ycksl) > 0 ) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				} else {
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl ,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID  INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1'  AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000')  GROUP BY A.CPID, A.DJ,B.CPMC, B.GGXH,B.ZJJLDWID, C.JLDWMC ,B.LSJLDWID, D.JLDWMC , B.ZLHSBL, B.BZQ,F.PPMC, B.TM, B.ZJTM,B.ZDWTM,B.SLJFXS, B.JEJFXS, A.PPID, A.CXZBID",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1' AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND B.SPSX = 1 AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL -ycksl) > 0 )  AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				}
			}
			// These nine arguments belong to the second SELECT. They must follow its placeholder
			// order: name pattern, promotion id twice, today twice, warehouse, today, category id
			// twice.
			list.add("%" + filterText + "%");
			list.add(promotionId.toString());
			list.add(promotionId.toString());
			list.add(DateUtils.getTodayString());
			list.add(DateUtils.getTodayString());
			// This is the CKID placeholder of the NOT IN subquery. It is used with the RQ date
			// below to leave out products that already have stock in this warehouse today.
			list.add(warehouseId.toString()); // CKID
			list.add(DateUtils.getTodayString()); // RQ
			list.add(categoryId.toString());
			list.add(categoryId.toString());
		} else {
			// With no warehouse there is no stock join and no date condition. Only five arguments
			// are bound: name pattern, promotion id twice, category id twice.
			list.add("%" + filterText + "%");
			list.add(promotionId.toString());
			list.add(promotionId.toString());
			list.add(categoryId.toString());
			list.add(categoryId.toString());

			// This single SELECT lists its columns in a different order from the warehouse
			// queries. Callers should read columns by alias rather than by position.
			sql = " SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate, '2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,PPCPDY.PPID BrandId,  F.PPMC BrandName, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,''bjlx,'' oldID,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,'' rkckid,b.zdsj zdsj,b.zgsj zgsj,B.TM barcode, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid , '' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG  SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID = A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1' AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
		}

		// The ORDER BY is appended after the whole UNION ALL, so it sorts the combined rows by
		// category name and then product name. It refers to the aliases cplbmc and productName,
		// which every SQL variant above must keep. COLLATE LOCALIZED is the Android SQLite
		// collation for locale-aware text order. Only the first table of the query result is
		// returned.
		return DbUtils.queryHelper(
				ValueHelper.concatStrings(sql, " order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc "), (String[]) list.toArray(new String[0])).getTable(0);
	}
    public static String[] stringValues;

    /**
     * 查询订购产品
     */
    public static Table loadOrderProducts(UUID customerId, int orderType, UUID categoryId) {
        // The default window runs from 30 days ago up to tomorrow. The query uses strict bounds
        // (RQ > start and RQ < end), so orders dated today are included.
        Date start = DateUtils.addDays(DateUtils.now(), -30);
        Date end = DateUtils.addDays(DateUtils.now(), 1);
        return queryOrderProducts(customerId, orderType, categoryId, start, end);
    }

    /**
     * 查询订购产品
     *
     * @param categoryId 产品类别ID
     * @param start      开始日期
     * @param end        结束日期
     */
    public static Table queryOrderProducts(UUID customerId, int orderType, UUID categoryId, Date start, Date end) {
        // ProduceDate is the fixed '2000-01-01' only when there is no company info and no upload
        // is in progress. Otherwise it is the detail line's SCRQ, which can split one product into
        // several rows under DISTINCT.
        String sql = ValueHelper.concatThree(
                ValueHelper.newBuilder(
                        "SELECT DISTINCT 0 ROWID, A.CPID ProductId," +
                                "C.CPMC ProductName," +
                                "C.GGXH ProductModel," +
                                "C.ZJJLDWID ProductBigUnitId," +
                                "E.JLDWMC ProductBigUnitName," +
                                "C.LSJLDWID ProductSmallUnitId," +
                                "F.JLDWMC ProductSmallUnitName," +
                                "  C.ZLHSBL ProductConvertRate," //产品换算比率
                ).toString(),
                !UserSession.hasCompanyInfo && !UserSession.isUploading ? " '2000-01-01' " : " A.SCRQ ",
                //这里取生产日期字段
                " ProduceDate," +
                        "0 SaleType," +
                        "0 Quantity," +
                        "? XSQuantity," +
                        "0 Price," +
                        "C.BZQ ShelfLife," +
                        "0 jgjb," +
                        "0 Amount," +
                        "C.CPMC ProductNameOld, " +
                        " dy.PPID BrandId," +
                        "D.PPMC BrandName," +
                        "'' PromotionID," +//促销Id
                        "0 PromotionGroup, " +//赠品组的标识
                        "0 IsModel, " +//是否买赠主组的订单标识
                        "0 TeamNum, " +//每组订单成员数量
                        "'' PromotionItemId, " +//原订购单行Id
                        "0 PromotionType," +//优惠方式
                        "C.SLJFXS SLJFXS," +//数量积分系数
                        "C.JEJFXS JEJFXS, " +//金额积分系数
                        "0 JF, " +//积分
                        "0 DSL, " + //打包数量
                        "0 XSL, "+ //销售箱数
                        "0 XTDJ,"+ // 系统单价
                        "'' bjlx,"+//报价类型
                        "'' oldid,"+
                        "c.zjldwid,"+
                        "ifnull(h.jldwmc, '') zjldw,"+
                        "c.zjhsbl," + //总计换算比例
                        "a.rkckid," +
                        "c.zdsj," + //最低售价
                        "c.zgsj," + //最高售价
                        "C.TM barcode, " + //条形码
                        "'' bz," + //备注
                        "0 OldQuantity ," + //原订购数量
                        "c.clzdsj clzdsj,"+ //促销最低售价
                        "c.clzgsj clzgsj,"+ //促销最高售价
                        "'2000-01-01' hrscrq,"+
                        "'2000-01-01' dyyscrq, " +
                        "c.zjtm zjtm,"+ //总计条码
                        "c.zdwtm zdwtm,"+ //最低单位条码
                        "c.cplbid as cplbid," + //产品子类ID
                        "k.id as flbid," + //产品大类ID
                        "k.cplbmc as cpdlbmc," + //产品大类名称
                        "'' zcpid," +   //赠品改换产品Id
                        "'' dhcbid," +   //兑换成赠手工增品行Id
                        "'' hhbh,"+ // 换货单号
                        "  0 zsl,"+//赠品总数量
                        "  E.JLDWMC ddw,"+
                        " ifnull(H.jldwmc, '') zdw,"+
                        " F.jldwmc xdw," +
                        " 0 xsdwlx," + // 销售单位类型
                        " C.SFXSNXGJG SFXSNXGJG,"+
                        " C.SFTHNXGJG SFTHNXGJG," +
                        " C.MRXSDW MRXSDW," + // 默认销售单位
                        " C.MRDYDW MRDYDW," + // 默认订单单位
                        " C.SPSX SPSX," + // 商品属性
                        "C.YWYCBJ YWYCBJ, " + // 业务员成本价
                        "1 lsxs, "+ // 零散箱数
                        "'00000000-0000-0000-0000-000000000000' fhjhid, "+// 发货计划表ID
                        "0 fhlx, "+
                        "g.cplbmc as cplbmc " + // 产品小类名
                        " FROM XS_DDCB A " +
                        " INNER JOIN XS_DDZB B ON A.DDZBID = B.ID " +
                        " inner join xs_cpda C ON A.CPID = C.ID " +
                        " inner join xs_ppcpdy dy on c.id = dy.cpid AND DY.SFZF = 0 " +
                        "  INNER JOIN XS_PP D ON D.ID = dy.PPID " +
                        " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID " +
                        "LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID " +
                        " left join xs_cplb g on g.id = c.cplbid " +
                        " left join xs_cplb k on g.flbid = k.id" +
                        " LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid " +
                        " WHERE B.KHID = ? " +
                        "AND B.DDLX = ? " +
                        "AND B.RQ > ? AND B.RQ < ? " +
                        "AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                        "order by g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc "
        );
        // Bind values fill the ? marks in order: the first is XSQuantity in the select list, then
        // customer, order type, the two date bounds, and the category id twice. The first and
        // third are both orderType. If a ? is added or moved in the SQL, this array must be
        // reordered to match.
        return DbUtils.queryHelper(
                sql,
                new String[]{
                        String.valueOf(orderType),
                        customerId.toString(),
                        String.valueOf(orderType),
                        DateUtils.formatDate(start),
                        DateUtils.formatDate(end),
                        categoryId.toString(),
                        categoryId.toString()}
        ).getTable(0);
    }

    /***
     * 单据保存
     * @param tableData
     */
    public static void saveOrderDocument(ResultSet tableData) {

        // Table 0 is the order header, where only row 0 is read. Table 1 holds the detail lines.
        Table docMaster = tableData.getTable(0),
                docBody = tableData.getTable(1);

        Row docMasterRow = docMaster.getRow(0);
        int index = docMasterRow.table.getFieldIndex("id");
        UUID id = docMasterRow.getUuid(index);
        index = docMasterRow.table.getFieldIndex("ddlx");
        int orderType = docMasterRow.getInt(index);
        index = docMasterRow.table.getFieldIndex("fhckid");
        UUID deliveryWarehouseId = docMasterRow.getUuid(index);
        index = docMasterRow.table.getFieldIndex("fhrq");
        Date deliveryDate = docMasterRow.getDate(index);
        index = docMasterRow.table.getFieldIndex("bz");
        String remark = docMasterRow.getString(index);
        index = docMasterRow.table.getFieldIndex("printid");
        UUID printId = docMasterRow.getUuid(index);
        index = docMasterRow.table.getFieldIndex("clid");
        UUID srcId = docMasterRow.getUuid(index);
        boolean orderCheckStock = docMasterRow.getBoolean("ysxddjkc");
        Warehouse deliveryWarehouse = Warehouse.loadById(deliveryWarehouseId);
        BigDecimal docAmount = BigDecimal.ZERO;
        BigDecimal subtotal = BigDecimal.ZERO;
        // For each line, ywycbj times sl is added to subtotal after rounding half up to 2
        // decimals. For example, 3 × 1.235 = 3.705 becomes 3.71. je is summed without rounding
        // into docAmount.
        for (Row row : tableData.getTable(1).rows) {
            int rateIndex = row.table.getFieldIndex("ywycbj");
            BigDecimal profit = row.getDecimal(rateIndex, -1);
            BigDecimal amountData = ValueHelper.multiplyByField(row.table, "sl", row, -1, profit);
            subtotal = subtotal.add(amountData.setScale(2, BigDecimal.ROUND_HALF_UP));
            docAmount = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, docAmount);
        }
        // Stock is adjusted back from the detail lines that are saved now, before they are deleted
        // and rewritten. This only happens when the saved header has ysxddjkc set, the order type
        // is not ZDTHDD, and the delivery warehouse has paymentEnabled off. The saved header's
        // flag is read here, not the incoming one in orderCheckStock.
        if (DbUtils.queryBoolean("select ysxddjkc from xs_ddzb where id = '" + id.toString() + "'", null) && orderType != OrderType2.ZDTHDD.code && !deliveryWarehouse.paymentEnabled) {
            String sql = "select cpid, sl from xs_ddcb where ddzbid = ?";
            ResultSet set = DbUtils.queryHelper(
                    sql,
                    new String[]{id.toString()}
            );
            if (set.getTableCount() > 0 && set.getTable(0).getRowCount() > 0) {
                for (Row row : set.getTable(0).rows) {
                    adjustStock(deliveryWarehouseId, row.getUuid(row.table.getFieldIndex("cpid")), row.getInt(row.table.getFieldIndex("sl")));
                }
            }
        }

        // The old detail lines must be deleted after the stock is adjusted back and before
        // saveOrderDetails writes the new lines. Otherwise the lines would be doubled, or the
        // stock would be adjusted back from lines that no longer exist.
        DbUtils.delete2("xs_ddcb", " ddzbid = ?", new String[]{id.toString()});

        // 保存表体
        saveOrderDetails(id,
                orderCheckStock,
                OrderType2.fromCode(orderType),
                deliveryWarehouse,
                deliveryWarehouseId,
                docBody.rows
        );
        // The header is loaded after the details are saved, and only the fields the setters mark
        // as changed are written. If nothing changed, no update is issued and the change flags
        // stay as they are.
        SalesOrder doc = SalesOrder.load(id);
        ContentValues values;
        doc.setSubmitted(false);
        doc.setDeliveryDate(deliveryDate);
        doc.setDeliveryWarehouseId(deliveryWarehouseId);
        doc.setRemark(remark);
        doc.setPrintId(printId);
        doc.setSourceId(srcId);
        doc.setTotalAmount(docAmount);
        doc.setSubtotal(subtotal);
        doc.setHasPicking(docMasterRow.getBoolean("sfyzp"));
        doc.setExtra(docMasterRow.getBoolean("sfycx"));
        doc.setRecommended(docMasterRow.getBoolean("sfytj"));
        doc.setLocked(docMasterRow.getBoolean("sfbj"));
        doc.setReservedStock(docMasterRow.getBoolean("sfyxy"));
        values = new ContentValues();
        if (doc.settledChanged) {
            values.put("SFSC",
                    ConvertUtils.boolToString(doc.isSubmitted)
            );
        }
        if (doc.dateChanged) {
            values.put("fhrq", DateUtils.formatDate(doc.deliveryDate));
        }
        if (doc.warehouseChanged) {
            values.put("fhckID",
                    doc.deliveryWarehouseId.toString()
            );
        }
        if (doc.remarkChanged) {
            values.put("bz", doc.remark);
        }
        if (doc.printIdChanged) {
            values.put("printid",
                    doc.printId.toString()
            );
        }
        if (doc.sourceChanged) {
            values.put("clid",
                    doc.sourceId.toString()
            );
        }
        if (doc.amountChanged) {
            values.put("ZJE",
                    doc.totalAmount.toPlainString()
            );
        }
        if (doc.pickingChanged) {
            values.put("SFYZP",
                    ConvertUtils.boolToString(doc.hasPicking)
            );
        }
        if (doc.extraChanged) {
            values.put("SFYCX",
                    ConvertUtils.boolToString(doc.isExtra)
            );
        }
        if (doc.recommendedChanged) {
            values.put("SFYTJ",
                    ConvertUtils.boolToString(
                            doc.isRecommended)
            );
        }
        if (doc.lockedChanged) {
            values.put("SFBJ",
                    ConvertUtils.boolToString(
                            doc.isLocked)
            );
        }
        if (doc.flagChanged) {
            // This column is written from doc.reservedChanged, not from a stored value.
            values.put("sfyxy",
                    ConvertUtils.boolToString(
                            doc.reservedChanged)
            );
        }
        if (doc.totalChanged) {
            values.put("ywycbje",
                    doc.subtotal.toPlainString()
            );
        }
        if (values.size() > 0) {
            DbUtils.update2("xs_ddzb",
                    values,
                    " id = ?",
                    new String[]{doc.recordId.toString()});
            doc.clearChangeFlags();
        }
        writeLog("单据修改", id.toString() + "->发货日期" + DateUtils.formatDateTime(deliveryDate));
    }

    // 查询搜索历史
    public static String[] findSearchHistory(String key) {
        // Keywords are matched against LX with a substring LIKE. The query returns at most 8 rows,
        // most used first.
        String sql = "select GJZ from xs_searchHistory where LX like ? order by SYPL desc limit 0,8";
        ResultSet set = DbUtils.queryHelper(sql, new String[]{"%" + key + "%"});
        Table table = set.getTable(0);
        String[] keys = null;
        if (table != null && table.getRowCount() > 0) {
            keys = new String[table.getRowCount()];
            for (int i = 0; i < table.getRowCount(); i++) {
                Row row = table.getRow(i);
                int index = row.table.getFieldIndex("GJZ");
                keys[i] = row.getString(index);
            }
        }
        // Returns null, not an empty array, when there are no matches.
        return keys;
    }

    // 销售出库查询产品
    public static Table queryStockProducts(UUID customerId, UUID ckId, int orderLx, UUID categoryId, Date start, Date end) {
        String sql = "";
        // The two SQL texts differ only in ProduceDate: without company info it is fixed,
        // otherwise it is the stock record's scrq, falling back to '2000-01-01'. A product is
        // listed if the given warehouse has positive computed stock, or if SPSX = '1'.
        if (!UserSession.hasCompanyInfo) {
            // The history rows (the HIS tables) are added only for ids that no longer appear in
            // XS_CKZB, so a voucher in both is counted once.
            sql = "SELECT DISTINCT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, " +
                    "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId," +
                    " D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, " +
                    "0 SaleType, 0 Quantity," +
                    "? XSQuantity, " +
                    "0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, " +
                    "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid, A.TM barcode, 0 PdClm , " +
                    "0 PdZt , 0 PDLX , '' bz , '' PromotionID," +
                    "A.CPLBID CPLBID,CPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL," +
                    " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ " +
                    "FROM (" +
                    " SELECT CPID, CKZBID " +
                    "FROM XS_CKCB" +
                    " UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS " +
                    "WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )" +
                    " ) I" +
                    " INNER JOIN (" +
                    "SELECT ID,KHID,CKLXID,RQ " +
                    "FROM XS_CKZB" +
                    " UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )" +
                    ") B ON I.CKZBID = B.ID" +
                    " inner join xs_cpda A ON I.CPID = A.ID " +
                    "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                    "INNER JOIN XS_PP F ON F.ID = E.PPID " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                    " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                    " LEFT JOIN XS_CPLB CPLB ON CPLB.ID = A.CPLBID left join xs_kc kc on I.cpid = kc.cpid " +
                    " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ?" +
                    " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                    "\nand ((KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR A.SPSX = '1') " +
                    " order by CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";
        } else {
            sql = "SELECT DISTINCT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, " +
                    "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId," +
                    " D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(kc.scrq, '2000-01-01') ProduceDate, " +
                    "0 SaleType, 0 Quantity," +
                    "? XSQuantity, " +
                    "0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, " +
                    "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid, A.TM barcode, 0 PdClm , " +
                    "0 PdZt , 0 PDLX , '' bz , '' PromotionID," +
                    "A.CPLBID CPLBID,CPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL," +
                    " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ " +
                    "FROM (" +
                    " SELECT CPID, CKZBID " +
                    "FROM XS_CKCB" +
                    " UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS " +
                    "WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )" +
                    " ) I" +
                    " INNER JOIN (" +
                    "SELECT ID,KHID,CKLXID,RQ " +
                    "FROM XS_CKZB" +
                    " UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )" +
                    ") B ON I.CKZBID = B.ID" +
                    " inner join xs_cpda A ON I.CPID = A.ID " +
                    "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                    "INNER JOIN XS_PP F ON F.ID = E.PPID " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                    " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                    " LEFT JOIN XS_CPLB CPLB ON CPLB.ID = A.CPLBID left join xs_kc kc on I.cpid = kc.cpid " +
                    " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ?" +
                    " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                    "\nand ((KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR A.SPSX = '1') " +
                    " order by CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";
        }

        // Bind values follow the ? marks in order: XSQuantity, customer, CKLXID, the two date
        // bounds, the category id twice, and the warehouse id last for KC.CKID. Both SQL branches
        // have the same placeholders, so one array serves either branch.
        return DbUtils.queryHelper(
                sql,
                new String[]{
                        String.valueOf(orderLx),
                        customerId.toString(),
                        String.valueOf(orderLx),
                        DateUtils.formatDate(start),
                        DateUtils.formatDate(end),
                        categoryId.toString(),
                        categoryId.toString(),
                        ckId.toString()
                }
        ).getTable(0);
    }


    /**
     * 查询销售出库单据所有产品
     */
    public static Table loadSalesDetailRows(boolean hasTrueOrder, int lx1, int lx2, int lx3, int lx4, UUID infoId, boolean index, Date start, UUID ckID) {
        String sql = "SELECT 0 RowId," +
                "B.ID ProductId," +
                "B.CPMC ProductName," +
                "B.GGXH ProductModel," +
                "B.ZJJLDWID ProductBigUnitId," +
                "C.JLDWMC ProductBigUnitName," +
                "B.LSJLDWID ProductSmallUnitId," +
                "D.JLDWMC ProductSmallUnitName," +
                "B.ZLHSBL ProductConvertRate, "
                + (index ? "SUM(F.SL) " : "0 ") +
                " Quantity," +
                "'' XSQuantity," +
                "0.00 Price," + (index ? "SUM(F.JE) " : " 0 ") + " Amount," +
                "E.PPID BrandId," +
                "B.CPMC ProductNameOld," +
                "PP.PPMC BrandName," +
                "0 SaleType,'' PromotionID," +
                "b.zjldwid," +
                "ifnull(h.jldwmc,'') zjldw," +
                "b.zjhsbl," +
                "b.zdsj, " +
                "'' bz , " +
                (UserSession.hasCompanyInfo ? " F.SCRQ " : " '2000-01-01' ") + " producedate," +
                "F.jgjb jgjb," +
                "f.xtdj xtdj," +
                "F.XSLX XSLX," +
                "b.zdwtm zdwtm, " +
                "b.cplbid cplbid," +
                "cplb.flbid flbid," +
                "b.zjtm zjtm,"+
                "b.zjm zjm,"+
                "b.tm barcode,"+
                "B.SFXSNXGJG SFXSNXGJG, "+
                "B.SFTHNXGJG SFTHNXGJG, "+
                "b.zgsj," +
                "C.JLDWMC ddw, " +
                "ifnull(H.jldwmc, '') zdw," +
                "D.jldwmc xdw," +
                "0 DSL, " +
                "0 XSL,"+
                "0 ZSL," +
                "B.ywycbj ywycbj, " +
                "B.SPSX spsx "+
                " FROM XS_CKZB A" +
                " LEFT JOIN XS_CKCB F ON F.CKZBID = A.ID" +
                " LEFT JOIN XS_CPDA B ON B.ID = F.CPID" +
                " LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID" +
                " LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID" +
                " LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid" +
                " LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID" +
                " INNER JOIN XS_PPCPDY E ON E.CPID = F.CPID AND E.PPID = F.PPID AND E.SFZF = 0 " +
                " LEFT JOIN XS_PP PP ON PP.ID = F.PPID ";
        // When lx4 is not 315, rows are limited to products with positive stock in ckID or with
        // spsx = '1'. With company info, the stock production date must also match the line's
        // date. ckID is placed directly into the SQL text, so it must not be null.
        if (lx4 != 315) {
            sql = ValueHelper.concatStrings(sql, "LEFT JOIN " +
                            "XS_KC KC ON KC.CPID = B.ID and kc.ckid = '" + ckID.toString() + "'" +
                            "WHERE CKLXID IN (?,?,?) " +
                            "AND (A.RQ >= ? AND A.RQ < ?) " +
                            "and (((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL- KC.ycksl) > 0 AND KC.CKID = '" + ckID.toString() + "') or B.spsx = '1') "
            );
            if (UserSession.hasCompanyInfo) {
                sql = ValueHelper.concatStrings(sql,
                        "and kc.scrq = f.scrq ");
            }
        } else {
            sql = ValueHelper.concatStrings(sql,
                    "WHERE CKLXID IN (?,?,?) " +
                            "AND (A.RQ >= ? AND A.RQ < ?) "
            );
        }
        sql = ValueHelper.concatStrings(sql,
                "AND F.CKCKID in (select id from xs_ck where zcckid = ?  ) " +
                        "AND A.HCDID = ? AND A.DJLX = 1 " +
                        "AND (B.CPLBID = ? OR ? = ? )"
        );
        // Grouping includes F.SCRQ only when it is also selected as producedate. F.XSLX is added
        // to the grouping only for hasTrueOrder, so sales types are split only in that case.
        if (UserSession.hasCompanyInfo) {
            sql = ValueHelper.concatStrings(sql, "GROUP BY B.ID,B.CPMC,B.ZJJLDWID,C.JLDWMC,B.LSJLDWID,D.JLDWMC,B.ZLHSBL,E.PPID, F.SCRQ ");
        } else {
            sql = ValueHelper.concatStrings(sql, "GROUP BY B.ID,B.CPMC,B.ZJJLDWID,C.JLDWMC,B.LSJLDWID,D.JLDWMC,B.ZLHSBL,E.PPID ");
        }

        if (hasTrueOrder) {
            sql = ValueHelper.concatStrings(sql, ",F.XSLX");
        }
        sql = ValueHelper.concatStrings(sql, " order by productName COLLATE LOCALIZED asc ");

        Table table = null;
        // 最大明细条数
        int rowLimit = AppConfig.getRowLimit();

        UUID cpUuid = null;
        BigDecimal price = BigDecimal.ZERO;
        int fhCount = 1;
        // Bind values follow the ? marks in order: the three CKLXID values, the day range from
        // start to start plus one day, the company id for zcckid, the empty GUID for A.HCDID,
        // infoId twice and the empty GUID for the category test. The category filter "B.CPLBID = ?
        // OR ? = ?" only turns off when infoId is the empty GUID.
        table = DbUtils.queryHelper(
                sql,
                new String[]{
                        ValueHelper.concatIntString(lx1, ""),
                        ValueHelper.concatIntString(lx2, ""),
                        ValueHelper.concatIntString(lx3, ""),
                        DateUtils.formatDate(start),
                        DateUtils.formatDate(DateUtils.addDays(start, 1)),
                        UserSession.companyId.toString(),
                        GuidHelper.emptyGuid().toString(),
                        infoId.toString(), infoId.toString(),
                        GuidHelper.emptyGuid().toString()
                }
        ).getTable(0);

        // A toast is shown when the number of rows is over the limit. The extra rows are then
        // dropped in the loop below.
        if (table.getRowCount() > rowLimit) {
            UiHelper.showToast("今日销售明细条数为（" + table.getRowCount() +
                    "），超出单据明细最大条数（" + rowLimit + "），将只加载前" + rowLimit + "条。如需调整请到【系统设置-参数配置】中进行设置。");
        }
        if (table.getRowCount() == 0) {
            return table;
        }
        Iterator<Row> iterator = table.rows.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // fhCount counts the rows already walked, so every row past rowLimit is removed from
            // the table. Even so, the rest of the loop body still prices a removed row and still
            // increases fhCount.
            if (fhCount > rowLimit) {
                iterator.remove();
            }
            int cpIdIndex = row.table.getFieldIndex("ProductId");
            cpUuid = row.getUuid(cpIdIndex);
            UUID brandId = null;
            // 价格级别：1 产品价格，3 最近售价
            int jgjb = 1;
            price = BigDecimal.ZERO;
            // The recent price with code 308 is used only when both session flags are set and a
            // row exists. It sets jgjb to 3, which skips the product price lookup below.
            if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                Table priceTable = queryRecentSalePrices(cpUuid, UserSession.warehouseId, 308);
                if (priceTable != null && priceTable.getRowCount() > 0) {
                    Row priceRow = priceTable.getRow(0);
                    price = priceRow.getDecimal(priceRow.table.getFieldIndex("dj"), -1);
                    jgjb = 3;
                }
            }
            // RowId and the hasTrueOrder sales-type multiplier are applied only on the product
            // price path. A row priced from its recent sale keeps RowId at 0.
            if (price.equals(BigDecimal.ZERO) && jgjb == 1) {
                brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
                HashMap<String, Object> objectHashMap = getPriceInfo(UserSession.warehouseId, cpUuid, brandId);
                row.setInt("RowId", fhCount);
                price = (BigDecimal) objectHashMap.get("price");
                if (hasTrueOrder) {
                    row.setInt("SaleType", row.getInt(row.table.getFieldIndex("xslx")));
                    price = price.multiply(queryMasterPrice(row.getInt(row.table.getFieldIndex("xslx"))));
                }
            }
            row.setDecimal("Price", price);
            row.setDecimal("Amount",
                    ValueHelper.multiplyFieldDecimal(
                            row.table,
                            "Quantity",
                            row,
                            -1,
                            price
                    ));
            row.setInt("jgjb", jgjb);
            fhCount++;
        }
        return table;
    }

    // 填充销售出库产品明细
    public static void fillSalesDetailRows(
            boolean hasTrueOrder,
            Table table,
            int lx1, int lx2, int lx3, int lx4,
            Date time, UUID ckID) {
        if (table == null) {
            return;
        }
        // Existing rows are cleared first, so the table ends up holding only this day's aggregated
        // lines. The empty GUID turns off the category filter, and passing true sums SL and JE.
        table.rows.clear();
       Table allRows = loadSalesDetailRows(
                hasTrueOrder,
                lx1,
                lx2,
                lx3,
                lx4,
                GuidHelper.emptyGuid(),
                true,
                time, ckID
        );
        for (Row row : allRows.rows) {
            Row newRow = table.copyRow(row);
            table.addRow(newRow);
        }
    }

    public static int updateOrderStatus(UUID orderId, Date shipDate, int state, boolean isLocal)
    {

        // The ship date is written to both fhrq and rq, and czr gets the session key. The method
        // returns 1 whether or not any row matched.
        DbUtils.executeStatement("update xs_ddzb set zt = ? ,sfzf = 1 ,sfsc = ? ,fhrq = ? ,rq = ? ,czr = ? where id = ?",
                new String[]{ValueHelper.concatStringInt("", state),
                        ConvertUtils.boolToString(isLocal),
                        DateUtils.formatDateTime(shipDate),
                        DateUtils.formatDateTime(shipDate),
                        UserSession.sessionKey,
                        orderId.toString()});
        return 1;
    }

    public static int countPending(UUID deliveryTypeId, OrderType cklx)
    {
        // An empty delivery type id means no warehouse filter. Otherwise an order counts when the
        // id matches either the outbound or the inbound warehouse.
        int i = deliveryTypeId.compareTo(ConvertUtils.emptyUuid);

        String str1 = ConvertUtils.boolToString(false);
        String sql = "";
        String[] args;
        if (i == 0){
            args = new String[]{str1, String.valueOf(cklx.code)};
            sql = "SELECT  COUNT(*) AS A FROM XS_CKZB WHERE SFSC = ? AND (CKLXID = ?)";
        }else {
            args = new String[]{str1, deliveryTypeId.toString(), deliveryTypeId.toString(), String.valueOf(cklx.code)};
            sql = "SELECT  COUNT(*) AS A FROM XS_CKZB WHERE  SFSC = ? AND (CKCKID = ? OR RKCKID = ?) AND (CKLXID = ?)";
        }
        return DbUtils.queryInt(sql, args);
    }

    public static int countInventoryRecords(UUID deliveryTypeId, OrderType cklx) {
        return countPending(deliveryTypeId, cklx);
    }

    public static int countOrdersByType(OrderType2 ddlx, OrderState zt)
    {
        int i = 0;
        String[] args = { ConvertUtils.boolToString(false), String.valueOf(ddlx.code), String.valueOf(zt.code) };
        // The ORDER BY has no effect on a single COUNT result.
        i = DbUtils.queryInt("SELECT COUNT(*) AS A FROM XS_DDZB WHERE SFSC = ? AND DDLX = ? AND ZT = ? ORDER BY DDLX  DESC", args);
        return i;
    }

    public static Table queryStockProducts(UUID warehouseId, UUID categoryId)
    {
        if (!UserSession.hasCompanyInfo) {
            // Without company info, rows are grouped by product only and the produce date is a
            // fixed placeholder. Otherwise they are grouped by product and produce date, giving
            // one row per batch.
            return DbUtils.queryHelper("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - A.YCKSL)) Quantity,B.JG Price, '' XSQuantity, '' bz, '2000-01-01' ProduceDate, 0 Amount,F.PPID BrandId,E.PPMC BrandName,0 saletype,'' promotionID,B.CPMC ProductNameold,b.zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl,b.zdsj, 0 jgjb,0 xtdj,B.CPLBID CPLBID,CPLB.FLBID FLBID,b.tm barcode,b.zjtm,b.zdwtm zdwtm,b.zjm,B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG,B.zgsj zgsj,0 DSL, 0 XSL,0 ZSL,B.ywycbj ywycbj,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, B.SPSX spsx  , 0 isjrthh, 0 ConsignmentType  FROM XS_KC A inner JOIN XS_CPDA B ON A.CPID = B.ID inner JOIN XS_JLDW C ON B.ZJJLDWID = C.ID inner JOIN XS_JLDW D ON B.LSJLDWID = D.ID LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID inner JOIN XS_PPCPDY F ON A.CPID = F.CPID AND F.SFZF = 0 inner JOIN XS_PP E ON F.PPID = E.ID WHERE A.CKID = ? and b.spsx = 0 AND (B.CPLBID = ? OR ? = ? ) \n group by a.cpid\nhaving sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - a.YCKSL)) > 0 ORDER BY ProductName collate localized asc  ", new String[] { warehouseId.toString(), categoryId.toString(), categoryId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
        }
        // Only products with positive computed stock (ZRKC + RKSL - CKSL + TZSL - YCKSL) are
        // returned. An empty categoryId disables the category filter.
        return DbUtils.queryHelper("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - A.YCKSL)) Quantity,B.JG Price, '' XSQuantity, '' bz, A.scrq ProduceDate, 0 Amount,F.PPID BrandId,E.PPMC BrandName,0 saletype,'' promotionID,B.CPMC ProductNameold,b.zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl,b.zdsj, 0 jgjb,0 xtdj,B.CPLBID CPLBID,CPLB.FLBID FLBID,b.tm barcode,b.zjtm,b.zdwtm zdwtm,b.zjm,B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG,B.zgsj zgsj,0 DSL, 0 XSL,0 ZSL,B.ywycbj ywycbj,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, B.SPSX spsx , 0 isjrthh, 0 ConsignmentType FROM XS_KC A inner JOIN XS_CPDA B ON A.CPID = B.ID inner JOIN XS_JLDW C ON B.ZJJLDWID = C.ID inner JOIN XS_JLDW D ON B.LSJLDWID = D.ID LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID inner JOIN XS_PPCPDY F ON A.CPID = F.CPID AND F.SFZF = 0 inner JOIN XS_PP E ON F.PPID = E.ID WHERE A.CKID = ? and b.spsx = 0 AND (B.CPLBID = ? OR ? = ? )\n group by a.cpid, a.scrq\nhaving sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - a.YCKSL)) > 0 ORDER BY ProductName collate localized asc  ", new String[] { warehouseId.toString(), categoryId.toString(), categoryId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
    }

    // "jgjb" tells where the price came from: 4 customer price, 2 unit price, 1 product price, 0 none
    public static HashMap<String,Object> getPriceInfo(UUID productId, UUID customerId, UUID priceTypeId)
    {
        HashMap<String,Object> map;
        map = new HashMap();
        int i = 0;
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal customerPrice = getCustomerPrice(productId, customerId);
        if (customerPrice == null) {
            customerPrice = BigDecimal.ZERO;
        }
        // The customer price wins when it is non-zero. A zero or null price falls through to the
        // unit price, then the product price.
        if ((customerPrice != null) && (customerPrice.compareTo(BigDecimal.ZERO) != 0))
        {
            price = customerPrice;
            i = 4;
        }
        else
        {
            BigDecimal unitPrice = getUnitPrice(productId, customerId, priceTypeId);
            if ((unitPrice != null) && (unitPrice.compareTo(BigDecimal.ZERO) != 0))
            {
                price = unitPrice;
                i = 2;
            }
            else
            {
                // The product price is looked up by customerId alone. The price may be null here,
                // and it is replaced by zero when stored.
                BigDecimal productPrice = getProductPrice(customerId);
                price = productPrice;
                if ((productPrice != null) && (productPrice.compareTo(BigDecimal.ZERO) != 0))
                {
                    i = 1;
                }
            }
        }
        map.put("price", price == null ? BigDecimal.ZERO : price);
        map.put("jgjb", Integer.valueOf(i));

        return map;
    }

    public static BigDecimal sumAmountByDate(Date date, int type, UUID customerId){
        // The window is [midnight, next midnight), so only the given date's rows are summed, using
        // the time zone of the DateUtils formatting.
        Date dayStart = DateUtils.parseDate(DateUtils.formatDate(date) + " 00:00:00");
        Date dayEnd = DateUtils.addDays(dayStart, 1);
        // Types 304 and 315 count negatively, 309 and 312 count as zero, and 308 and 310 are
        // excluded. A type of 0 matches every type, and an empty customer id matches every
        // customer.
        return DbUtils.queryDecimal("SELECT SUM(CASE WHEN CKLXID = 304 OR CKLXID = 315 THEN -HJJE WHEN CKLXID = 309 OR CKLXID = 312 THEN 0  ELSE HJJE END) AS HJJE FROM XS_CKZB WHERE (CKLXID = ? OR ? = '0') AND YWYID = ? AND RQ >= ? AND RQ < ? AND (KHID = ? OR ? = ? ) and cklxid not in (308, 310)", new String[]{
                String.valueOf(type),
                String.valueOf(type),
                UserSession.salesmanGuid.toString(), DateUtils.formatDateTime(dayStart),
                DateUtils.formatDateTime(dayEnd), customerId.toString(),
                customerId.toString(), GuidHelper.emptyGuid().toString() })
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    // Writes a negating copy of the document and its lines and rolls back the dependent balances; 0 on success, -1 on failure
    public static int reversePayment(UUID zbid, boolean isLocal) {

        try{
            Table cqkdzb = DbUtils.queryHelper("select A.ID ID,A.LX DJLX,A.WLDWID KHID,A.PPID PPID,A.JE JE, A.SJJE SJJE,A.SKJE SKJE, A.YHJE YHJE, A.YSK YSK,A.SYJE SYJE, B.SFZWYSK SFZWYSK, B.CQKDZBID CQKDZBID,b.yiskID yiskid, B.ID CBID, B.fhjhid fhjhid, B.JE CBJE from cw_cqkdzb a inner join cw_cqkdcb b on a.id = b.zbid where a.id = ? ", new String[] { zbid.toString() }).getTable(0);
            // This throws if the document has no lines, because the query is an inner join on
            // cw_cqkdcb. The catch turns that into -1.
            Row headRow = cqkdzb.rows.get(0);
            int i = headRow.getInt(headRow.table.getFieldIndex("djlx"));
            UUID customerId = headRow.getUuid(headRow.table.getFieldIndex("KHID"));


            UUID zbid2 = GuidHelper.generateGuidNow();
            // The negating copy gets a new id. Every amount is flipped, the remark gains a prefix,
            // and HCDID points to the source head.
            DbUtils.executeStatement("insert into cw_cqkdzb (ID,DJBH,LX,WLDWID,PPID,ZYID,KMID,JE,SJJE,SKFS,SKJE,SKFY,SHR,SHRQ,BZ,CZR,CZRQ,BMID,CKID,YWYID,IsExamine,SYJE,gxsj,CompanyGuid,sfzf,HCDID,sfsc,mobileID,ysk,yhje) select ?,DJBH,LX,WLDWID,PPID,ZYID,KMID,-JE,-SJJE,SKFS,-SKJE,-SKFY,SHR,SHRQ,'红冲;' || bz,CZR,?,BMID,CKID,YWYID,IsExamine,SYJE,?,CompanyGuid,0,?,?,?,-ysk,-yhje from cw_cqkdzb where id = ?", new String[] { zbid2.toString(), DateUtils.getNowDateTime(), DateUtils.getNowDateTime(), zbid.toString(), ConvertUtils.boolToString(isLocal), DeviceUtils.getDeviceId2(), zbid.toString() });

            // The source head's HCDID is set to its own id, which flags it as reversed.
            DbUtils.executeStatement("update cw_cqkdzb set hcdid = ? where id = ? ", new String[] { zbid.toString(), zbid.toString() });

            if (i == PaymentType.YSK.code){

                // For YSK documents, the remaining amount in the history tables is cleared for the
                // head and all its lines.
                DbUtils.executeStatement("update cw_cqkdzbhis set syje = 0 where id = ?", new String[] { zbid.toString() });
                DbUtils.executeStatement("update cw_cqkdcbhis set syje = 0 where zbid = ? ", new String[] { zbid.toString() });
            }
            for (Row detailRow : cqkdzb.rows) {
                UUID cbid2 = GuidHelper.generateGuidNow();
                UUID detailId = detailRow.getUuid(detailRow.table.getFieldIndex("CBID"));
                UUID planId = detailRow.getUuid(detailRow.table.getFieldIndex("fhjhid"));

                // Each detail line is copied under the new head zbid2 with JE and SYJE negated.
                // The copy's HCDID points back at the original line.
                DbUtils.executeStatement("insert into cw_cqkdcb ( ID,ZBID,JDFX,KMID,JE,CZRQ,HCDID,ZY,TZJE,SYJE,gxsj,CompanyGuid,sfzf,YISKYDID,YISKID,SHRQ,SFSC,SFZWYSK,CQKDZBID, fhjhid) select ?,?,JDFX,KMID,-JE,?,?,ZY,TZJE,-SYJE,?,CompanyGuid,0,YISKYDID,YISKID,SHRQ,?,SFZWYSK,CQKDZBID, fhjhid from cw_cqkdcb where id = ? ", new String[] { cbid2.toString(), zbid2.toString(), DateUtils.getNowDateTime(), detailId.toString(), DateUtils.getNowDateTime(), ConvertUtils.boolToString(isLocal), detailRow.getString(detailRow.table.getFieldIndex("CBID")) });

                // -- Update plan amount
                if (!planId.equals(GuidHelper.emptyGuid())){
                    ReturnPlan plan = ReturnPlan.findById(planId);
                    // Adding CBJE back to the plan's remaining amount undoes what this line had
                    // consumed. The agreement statistics are then recomputed from the plan.
                    plan.setRemainingAmount(plan.remainingAmount.add(detailRow.getDecimal(detailRow.table.getFieldIndex("cbje"), -1)));
                    plan.saveRemainingChanges();
                    Agreement.refreshStatistics(plan.xyId);
                }

                DbUtils.executeStatement("update cw_cqkdcb set hcdid = ? where id = ? ", new String[] { detailId.toString(), detailId.toString() });

                if (i == PaymentType.SQK.code)
                {
                    // yiskid is read from the head row, which is the first joined row. Every
                    // detail line therefore uses the same yiskid.
                    UUID yiskid = headRow.getUuid(headRow.table.getFieldIndex("yiskid"));
                    boolean sfsr = DbUtils.queryBoolean("select sfsr from cw_yisk where id = ? ", new String[] { yiskid.toString() });
                    if (DbUtils.queryBoolean("SELECT 1 FROM CW_YISK WHERE ID = ? ", new String[] { yiskid.toString() })){
                        // The stored sfsr flag decides the sign: YE is reduced when it is set and
                        // raised otherwise, by the head's JE.
                        DbUtils.executeStatement(sfsr ? "UPDATE CW_YISK SET YE = YE - ? WHERE ID = ? " : "UPDATE CW_YISK SET YE = YE + ? WHERE ID = ? ", new String[] { headRow.getString(headRow.table.getFieldIndex("je")), yiskid.toString() });
                    }else{
                        // With no CW_YISK row, one is created under the same id. It stores |JE| as
                        // both JE and YE, and SFSR is "0" when JE is positive and "1" otherwise.
                        BigDecimal je = headRow.getDecimal(headRow.table.getFieldIndex("je"), -1);
                        DbUtils.executeStatement("INSERT INTO CW_YISK (ID,GSID,RQ,CKZBID,SKDID,KHID,PPID,YHID,KXLX,JE,ML,YE,SFSR,BZ,SFFK,SFSK,CompanyGuid,ZBID,SFZF) VALUES ( ?,?,?,?,?,?,?,?,'2103',?,0,?,?,'',0,0,?,?,0)", new String[] { yiskid.toString(), GuidHelper.emptyGuid().toString(), DateUtils.getNowDateTime(), GuidHelper.emptyGuid().toString(), GuidHelper.emptyGuid().toString(), customerId.toString(), headRow.getString(headRow.table.getFieldIndex("ppid")), UserSession.userId.toString(), je.abs().toPlainString(), je.abs().toPlainString(), (je.compareTo(BigDecimal.ZERO) > 0) ? "0" : "1", UserSession.currentAccountId.toString(), GuidHelper.emptyGuid().toString() });
                    }
                }

            }

            // Balance rollback runs for every type except 1913, and for 1913 only when the head
            // row's sfzwysk flag is set. Type 1933 moves the reversed amount into JRYISK instead
            // of JRYSK.
            if (i != 1913 || headRow.getBoolean("sfzwysk")){
                double amount = headRow.getDouble(headRow.table.getFieldIndex("JE"), -1);
                BigDecimal jrye = DbUtils.queryBigDecimal("select JRYE from XS_PPKHYE WHERE KHID = ? and PPID = ? and rq = ?", new String[] { headRow.getString(headRow.table.getFieldIndex("khid")), headRow.getString(headRow.table.getFieldIndex("ppid")), DateUtils.getTodayString() });

                if (jrye != null){
                    // JRYE drops by JE and rises by YSK, using double arithmetic. For example,
                    // JRYE 500, JE 120 and YSK 20 give a new JRYE of 400.
                    DbUtils.executeStatement("update XS_PPKHYE set JRYE = ?,JRYSK = JRYSK + ?,JRYISK = JRYISK + ? WHERE KHID = ? and PPID = ? and rq = ?", new String[] { String.valueOf(jrye.doubleValue() - amount + headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1)), String.valueOf((i != 1933) ? -amount : 0), String.valueOf((i != 1933) ? -headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1) : amount), headRow.getString(headRow.table.getFieldIndex("khid")), headRow.getString(headRow.table.getFieldIndex("ppid")), DateUtils.getTodayString() });

                }else{
                    // With no balance row for today, a new row is started from zero with the same
                    // deltas the update would have applied.
                    DbUtils.executeStatement("insert into xs_ppkhye(Id,RQ,Gsid,KHID,PPID,PPMC,JRYE,SFZF,JRYSK,JRYISK) values(?,?,?,?,?,?,?,0,?,?)", new String[] { GuidHelper.generateGuidNow().toString(), DateUtils.getTodayString(), UserSession.currentAccountId.toString(), headRow.getString(headRow.table.getFieldIndex("KHID")), headRow.getString(headRow.table.getFieldIndex("PPID")), "", String.valueOf(-amount + headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1)), String.valueOf((i != 1933) ? -amount : 0), String.valueOf((i != 1933) ? -headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1) : amount) });
                }

            }

            if (i == PaymentType.YBFYD.code){
                if (headRow.getBoolean("sfzwysk")){
                    DbUtils.executeStatement("update cw_cqkdzbhis set syje = 0 where id = ? ", new String[] { headRow.getString(headRow.table.getFieldIndex("cqkdzbid")) });
                }
            }
            return 0;
        }catch (RuntimeException ex){
            writeLog("收付款红冲异常", ex.toString(), true);
        }

        return -1;
    }

    public static int countCustomersInPeriod(Date startDate, Date endDate)
    {
        int i = 0;

        // The bounds are formatted as dates only, so the end date itself is excluded by "<".
        String[] args =
                { DateUtils.format2(startDate, "yyyy-MM-dd"),
                        DateUtils.format2(endDate, "yyyy-MM-dd"),
                        UserSession.salesmanGuid.toString()};
        // Customers are counted distinctly, scoped to the current salesman's guid matched against
        // kqzbid.
        i = DbUtils.queryInt("select count(distinct khid) a from xs_ywykqcb where (ddsj >= ? and ddsj < ?)and kqzbid = ?", args);
        return i;
    }
    public static String[] stringArray;
    public static String stringValue;
    public static String[] otherStringArray;
    public static int[] intArray;

    public static app.data.Table loadCategories(java.util.UUID categoryId, java.util.UUID warehouseId, String[] searchTerms) {
        String sql;
        if (categoryId.equals(app.util2.GuidHelper.emptyGuid())) {
            java.util.ArrayList<String> params10 = new java.util.ArrayList<>();
            String format = "";
            if (app.config.UserSession.hasCompanyInfo) {
                format = ",SCRQ ";
            }
            int stockCount = app.util2.DbUtils.queryInt(app.util.bind.ValueHelper.concatStrings("SELECT COUNT(A.ID) COUNT FROM XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID AND B.SFZF = 0  WHERE A.ID IN ( SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID " + format, " HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) AND A.SPSX = 0 "), new String[]{warehouseId.toString()});

            int todaySalesCount = app.util2.DbUtils.queryInt("SELECT COUNT(DISTINCT A.ID) COUNT FROM XS_CPDA A INNER JOIN XS_CKCB B ON A.ID = B.CPID INNER JOIN XS_CKZB C ON C.ID = B.CKZBID INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 WHERE C.CKLXID IN ('304','312') AND C.RQ >= ? AND C.RQ < ? AND B.CKCKID = ? ", new String[]{app.util2.DateUtils.getTodayString(), app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), 1)), warehouseId.toString()});
            int yesterdaySalesCount = app.util2.DbUtils.queryInt("SELECT COUNT(DISTINCT A.ID) COUNT FROM XS_CPDA A INNER JOIN XS_CKCB B ON A.ID = B.CPID INNER JOIN XS_CKZB C ON C.ID = B.CKZBID INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 WHERE C.CKLXID IN ('304','312') AND C.RQ >= ? AND C.RQ < ? AND B.CKCKID = ? ", new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -1)), app.util2.DateUtils.getTodayString(), warehouseId.toString()});

            String categorySql = app.util.bind.ValueHelper.newBuilder("SELECT '").append(app.config.AppConfig.uuidKeyNine).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '全部库存' CPLBMC, 0 PX, 0 TIP, ").append(stockCount).append(" COUNT UNION ALL ").append("SELECT '").append(app.config.AppConfig.uuidKeyEleven).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载全部库存' CPLBMC, 2 PX, 0 TIP, -1 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidKeyTen).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '今日退换货' CPLBMC, 3 PX, 0 TIP, ").append(todaySalesCount).append(" COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidKeyTwelve).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载今日退换货' CPLBMC, 4 PX, 0 TIP, -1 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidOmicron).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '昨日退换货' CPLBMC, 5 PX, 0 TIP, ").append(yesterdaySalesCount).append(" COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidRho).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载昨日退换货' CPLBMC, 6 PX, 0 TIP, -1 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidEpsilon).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '扫码/查询' CPLBMC, 1 PX, 0 TIP, 0 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidEta).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '历史退货申请' CPLBMC, 7 PX, 0 TIP, '' COUNT UNION ALL ").append("SELECT FLB.ID, FLB.FLBID,'0000'QTBM, FLB.CPLBMC CPLBMC, 8 PX,0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB FLB INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID AND DY.SFZF = 0 \n where not(cpda.dkwlx = 2202 and cpda.sffkwglkc='1')\n").toString();
            if (!app.config.UserSession.isSalesmanMode) {
                categorySql = app.util.bind.ValueHelper.concatStrings(categorySql, " and (CPDA.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                if (app.config.UserSession.hasCompanyInfo) {
                    categorySql = app.util.bind.ValueHelper.concatStrings(categorySql, ", SCRQ ");
                }
                categorySql = app.util.bind.ValueHelper.concatStrings(categorySql, " HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or CPDA.SPSX = '1')");
                params10.add(warehouseId.toString());
            }
            sql = app.util.bind.ValueHelper.concatStrings(categorySql, " GROUP BY FLB.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");
            return app.util2.DbUtils.queryHelper(sql, params10.toArray(new String[0])).getTable(0);
        } else if (categoryId.equals(app.config.AppConfig.uuidEpsilon)) {
            sql = app.util.bind.ValueHelper.newBuilder("SELECT '").append(app.config.AppConfig.uuidEpsilon).append("' ID,'").append(categoryId).append("' FLBID,'0000' QTBM, '查询结果' CPLBMC , 2 PX, 0 tip, 0 COUNT ").toString();
            if (searchTerms != null) {
                int length = searchTerms.length;
                for (int i = 0; i < length; i++) {
                    String searchTerm = searchTerms[i];
                    // double the quotes so the term stays inside its SQL string literal
                    String quotedTerm = searchTerm == null ? null : searchTerm.replace("'", "''");
                    sql = app.util.bind.ValueHelper.appendTwoReturn(app.util.bind.ValueHelper.newBuilderPair(sql, "UNION ALL SELECT '").append(app.config.AppConfig.uuidEpsilon).append("' ID,'").append(categoryId).append("' FLBID,'0000' QTBM, '"), quotedTerm, "' CPLBMC, 3 PX,0 tip, 0 COUNT  ");
                }
            }
            return app.util2.DbUtils.query(sql).getTable(0);
        } else if (categoryId.equals(app.config.AppConfig.uuidKeyNine)) {
            sql = "SELECT A.ID ID, '" + categoryId + "' FLBID , '0000' QTBM, A.CPLBMC, 0 PX, 0 TIP, COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID  INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 WHERE B.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ";
            if (app.config.UserSession.hasCompanyInfo) {
                sql = app.util.bind.ValueHelper.concatStrings(sql, ", SCRQ ");
            }
            sql = sql + "HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ";
            app.data.ResultSet ds = app.util2.DbUtils.queryHelper(sql, new String[]{warehouseId.toString()});
            app.data.Table resultTable = ds.getTable(0);
            int countIndex = resultTable.getFieldIndex("count");
            fillCategorySummaryRow(resultTable, categoryId, resultTable.sumField("count", -1).intValue(), "全部");
            return resultTable;
        } else if (categoryId.equals(app.config.AppConfig.uuidKeyTen) || categoryId.equals(app.config.AppConfig.uuidOmicron)) {
            java.util.Date now = app.util2.DateUtils.now();
            if (categoryId.equals(app.config.AppConfig.uuidOmicron)) {
                now = app.util2.DateUtils.addDays(now, -1);
            }
            sql = "select A.ID ID, '" + categoryId + "' FLBID , '0000' QTBM, A.CPLBMC, 0 PX, 0 TIP, " + "COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_CKCB C ON C.CPID = B.ID  INNER JOIN XS_CKZB D ON D.ID = C.CKZBID INNER JOIN XS_PPCPDY E ON E.CPID = B.ID AND E.SFZF = 0 WHERE D.CKLXID IN ('304','312') AND D.RQ >= ? AND D.RQ < ? AND C.CKCKID = ? " + "GROUP BY A.ID  ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ";
            app.data.ResultSet ds = app.util2.DbUtils.queryHelper(sql, new String[]{app.util2.DateUtils.formatDate(now), app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(now, 1)), warehouseId.toString()});
            app.data.Table resultTable = ds.getTable(0);
            int countIndex = resultTable.getFieldIndex("count");
            fillCategorySummaryRow(resultTable, categoryId, resultTable.sumField("count", -1).intValue(), "全部");
            return resultTable;
        } else if (categoryId.equals(app.config.AppConfig.uuidEta)) {
            String d310Sql = "select substr(a.rq, 1, 10) date, count(distinct b.cpid ) count from xs_ckzb a inner join xs_ckcb b on a.id = b.ckzbid inner join xs_ppcpdy c on c.cpid = b.cpid AND C.SFZF = 0  where CKLXID = '310' and a.ckckid = ? group by date  order by date desc";
            app.data.ResultSet d310Result = app.util2.DbUtils.queryHelper(d310Sql, new String[]{warehouseId.toString()});
            app.data.Table d310Table = d310Result.getTable(0);
            StringBuilder unionBuilder = new StringBuilder();
            for (int i = 0; i < d310Table.rows.size(); i++) {
                app.data.Row row = d310Table.getRow(i);
                unionBuilder.append("SELECT '' ID, '");
                unionBuilder.append(categoryId);
                unionBuilder.append("' FLBID, '0000' QTBM, '");
                app.util.bind.ValueHelper.appendFieldWithSuffix(row.table, "date", row, unionBuilder, "' CPLBMC, 0 px, 0 tip, ");
                unionBuilder.append(row.getInt(row.table.getFieldIndex("count")));
                unionBuilder.append(" count ");
                if (i != d310Table.getRowCount() - 1) {
                    unionBuilder.append(" UNION ALL ");
                }
            }
            if (unionBuilder.length() == 0) {
                unionBuilder.append("SELECT '' ID, '' FLBID, '' QTBM, '无历史数据' CPLBMC, 0 PX, 0 TIP, 0 COUNT ");
            }
            return app.util2.DbUtils.query(unionBuilder.toString()).getTable(0);
        } else {
            String sql2 = "SELECT A.ID ID, '" + categoryId + "' FLBID , '0000' QTBM, A.CPLBMC, 0 PX, 0 TIP, " + "COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A " + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID " + "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  WHERE A.FLBID = ? and not(b.dkwlx = 2202 and b.sffkwglkc = '1') ";
            java.util.ArrayList<String> params = new java.util.ArrayList<>();
            params.add(categoryId.toString());
            if (!app.config.UserSession.isSalesmanMode) {
                sql2 = app.util.bind.ValueHelper.concatStrings(sql2, "AND (B.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                if (app.config.UserSession.hasCompanyInfo) {
                    sql2 = app.util.bind.ValueHelper.concatStrings(sql2, ", SCRQ ");
                }
                sql2 = app.util.bind.ValueHelper.concatStrings(sql2, " HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or B.spsx = '1')");
                params.add(warehouseId.toString());
            }
            sql2 = app.util.bind.ValueHelper.concatStrings(sql2, "GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");
            app.data.ResultSet ds = app.util2.DbUtils.queryHelper(sql2, params.toArray(new String[0]));
            app.data.Table resultTable = ds.getTable(0);
            int countIndex = resultTable.getFieldIndex("count");
            fillCategorySummaryRow(resultTable, categoryId, resultTable.sumField("count", -1).intValue(), "全部");
            return resultTable;
        }
    }

    public static void deductOrderBalance(java.util.UUID orderId, java.math.BigDecimal qty, java.math.BigDecimal amount) throws Exception {
        app.data.ResultSet ds = app.util2.DbUtils.queryHelper("select * from xs_hhddhis where id = ?", new String[]{orderId.toString()});
        app.data.Table table = ds.getTable(0);
        app.data.Row row = table.getRow(0);
        int remainingQty = row.getInt(row.table.getFieldIndex("sysl"));
        java.math.BigDecimal remainingAmount = row.getDecimal(row.table.getFieldIndex("syje"), -1);
        if (remainingQty < qty.intValue()) {
            throw new Exception("订还货剩余量不足！");
        }
        remainingQty -= qty.intValue();
        java.math.BigDecimal newAmount;
        if (remainingQty == 0) {
            newAmount = java.math.BigDecimal.ZERO;
        } else {
            newAmount = remainingAmount.subtract(amount);
        }
        app.util2.DbUtils.executeStatement("update xs_hhddhis set sysl = ? , syje = ? where id = ? ", new String[]{app.util.bind.ValueHelper.concatIntString(remainingQty, ""), String.valueOf(newAmount.doubleValue()), orderId.toString()});
    }

    public static void updatePrepayBalance(java.util.UUID payId, java.math.BigDecimal amount) {
        app.data.ResultSet ds = app.util2.DbUtils.queryHelper("select * from cw_cqkdzbhis where id = ?", new String[]{payId.toString()});
        app.data.Table table = ds.getTable(0);
        if (table == null || table.getRowCount() <= 0) {
            throw new RuntimeException("该预收款批次已经被清除，无法更新批次余额。");
        }
        app.data.Row row = table.getRow(0);
        java.math.BigDecimal remainingBalance = row.getDecimal(row.table.getFieldIndex("syje"), -1);
        app.util2.DbUtils.executeStatement("update cw_cqkdzbhis set syje = ? where id = ? ", new String[]{remainingBalance.subtract(amount).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(), payId.toString()});
    }

    public static void saveAttachment(java.util.UUID attachmentId, java.util.UUID referenceId, int attachmentType, String filePath, long fileSize, java.util.UUID customerId, java.util.UUID kbrkwckid) {
        try {
            if (app.util2.DbUtils.queryInt("SELECT 1 FROM Attachment WHERE ID = ?", new String[]{attachmentId.toString()}) > 0) {
                if (attachmentType != app.config.BillType.CPZP.code) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("sfsc", 0);
                    updateAttachment(attachmentId, values);
                }
            } else {
                app.util2.DbUtils.executeWithArgs("insert into Attachment(id, zbid, AttachmentTypeId, FileAddress, FileName, FileExtension, FileSize, OperatorId, OperatorDate, GXSJ, FileDisplaySize, SFXZ, wjlx, KHID)  values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)", new String[]{attachmentId.toString(), referenceId.toString(), String.valueOf(attachmentType), filePath.substring(0, filePath.lastIndexOf(java.io.File.separator) + 1), filePath.substring(filePath.lastIndexOf(java.io.File.separator) + 1), filePath.substring(filePath.lastIndexOf(".")), String.valueOf(fileSize), app.config.UserSession.userId.toString(), app.util2.DateUtils.format2(), app.util2.DateUtils.format2(), app.util2.FileUtils.formatFileSize(fileSize), customerId.compareTo(app.util2.GuidHelper.emptyGuid()) != 0 ? customerId.toString() : app.util2.GuidHelper.emptyGuid().toString(), kbrkwckid.toString()});
                try {
                    app.util2.FileUtils.copyToFilesDir(new java.io.File(filePath), attachmentId);
                } catch (IOException e) {
                    writeLog("保存照片副本错误", e.getMessage());
                }
            }
        } catch (Exception e) {
            writeLog("照片保存失败", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public static void saveGpsTrace(app.location.LocationInfo locationInfo) {
        java.util.UUID salesmanId = app.util2.ConvertUtils.toUuid(app.util2.PrefsUtils.getStringOrEmpty("SalesManId"));
        if (salesmanId.equals(app.util2.GuidHelper.emptyGuid())) {
            salesmanId = app.config.UserSession.salesmanGuid;
        }
        final java.util.UUID salesmanId2 = salesmanId;
        final app.location.LocationInfo info = locationInfo;
        io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Integer> emitter) {
                app.sales.LocationRecord record = new app.sales.LocationRecord();
                record.recordId = app.util2.GuidHelper.generateGuidNow();
                record.wifiEnabled = info.wifiEnabled;
                record.wifiConnected = info.onWifi;
                record.speed = new java.math.BigDecimal(info.speed + "");
                record.stopped = false;
                record.salerId = salesmanId2;
                record.radius = new java.math.BigDecimal((float) info.accuracy + "");
                record.deviceId = app.util2.DeviceUtils.getDeviceId2();
                record.longitude = new java.math.BigDecimal(info.longitude + "");
                record.latitude = new java.math.BigDecimal(info.latitude);
                record.positioningType = 1;
                record.heading = new java.math.BigDecimal(info.bearing + "");
                record.directionEnabled = false;
                record.distance = new java.math.BigDecimal(info.altitude + "");
                record.positioningMethod = info.locationTypeName;
                record.recordDate = app.util2.DateUtils.now();
                record.dataEnabled = info.mobileDataOn;
                record.aliLongitude = new java.math.BigDecimal(info.longitude + "");
                record.aliLatitude = new java.math.BigDecimal(info.latitude + "");
                record.address = info.resolveAddress();
                record.uploaded = false;
                record.stopDuration = 0;
                com.google.gson.JsonArray postJson = new com.google.gson.JsonArray();
                postJson.add(record.toJson());
                String encryptedGps = app.util2.DesUtils.encrypt(postJson.toString(), DesUtils.KEY);
                try {
                    ArchiveDownloader apiRequest2 = new ArchiveDownloader();
                    app.net.Settings2 response = apiRequest2.fetchPartitionedFile("api_User_saveGps", encryptedGps);
                    if (response.code == 0) {
                        record.uploaded = true;
                    } else {
                        writeLog("终端：在线保存轨迹失败！后台返回内容:" + response.name, "");
                    }
                } catch (Exception e) {
                    writeLog("终端：在线保存轨迹失败！", e.getMessage());
                }
                android.content.ContentValues gpsValues = new android.content.ContentValues();
                gpsValues.put("id", record.recordId.toString());
                gpsValues.put("SalerId", record.salerId.toString());
                gpsValues.put("Date", app.util2.DateUtils.formatDateTime(record.recordDate));
                gpsValues.put("AliLat", record.aliLatitude.toPlainString());
                gpsValues.put("AliLng", record.aliLongitude.toPlainString());
                gpsValues.put("speed", record.speed.toPlainString());
                gpsValues.put("Heading", record.heading.toPlainString());
                gpsValues.put("Addr", record.address);
                gpsValues.put("Radius", record.radius.toPlainString());
                gpsValues.put("Distance", record.distance.toPlainString());
                gpsValues.put("DingweiFangShi", record.positioningMethod);
                gpsValues.put("jwdlx", record.positioningType);
                gpsValues.put("IsUpload", app.util2.ConvertUtils.boolToString(record.uploaded));
                gpsValues.put("mobileId", record.deviceId);
                app.util2.CacheCleaner.insert("XS_Gps", gpsValues);
                final Integer dummy = Integer.valueOf(1);
                io.reactivex.ObservableEmitter<Integer> emitterImpl = emitter;
                emitterImpl.onNext(dummy);
                emitterImpl.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object value) {
            }
        });
    }
    public static void updateLocation(final UUID customerId, double latitude, double longitude, final String addr) throws Exception {
        try {
            if (customerId.compareTo(ConvertUtils.emptyUuid) == 0) {
                throw new Exception("客户id，不能为空！");
            }
            final VisitRecord vr = new VisitRecord();
            vr.id = GuidHelper.generateGuidNow();
            vr.customerId = customerId;
            vr.companyId = UserSession.companyGuid;
            vr.latitude = BigDecimal.valueOf(latitude);
            vr.longitude = BigDecimal.valueOf(longitude);
            vr.isUpload = false;
            vr.locationType = 1;
            vr.address = addr;
            vr.visitTime = DateUtils.now();
            vr.salesmanId = UserSession.salesmanGuid;
            vr.mobileId = DeviceUtils.getDeviceId2();

            final Callable<Settings2> call = new Callable<Settings2>() {
                @Override
                public Settings2 call() {
                    return new ArchiveDownloader().fetchPartitionedFile("api_Customer_updateLocation", DesUtils.encrypt(vr.toJson().toString(), DesUtils.KEY));
                }
            };
            Future<Settings2> future = CurrentApplication.threadPool.submit(call);

            try {
                Settings2 ro = future.get(4, TimeUnit.SECONDS);
                if (ro.code != 0) {
                    throw new Exception(ro.name);
                }
                vr.isUpload = true;
            } catch (Exception e) {
                writeLog("在线更新客户定位错误,终端内容" + vr.toJson().toString(), e.getMessage());
            }

            Row customer = findCustomer(customerId);
            String xxdz = "";
            if (customer != null) {
                xxdz = customer.getString(customer.table.getFieldIndex("xxdz"));
            }
            if (xxdz.equals("")) { //如果数据库数据为空，则写默认的值
                xxdz = addr;
            }
            DbUtils.beginTransaction2();
            String update_sql_customer = " " +
                    " UPDATE [XS_KHDA] " +
                    " SET Latitude = ?, Longitude = ?, AliLat = ?, AliLng = ?, khdwdz = ?, xxdz = ? " +
                    " WHERE ID = ? ";
            DbUtils.executeStatement(update_sql_customer, new String[]{
                    String.valueOf(latitude), String.valueOf(longitude),
                    String.valueOf(latitude), String.valueOf(longitude),
                    addr, xxdz, customerId.toString()});

            String count_sql = "Select 1 FROM XS_Position WHERE CustomerId = ?";
            int count = DbUtils.queryInt(count_sql, new String[]{customerId.toString()});

            if (1 == count) {
                String update_sql_position = "Update XS_Position SET " +
                        "id = ?, Latitude = ?, Longitude = ?, jwdlx = 1, addr = ?, ywyid = ?, rq = ?, " +
                        "IsUpload = ? WHERE CustomerId = ?";
                DbUtils.executeStatement(update_sql_position, new String[]{vr.id.toString(),
                        String.valueOf(latitude), String.valueOf(longitude), addr,
                        UserSession.salesmanGuid.toString(), DateUtils.getNowDateTime(),
                        ConvertUtils.boolToString(vr.isUpload), customerId.toString()});
            } else {
                String insert_sql = "INSERT INTO XS_Position(id, CustomerId, CompanyId, " +
                        "Latitude, Longitude, jwdlx, addr, ywyid, rq, IsUpload) " +
                        "VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?)";
                DbUtils.executeStatement(insert_sql, new String[]{vr.id.toString(), customerId.toString(),
                        GuidHelper.emptyGuid().toString(), String.valueOf(latitude),
                        String.valueOf(longitude), addr, UserSession.salesmanGuid.toString(),
                        DateUtils.getNowDateTime(), ConvertUtils.boolToString(vr.isUpload)});
            }
            DbUtils.commitTransaction();
        } catch (RuntimeException e1) {
            DbUtils.rollbackTransaction();
            throw e1;
        }
    }

    public static void fillPriceRows(Table source, Row row, Table dest, int bigOut, int middle,
                                     String bigUnit, String middleUnit, String smallUnit,
                                     String prefix, int jgjb) {
        int i = 0;
        for (Row dr : source.rows) {
            BigDecimal dj = dr.getDecimal(dr.table.getFieldIndex("dj"), -1);
            final Row tr = dest.newRow();
            String price_name_format = AppConfig.getPrinterName(dr.getInt(dr.table.getFieldIndex("jgjb")));
            if (!price_name_format.equals("")) {
                price_name_format = "(" + price_name_format + ")";
            }
            String priceName = prefix + (++i) + "" + price_name_format;
            tr.values[tr.table.getFieldIndex("priceName")] = priceName;
            tr.setInt("jgjb", jgjb);
            String dateString = DateUtils.formatDate(dr.getDate(dr.table.getFieldIndex("rq")));
            tr.values[tr.table.getFieldIndex("rq")] = dateString;
            int total = dr.getInt(dr.table.getFieldIndex("sl"));
            String sl = formatQuantityThreeUnits(total, bigOut, middle, bigUnit, middleUnit, smallUnit);
            tr.values[tr.table.getFieldIndex("sl")] = sl;

            int bigCount = total / bigOut;
            int count = 0;
            if (0 != middle)
                count = (total - bigCount * bigOut) / middle;
            int smallCount = total - bigCount * bigOut - count * middle;
            tr.setInt("ddwsl", bigCount); //大单位数量
            tr.setInt("zdwsl", count); //中单位数量
            tr.setInt("xdwsl", smallCount); //小单位数量
            fillPriceFields(tr, dj, bigOut, bigUnit, middleUnit, smallUnit);
            dest.addRow(tr);
            if (i == 2) {
                break;
            }
        }
        if (i == 0) {
            String priceName = "最近价";
            if (prefix.equals("退货")) {
                priceName = "退货" + priceName;
            }

            final Row tr = dest.newRow();
            tr.values[tr.table.getFieldIndex("priceName")] = priceName;
            tr.setInt("jgjb", jgjb);
            tr.values[tr.table.getFieldIndex("rq")] = "";
            tr.values[tr.table.getFieldIndex("bigPrice")] = "--";
            tr.values[tr.table.getFieldIndex("smallPrice")] = "更多...";
            dest.addRow(tr);
        } else if (i == 1) {
            final Row tr = dest.newRow();
            String priceName = prefix + "2";
            tr.values[tr.table.getFieldIndex("priceName")] = priceName;
            tr.setInt("jgjb", jgjb);
            tr.values[tr.table.getFieldIndex("rq")] = "";
            fillPriceFields(tr, null, bigOut, bigUnit, middleUnit, smallUnit);
            dest.addRow(tr);
        }
    }

    public static boolean verifyVoucherBatch(UUID printId, UUID ckzbid, boolean useTransTaction) throws Exception {
        ArrayList<UUID> ids = new ArrayList<>();
        if (printId.compareTo(GuidHelper.emptyGuid()) == 0) {
            ids.add(ckzbid);
        } else {
            String sql_ckzb = "SELECT ID FROM XS_CKZB WHERE PRINTID = ? ";
            ResultSet rs_ckzb = DbUtils.queryHelper(sql_ckzb, new String[]{printId.toString()});
            ids = new ArrayList<>();
            for (Row ckzb_r : rs_ckzb.getTable(0).rows) {
                ids.add(ckzb_r.getUuid(ckzb_r.table.getFieldIndex("ID")));
            }
        }
        boolean b = true;
        try {
            if (useTransTaction) {
                DbUtils.beginTransaction2();
            }
            for (UUID ckzbId : ids) {
                Row lastVoucher = SalesQueries.findLastCheckoutRecord(ckzbId);
                UUID dealid = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("GSID"));
                UUID warehouseId = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("CKCKID"));
                if (warehouseId.compareTo(GuidHelper.emptyGuid()) == 0) {
                    warehouseId = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("RKCKID"));
                }
                UUID customId = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("KHID"));
                int lxid = lastVoucher.getInt(lastVoucher.table.getFieldIndex("CKLXID"));
                if (SalesQueries.reverseOutboundDocument(ckzbId, dealid, warehouseId, customId, lxid, true) != 2) {
                    b = false;
                }
            }
            if (useTransTaction) {
                DbUtils.commitTransaction();
            }
        } catch (Exception ex) {
            if (useTransTaction) {
                DbUtils.rollbackTransaction();
            }
            throw ex;
        }
        return b;
    }

    public static int checkCanDelete(UUID ckzbid, int lxid, List<HashMap> errorMessage) {
        int result = -1;

        int count = DbUtils.queryInt(" SELECT 1 FROM XS_CKZB  WHERE ( HCDID <> '00000000-0000-0000-0000-000000000000' AND ID = ? ) OR (? in (select hcdid from xs_ckzb where hcdid <> '00000000-0000-0000-0000-000000000000')) ", new String[]{ckzbid.toString(), ckzbid.toString()});
        if (count == 1) {
            result = 0;
        } else {
            String rq_sql = " SELECT 1 FROM XS_CKZB  WHERE ID = ?  AND RQ < ? ";
            count = DbUtils.queryInt(rq_sql, new String[]{ckzbid.toString(), DateUtils.getTodayString()});
            if (count == 1) {
                result = 1;
            } else {
                String sql1 = "select yskcbid from xs_ckcwb where ckzbid = ? and ysk <> 0 and zwys = 1 ";
                ResultSet rs1 = DbUtils.queryHelper(sql1, new String[]{ckzbid.toString()});
                for (Row r1 : rs1.getTable(0).rows) {
                    UUID yskcbid = r1.getUuid(r1.table.getFieldIndex("yskcbid"));
                    if (!yskcbid.equals(GuidHelper.emptyGuid())) {
                        String[] yskcbidArgs = {yskcbid.toString()};
                        String sql2 = "select * from cw_cqkdzbhis where id = ? ";
                        ResultSet rs2 = DbUtils.queryHelper(sql2, yskcbidArgs);
                        Row r2 = rs2.getTable(0).getRow(0);
                        BigDecimal je = r2.getDecimal(r2.table.getFieldIndex("je"), -1);
                        BigDecimal syje = r2.getDecimal(r2.table.getFieldIndex("syje"), -1);
                        if (je.compareTo(syje) != 0) {
                            String sql3 = "select a.ckzbid from xs_ckcwb a inner join xs_ckzb b on a.ckzbid = b.id where yskcbid = ? and zwys = 0 and b.hcdid == '00000000-0000-0000-0000-000000000000' ";
                            ResultSet rs3 = DbUtils.queryHelper(sql3, yskcbidArgs);
                            for (Row r3 : rs3.getTable(0).rows) {
                                UUID ckzbid2 = r3.getUuid(r3.table.getFieldIndex("ckzbid"));
                                String sql4 = "select b.khmc,a.hjje,a.rq from xs_ckzb a inner join xs_khda b on a.khid = b.id where a.id = ? ";
                                ResultSet rs4 = DbUtils.queryHelper(sql4, new String[]{ckzbid2.toString()});
                                Row r4 = rs4.getTable(0).getRow(0);
                                HashMap map = new HashMap();

                                map.put("khmc", r4.getString(r4.table.getFieldIndex("khmc")));
                                map.put("hjje", r4.getDecimal(r4.table.getFieldIndex("hjje"), -1));
                                map.put("rq", r4.getString(r4.table.getFieldIndex("rq")));

                                errorMessage.add(map);
                            }
                        }
                    }
                }
                if (errorMessage.size() > 0) {
                    result = 3;
                } else {
                    if (lxid == 309 || lxid == 312 || lxid == 316) {
                        result = -1;
                    } else {
                        count = DbUtils.queryInt("select 1 from xs_ckcwb where ckzbid = ? ", new String[]{ckzbid.toString()});
                        if (count == 0) {
                            result = 2;
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void saveCashReceipt(Customer customer, Bitmap signatureBitmap, ResultSet resultSet,
                                       String skbzString, Row row, Map<UUID, Table> sqkCQKDBrandDetails,
                                       UUID recordId) throws UnknownHostException, ConnectException, ExecutionException {
        int paymentMethod = 2401;

        BigDecimal discountRate = BigDecimal.ZERO;
        if (row != null) {
            paymentMethod = row.getInt(row.table.getFieldIndex("skskfsid"));
            discountRate = row.getDecimal(row.table.getFieldIndex("skfl"), -1);
        }
        ArrayList<ReceivableBill> receiveDocuments = new ArrayList<>();

        if (resultSet.getTable(0).rows.size() > 0) {
            ;
        } else {
            if (resultSet.getTable(1).rows.size() > 0) {
                ;
            } else {
                if (resultSet.getTable(2).rows.size() > 0) {
                    ;
                } else {
                    throw new RuntimeException("没有要保存的数据");
                }
            }
        }
        ArchiveDownloader saveTask = new ArchiveDownloader();
        for (int tableIndex = 0; tableIndex < resultSet.getTableCount(); tableIndex++) {
            Table table = resultSet.getTable(tableIndex);
            if (table.rows.size() > 0) {
                int realTableIndex = (tableIndex + 1) % 3;

                for (Row row1 : table.rows) {
                    BigDecimal je = row1.getDecimal(row1.table.getFieldIndex("je"), -1);
                    BigDecimal yhje = row1.getDecimal(row1.table.getFieldIndex("yhje"), -1);
                    BigDecimal skje = row1.getDecimal(row1.table.getFieldIndex("skje"), -1);
                    BigDecimal yisk = row1.getDecimal(row1.table.getFieldIndex("yisk"), -1);
                    UUID id = GuidHelper.generateGuidNow();
                    PaymentType ptype;
                    if (realTableIndex == 0) {
                        ptype = PaymentType.YBFYD;
                    } else if (realTableIndex == 1) {
                        ptype = PaymentType.YSK;
                    } else {
                        ptype = PaymentType.SQK;
                    }
                    BigDecimal hjje = je.add(yhje).add(skje);
                    ReceivableBill bill = new ReceivableBill();
                    bill.recordId = id;//主键
                    bill.salesmanId = UserSession.salesmanGuid;//操作员
                    bill.customerId = customer.id;//客户ID
                    bill.brandId = row1.getUuid(row1.table.getFieldIndex("brandId"));//品牌
                    bill.amount = hjje.add(yisk);
                    bill.shippedAmount = je;//发货金额
                    bill.discountAmount = yhje;//优惠金额

                    bill.receivedAmount = skje;//收款金额
                    bill.payMethod = paymentMethod;//付款方式
                    bill.fee = skje.multiply(discountRate).setScale(2, BigDecimal.ROUND_HALF_UP);//收款分量
                    bill.balanceAmount = hjje.add(yisk); //应收款
                    bill.setNote(skbzString);//备注
                    bill.operator = UserSession.sessionKey;//SESSIONKEY
                    bill.operateDate = DateUtils.now();//操作日期
                    bill.warehouseId = UserSession.companyId;//公司id
                    bill.type = ptype;//收款方式
                    bill.accountId = row1.getUuid(row1.table.getFieldIndex("KMID"));//科目ID
                    bill.printId = recordId;
                    bill.receivable = row1.getDecimal(row1.table.getFieldIndex("yisk"), -1);//核减应收款
                    bill.mobileId = DeviceUtils.getDeviceId2();//移动设备标识
                    bill.needsSync = false;//上传标识
                    bill.ownerCompanyId = UserSession.companyGuid;//接收买家公司ID
                    bill.departmentId = GuidHelper.emptyGuid();//凭证批次
                    bill.deliveryPlanId = row1.getUuid(row1.table.getFieldIndex("fhjhid"));//发货计划ID
                    receiveDocuments.add(bill);

                    if (ptype == PaymentType.SQK) {
                        Table brandTable = sqkCQKDBrandDetails.get(row1.getUuid(row1.table.getFieldIndex("brandId")));
                        for (Row ybfr : brandTable.rows) {
                            BigDecimal ssje = ybfr.getDecimal(ybfr.table.getFieldIndex("ssje"), -1);
                            if (ssje.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            SalesRecord rec = new SalesRecord();
                            rec.recordId = GuidHelper.generateGuidNow();
                            rec.sourceId = id;
                            rec.amount = ybfr.getDecimal(ybfr.table.getFieldIndex("ssje"), -1);
                            rec.createDate = DateUtils.now();
                            rec.remainAmount = rec.amount;
                            rec.remark = "";
                            rec.dueDate = DateUtils.now();
                            rec.voided = false;
                            rec.checked = false;
                            rec.locked = false;
                            UUID ybfid = ybfr.getUuid(ybfr.table.getFieldIndex("ID"));
                            rec.targetId = ybfid;
                            bill.getItems().add(rec);
                        }
                    } else {
                        UUID ybfid = GuidHelper.emptyGuid();
                        if (ptype == PaymentType.YBFYD && row1.getBoolean("sfzwysk")) {
                            ybfid = GuidHelper.generateGuidNow();
                        }

                        //添加一条明细
                        SalesRecord rec = new SalesRecord();
                        rec.recordId = GuidHelper.generateGuidNow();
                        rec.sourceId = id;
                        rec.amount = hjje.add(yisk);
                        rec.createDate = DateUtils.now();
                        rec.remainAmount = rec.amount;
                        rec.remark = "";
                        rec.dueDate = DateUtils.now();
                        rec.voided = false;
                        rec.checked = false;
                        rec.locked = row1.getBoolean("sfzwysk");
                        rec.targetId = ybfid;
                        rec.customerId = row1.getUuid(row1.table.getFieldIndex("kmid"));
                        rec.approverId = row1.getUuid(row1.table.getFieldIndex("fhjhid"));

                        bill.getItems().add(rec);
                    }
                }
            }
        }


        String base64Signature = "";
        if (UserSession.isPriceVisible() && signatureBitmap != null) {
            base64Signature = ImageUtil2.toBase64(JsonUtil.bitmapToBytes(signatureBitmap));
        }
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("qmtpStr", base64Signature);
        com.google.gson.JsonArray jarray = new com.google.gson.JsonArray();
        for (ReceivableBill bill : receiveDocuments) {
            jarray.add(bill.toJson());
        }
        json.add("cqkdzbs", jarray);
        Settings2 ro = saveTask.fetchPartitionedFile("api_XSDD_saveCWCQKD", DesUtils.encrypt(json.toString(), DesUtils.KEY));
        boolean uploaded = ro.code == 0;

        try {
            DbUtils.beginTransaction2();
            for (ReceivableBill bill : receiveDocuments) {
                bill.needsSync = uploaded;
                for (SalesRecord record : bill.getItems()) {
                    record.checked = uploaded;
                }
                bill.save();
                try {
                    if (UserSession.isPriceVisible() && signatureBitmap != null) {
                        saveSignatureImage(bill.recordId, signatureBitmap, uploaded);
                    }
                } catch (Exception ignored) {
                }
            }
            DbUtils.commitTransaction();
        } catch (Exception ex) {
            DbUtils.rollbackTransaction();
            if (!uploaded) {
                throw ex;
            }
        }
    }


    public static void writeLog(String msg, String exception) {
        writeLog(msg, exception, DateUtils.now(), false);
    }

    public static void logError(String msg, String exception) {
        writeLog(msg, exception);
    }

    public synchronized static void writeLog(final String msg, final String exception, final Date d, final boolean is_upload) {
        io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Integer> emitter) {
                GuidHelper.emptyGuid();
                DateUtils.now();
                UUID newGuid = GuidHelper.generateGuidNow();
                boolean b = is_upload;
                String _msg = "";
                if (msg != null) {
                    _msg = msg;
                }
                String logger = UserSession.lastErrorMessage;
                String _exception = "";
                if (exception != null) {
                    _exception = exception;
                }
                Date date = d;
                if (date == null) {
                    date = DateUtils.now();
                }
                if (!is_upload) {
                    String api_url = "api_User_saveSysLog";
                    com.google.gson.JsonArray jarray = new com.google.gson.JsonArray();
                    com.google.gson.JsonObject sysLog = new com.google.gson.JsonObject();
                    sysLog.addProperty("Id", newGuid.toString());
                    sysLog.addProperty("Date", DateUtils.formatDateTime(date));
                    sysLog.addProperty("Logger", logger);
                    sysLog.addProperty("Message", _msg);
                    sysLog.addProperty("Exception", _exception);
                    sysLog.addProperty("IsUpLoad", Boolean.valueOf(is_upload));

                    jarray.add(sysLog);
                    Settings2 ro = new ArchiveDownloader().fetchPartitionedFile(api_url, DesUtils.encrypt(jarray.toString(), DesUtils.KEY));
                    if (ro.code == 0) {
                        b = true;
                    }
                }
                ContentValues cv = new ContentValues();

                cv.put("id", newGuid.toString());
                cv.put("Exception", _exception);
                cv.put("Message", _msg);
                cv.put("Logger", logger);
                String formatDateTime = DateUtils.formatDateTime(date);
                cv.put("Date", formatDateTime);
                cv.put("isUpload", ConvertUtils.boolToString(b));
                CacheCleaner.insert("syslog", cv);
                Integer i = 1;
                emitter.onNext(i);
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Integer>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer integer) {

            }
        });
    }

    public static void writeLog(String msg, String exception, boolean is_upload) {
        writeLog(msg, exception, DateUtils.now(), is_upload);
    }
    /**
     * Reads the order header from table 0 row 0 and its detail lines from table 1. Details are
     * saved before the header row is inserted into XS_DDZB, and the customer's report count goes
     * up by one after the insert.
     */
    public static void saveOrder(ResultSet dataSet) {
        Row row = dataSet.getTable(0).getRow(0);
        UUID orderId = row.getUuid(row.table.getFieldIndex("id"));
        BigDecimal subtotal = BigDecimal.ZERO;
        for (Row detail : dataSet.getTable(1).rows) {
            // Adds each detail row's ywycbj times sl, rounded to 2 places with rounding mode 4
            // (HALF_UP) before summing, so the total is the sum of rounded line amounts. For
            // example, 1.005 × 3 = 3.015 becomes 3.02.
            subtotal = subtotal.add(detail.getDecimal(detail.table.getFieldIndex("ywycbj"), -1)
                    .multiply(detail.getDecimal(detail.table.getFieldIndex("sl"), -1))
                    .setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        boolean ysxddjkc = row.getBoolean("ysxddjkc");
        int ddlx = row.getInt(row.table.getFieldIndex("ddlx"));
        UUID fhckid = row.getUuid(row.table.getFieldIndex("fhckid"));
        UUID khid = row.getUuid(row.table.getFieldIndex("khid"));
        Warehouse warehouse = Warehouse.loadById(fhckid);
        SalesOrder order = new SalesOrder();
        order.recordId = orderId;
        order.gsId = row.getUuid(row.table.getFieldIndex("gsid"));
        order.orderDate = row.getDate(row.table.getFieldIndex("rq"));
        order.salesmanId = row.getUuid(row.table.getFieldIndex("ywyid"));
        order.customerId = row.getUuid(row.table.getFieldIndex("khid"));
        order.operatorId = row.getUuid(row.table.getFieldIndex("czrid"));
        order.operator = row.getString(row.table.getFieldIndex("czr"));
        order.setTotalAmount(row.getDecimal(row.table.getFieldIndex("zje"), -1));
        order.setSubmitted(row.getBoolean("sfsc"));
        order.orderType = OrderType2.fromCode(row.getInt(row.table.getFieldIndex("ddlx")));
        order.orderState = OrderState.fromCode(row.getInt(row.table.getFieldIndex("zt")));
        order.setRemark(row.getString(row.table.getFieldIndex("bz")));
        order.setDeliveryDate(row.getDate(row.table.getFieldIndex("fhrq")));
        order.setDeliveryWarehouseId(row.getUuid(row.table.getFieldIndex("fhckid")));
        order.isReservedStock = row.getBoolean("ysxddjkc");
        order.mobileId = row.getString(row.table.getFieldIndex("mobileid"));
        order.sourceCode = row.getInt(row.table.getFieldIndex("djly"));
        order.setHasPicking(row.getBoolean("sfyzp"));
        order.setExtra(row.getBoolean("sfycx"));
        order.setRecommended(row.getBoolean("sfytj"));
        order.setLocked(row.getBoolean("sfbj"));
        order.setPrintId(row.getUuid(row.table.getFieldIndex("printid")));
        order.setSourceId(row.getUuid(row.table.getFieldIndex("clid")));
        order.setReservedStock(row.getBoolean("sfyxy"));
        boolean sfdhbd = row.getBoolean("sfdhbd");
        // The flag is only assigned when it differs from the row value, so an equal value leaves
        // the field untouched.
        if (order.settledFlag != sfdhbd) {
            order.settledFlag = sfdhbd;
        }
        order.setSubtotal(subtotal);
        List<Row> rows_b = dataSet.getTable(1).rows;
        // The warehouse, reserved-stock flag and order type are taken from the header row as read,
        // not from the order object.
        saveOrderDetails(orderId, ysxddjkc, OrderType2.fromCode(ddlx), warehouse, fhckid, rows_b);
        ContentValues cv = new ContentValues();
        // Each UUID field is written with toString(), so the order needs every one of these ids
        // set before this point.
        cv.put("ID", order.recordId.toString());
        cv.put("GSID", order.gsId.toString());
        cv.put("RQ", DateUtils.formatDateTime(order.orderDate));
        cv.put("YWYID", order.salesmanId.toString());
        cv.put("KHID", order.customerId.toString());
        cv.put("CZRID", order.operatorId.toString());
        cv.put("CZR", order.operator);
        cv.put("ZJE", order.totalAmount.toPlainString());
        cv.put("SFSC", ConvertUtils.boolToString(order.isSubmitted));
        cv.put("DDLX", order.orderType.code);
        cv.put("ZT", order.orderState.code);
        cv.put("bz", order.remark);
        cv.put("fhrq", DateUtils.formatDateTime(order.deliveryDate));
        cv.put("fhckID", order.deliveryWarehouseId.toString());
        cv.put("ysxddjkc", ConvertUtils.boolToString(order.isReservedStock));
        cv.put("mobileid", order.mobileId);
        cv.put("djly", order.sourceCode);
        cv.put("SFYZP", ConvertUtils.boolToString(order.hasPicking));
        cv.put("SFYCX", ConvertUtils.boolToString(order.isExtra));
        cv.put("SFYTJ", ConvertUtils.boolToString(order.isRecommended));
        cv.put("SFBJ", ConvertUtils.boolToString(order.isLocked));
        cv.put("printid", order.printId.toString());
        cv.put("clid", order.sourceId.toString());
        cv.put("ywycbje", order.subtotal.toPlainString());
        // This column is written from reservedChanged, not from the value passed to
        // setReservedStock.
        cv.put("sfyxy", ConvertUtils.boolToString(order.reservedChanged));
        cv.put("sfdhbd", ConvertUtils.boolToString(order.settledFlag));
        DbUtils.insert("XS_DDZB", cv);
        // Runs after the insert, so the flags set above have already been written.
        order.clearChangeFlags();
        updateReportCount(khid, 1);
    }

    /**
     * Returns matching orders in state PH for the given customer and order type. An orderTypeIndex
     * outside 0 to 4 leaves ddlx at 0.
     */
    public static Table findOrder(UUID salesmanID, UUID customerID, int orderTypeIndex, Date orderDate) {
        OrderType2 orderType;
        int ddlx = 0;
        switch(orderTypeIndex) {
            case 0: // PT
                orderType = OrderType2.PTDD;
                break;
            case 1: // CL
                orderType = OrderType2.CLDD;
                break;
            case 2: // HH
                orderType = OrderType2.HHDD;
                break;
            case 3: // ZDHH
                orderType = OrderType2.ZDHHD;
                break;
            case 4: // ZDTH
                orderType = OrderType2.ZDTHDD;
                break;
            default:
                orderType = null;
        }
        if (orderType != null) ddlx = orderType.code;

        // The salesman id is bound twice. Passing the all-zero UUID makes the second test true, so
        // orders from every salesman match.
        String sql = "select id,ywyxm,rq,zje,bz,ddbh,ywyid,ddlx from xs_ddzb a  where (ywyid = ? or ? = '00000000-0000-0000-0000-000000000000') and khid = ? and ddlx = ? and zt = ? ";
        ArrayList<String> params = new ArrayList<>();
        params.add(salesmanID.toString());
        params.add(salesmanID.toString());
        params.add(customerID.toString());
        params.add(ddlx + "");
        params.add(OrderState.PH.code + "");
        String s = "select id,ywyxm,rq,zje,bz,ddbh,ywyid,ddlx from xs_ddzb a  where (ywyid = ? or ? = '00000000-0000-0000-0000-000000000000') and khid = ? and ddlx = ? and zt = ? ";

        // 1900-01-01 means no date filter
        if ((orderDate.compareTo(DateUtils.parseDate("1900-01-01"))) != 0) {
            // Extends the base query s, which has the same text as sql, with a half-open range
            // covering the whole day, from orderDate up to but not including the next day.
            sql = s + "and rq >= ? and rq < ? ";
            params.add(DateUtils.formatDate(orderDate));
            params.add(DateUtils.formatDate(DateUtils.addDays(orderDate, 1)));
        }

        ResultSet ds = DbUtils.queryHelper(sql, params.toArray(new String[0]));
        return ds.getTable(0);
    }
    /**
     * Returns at most 100 product rows for the customer, matched by keyword. hasInventory only
     * changes the second UNION ALL segment. Parameters are bound by position, so queryParams must
     * follow the "?" order of the full SQL text. Each segment has 12 placeholders, 24 in all. A
     * null customerId fails at toString before any query runs.
     */
    public static Table queryProducts(String keyword, UUID customerId, boolean hasInventory) {
        // Used twice: once for KC.CKID in the first segment's join, and once for the CKID of the
        // NOT IN subquery, which is the very last placeholder.
        UUID companyId = UserSession.companyId;

        // 参数顺序需与SQL中的占位符顺序一致
        ArrayList<String> queryParams = new ArrayList<>();
        
        // 第一段查询参数:
        // lsxs子查询: 2个参数 customerId
        queryParams.add(customerId.toString());
        // The same id fills both lsxs placeholders, for xs_ckzb and then xs_ckzbhis. lsxs is 1 if
        // either table has a row for this customer and product.
        queryParams.add(customerId.toString());
        
        // kc表连接: KC.CKID
        queryParams.add(companyId.toString());
        
        // WHERE条件: '%%' = ? 及7个LIKE，共8个keyword模糊查询参数
        queryParams.add(ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(
                ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(
                ValueHelper.flushToListAndNew(new StringBuilder("%").append(keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword)
                .append("%")
                .toString());
        
        // G.KHID
        queryParams.add(customerId.toString());
        
        // 使用UNION ALL合并两段查询
        String sql;
        // Declared here and created empty in each branch, then used as the seed for the second
        // segment's LIKE parameters after the branches join.
        StringBuilder paramBuilder;
        // Both branches share the same first segment text. In the false branch, the second segment
        // joins xs_khdhkc on ZCP.ID instead of A.ID and also requires A.SPSX = 1.
        if(hasInventory){
            String sqlPart1 = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid," +
                    "'' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj zdsj,A.zgsj zgsj,'' rkckid, '' bz, 0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] zcp left join xs_cpda A on zcp.id = A.zcpid " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = zcp.ID left join xs_kc kc on kc.cpid = a.id AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - KC.YCKSL) > 0 AND KC.CKID = ? " +
                    "left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? " +
                    "OR A.[CPMC] LIKE ? " +
                    "OR A.[ZJM] LIKE ?  " +
                    "OR A.[TM] LIKE ?  " +
                    "OR A.[ZJTM] LIKE ? " +
                    "OR A.[zdwtm] LIKE ?  " +
                    "OR A.[CPBH] LIKE ?  " +
                    "OR A.[GGXH] LIKE ?) " +
                    "AND A.SFZF = 0 AND G.KHID = ?  AND not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND G.SL > 0 ";
            
            // UNION ALL 第二段：排除在该仓库有库存的商品
            String sqlPart2 = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj,A.zgsj,'' rkckid, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] ZCP left join xs_cpda A on zcp.id = a.zcpid LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ?  OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = 0 AND G.KHID = ?  AND not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND G.SL > 0 AND G.CPID NOT IN (SELECT CPID FROM XS_KC WHERE CKID = ? and (ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0)";
            
            // UNION ALL keeps duplicates across the two segments; DISTINCT only applies within
            // each segment. The second segment takes only products with no positive stock at CKID,
            // using the same stock formula as the first segment's join.
            sql = sqlPart1 + sqlPart2;

            // 第二段的lsxs子查询参数及 '%%' = ? 参数
            queryParams.add(customerId.toString());
            // These next lines start the second segment's parameters. Its "?" order is lsxs twice,
            // then '%%' = ?, seven LIKEs, G.KHID, and finally CKID. Unlike the first segment,
            // there is no CKID before the WHERE.
            queryParams.add(customerId.toString());
            // This feeds '%%' = ?. An empty keyword gives "%%", so the OR group is true and no
            // keyword filter applies. With "ab" the value is "%ab%", which never equals '%%', so
            // the LIKEs decide. A null keyword becomes "%null%".
            queryParams.add("%" + keyword + "%");
            // Starts empty so the chain below builds the LIKE values for this segment only.
            paramBuilder = new StringBuilder();
        }else {
            String sqlPart1 = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid," +
                    "'' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj zdsj,A.zgsj zgsj,'' rkckid, '' bz, 0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] zcp left join xs_cpda A on zcp.id = A.zcpid " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = zcp.ID left join xs_kc kc on kc.cpid = a.id AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - KC.YCKSL) > 0 AND KC.CKID = ? " +
                    "left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? " +
                    "OR A.[CPMC] LIKE ? " +
                    "OR A.[ZJM] LIKE ?  " +
                    "OR A.[TM] LIKE ?  " +
                    "OR A.[ZJTM] LIKE ? " +
                    "OR A.[zdwtm] LIKE ?  " +
                    "OR A.[CPBH] LIKE ?  " +
                    "OR A.[GGXH] LIKE ?) " +
                    "AND A.SFZF = 0 AND G.KHID = ?  AND not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND G.SL > 0 ";
            
            // UNION ALL 第二段：排除在该仓库有库存的商品，且只取 SPSX = 1 的商品
            String sqlPart2 = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj,A.zgsj,'' rkckid, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] ZCP LEFT JOIN XS_CPDA A ON ZCP.ID = A.ZCPID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = ZCP.ID left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ?  OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = 0 AND G.KHID = ?  AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') AND G.SL > 0 AND A.SPSX = 1 AND G.CPID NOT IN (SELECT CPID FROM XS_KC WHERE CKID = ? and (ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0)";
            
            // Same UNION ALL layout as the other branch. The placeholder count and order are
            // identical, so the parameter code after the branches serves both.
            sql = sqlPart1 + sqlPart2;

            // 第二段的lsxs子查询参数及 '%%' = ? 参数
            queryParams.add(customerId.toString());
            // Second-segment lsxs placeholders, matching the order in the other branch.
            queryParams.add(customerId.toString());
            // Same '%%' = ? rule as above: an empty keyword turns off the name, code and barcode
            // filters in this segment.
            queryParams.add("%" + keyword + "%");
            // Empty seed for the seven LIKE parameters appended after the branches.
            paramBuilder = new StringBuilder();
        }

        // 第二段WHERE条件: 7个LIKE模糊查询参数
        queryParams.add(ValueHelper.flushAndReset(ValueHelper.flushAndReset(ValueHelper.flushAndReset(
                ValueHelper.flushAndReset(ValueHelper.flushAndReset(ValueHelper.flushAndReset(paramBuilder,
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams)
                .append("%")
                .append(keyword)
                .append("%")
                .toString());
        // G.KHID
        queryParams.add(customerId.toString());
        // NOT IN 子查询: CKID
        queryParams.add(companyId.toString());

        // 启用历史销售置顶时按 lsxs 优先排序
        StringBuilder finalSql;
        // ORDER BY and LIMIT follow the whole UNION ALL, so they sort and cut the combined rows,
        // not each segment. With history on, rows with lsxs = 1 come first, then names in
        // ascending order. The cap is 100 rows either way.
        if (AppConfig.isHistorySaleTopShow()) {
            // 启用历史销售置顶时，在整个UNION查询上添加排序
            finalSql = ValueHelper.newBuilder(sql)
                    .append(" order by lsxs desc, productName COLLATE LOCALIZED asc limit 0, 100");
        } else {
            // 未启用时，直接按商品名称排序
            finalSql = ValueHelper.newBuilder(sql)
                    .append(" order by productName COLLATE LOCALIZED asc limit 0, 100");
        }
        
        // Parameters are never spliced into this text; the keyword reaches the database only
        // through the bound values.
        String querySql = finalSql.toString();
        
        // Each bound value is passed as a string, including the UUIDs, so the columns compared
        // with them must accept the hyphenated text form.
        Table table = DbUtils.queryHelper(
                querySql
                , queryParams.toArray(new String[0])).getTable(0);

        return table;
    }

    public static Table queryProducts(String keyword, UUID warehouseId, boolean historySale, UUID customerId) {
        StringBuilder wherePart = findProductIdsByCode(keyword);

        // No matching products
        if (wherePart.length() <= 0) {
            // An empty id list would produce "IN ()", so the database is never queried in that
            // case.
            return new Table();
        }

        // Build the main SQL query
        StringBuilder builder = new StringBuilder("SELECT DISTINCT 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,0 SaleType,0 Quantity,")
                .append(" ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID,")
                .append(" 0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF,")
                .append(" 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew,")
                .append(" a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid,")
                .append("A.ZJM ZJM,'' bz ,0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,")
                .append("a.zdwtm zdwtm,a.cplbid cplbid,b.flbid flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,")
                .append("'' dhcbid,'' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,")
                .append("A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG , A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,")
                .append("A.YWYCBJ YWYCBJ,A.SPSX SPSX, ")
                .append("   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else ")
                .append("(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,")
                .append(" '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx,")
                .append(" A.dybzq dybzq \n")
                .append(" FROM [XS_CPDA] A ")
                .append("INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) ")
                .append("LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID ")
                .append("LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ")
                .append("LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ")
                .append("LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ")
                .append("INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  ")
                .append("INNER JOIN XS_PP F ON F.ID = E.PPID ")
                .append("LEFT JOIN XS_KC G ON ")
                .append("G.CPID = cpda.ID AND G.CKID = ? ")
                .append("WHERE A.SFZF = 0 ");

        // Unless the flag is set, only products with stock in the warehouse are returned
        if (!historySale) {
            // G comes from a LEFT JOIN, so a product with no stock row yields NULL here, and NULL
            // > 0 is not true. Such products are left out along with those whose computed stock is
            // zero or negative.
            builder.append("AND (G.ZRKC + G.RKSL - G.CKSL + G.TZSL - G.YCKSL) > 0 ");
        }

        // Add product filter conditions
        builder.append("AND a.ID IN (").append(wherePart).append(")");
        // The same id list is inserted a second time, so products whose zcpid is in the list and
        // whose dkwlx is 2203 also match.
        builder.append(" or (a.zcpid in (").append(wherePart).append(") and a.dkwlx = 2203) ");

        // Prepare binding parameters for ? in SQL
        ArrayList<String> params = new ArrayList<>();
        // Parameters bind by position, so this order must follow the order of the ? marks in the
        // SQL text: both khid markers in the lsxs column come before G.CKID in the join.
        // Reordering the appends above means reordering these. A null customerId throws
        // NullPointerException here.
        params.add(customerId.toString());   // khid in xs_ckzb
        params.add(customerId.toString());   // khid in xs_ckzbhis
        // A null warehouseId throws NullPointerException here, even when historySale is true.
        params.add(warehouseId.toString());  // G.CKID

        // Determine whether to sort products by historical sales first
        boolean isHistorySaleTopShow = AppConfig.isHistorySaleTopShow();
        // lsxs is 1 when the customer appears on any sale containing the product in either xs_ckzb
        // or xs_ckzbhis, otherwise 0. Sorting it descending puts previously sold products first.
        String subFix = isHistorySaleTopShow
                ? " order by lsxs desc, productName COLLATE LOCALIZED asc"
                : " order by productName COLLATE LOCALIZED asc";

        // Final SQL = main query + sorting
        builder.append(subFix);

        // Execute query and return result
        return DbUtils.queryHelper(builder.toString(), params.toArray(new String[0])).getTable(0);
    }

    /**
     * Query products, joined with the stock of the given warehouse.
     *
     * @param filter            product filter text (name, SKU or barcode)
     * @param categoryClassId   class id of the product category
     * @param categoryId        product category id
     * @param warehouseId       warehouse id
     * @param includeOutOfStock when false, only products with positive stock are included
     * @return product list
     */
    public static Table findProducts(String filter,
                                     UUID categoryClassId,
                                     UUID categoryId,
                                     UUID warehouseId,
                                     boolean includeOutOfStock) {
        String sql;
        ArrayList<String> args;
        // The two branches select the same columns and differ in three ways. With company info,
        // ProduceDate comes from the stock row's scrq, falling back to '2000-01-01'. Without it,
        // ProduceDate is always '2000-01-01' and only SPSX = 0 products are listed. All UUID
        // arguments must be non-null, because toString() is called on each.
        if (UserSession.hasCompanyInfo) {
            sql = "SELECT distinct 0 RowID,"
                    + "A.ID ProductId, "
                    + "A.CPMC ProductName, "
                    + "A.GGXH ProductModel, "
                    + "A.ZJJLDWID ProductBigUnitId, "
                    + "C.JLDWMC AS ProductBigUnitName, "
                    + "A.LSJLDWID ProductSmallUnitId, "
                    + "D.JLDWMC AS ProductSmallUnitName, "
                    + "A.ZLHSBL ProductConvertRate,"
                    + "ifnull(kc.scrq, '2000-01-01') ProduceDate, "
                    + "0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, "
                    + "0 Amount, A.CPMC ProductNameOld,"
                    + "0 ConsignmentType, "
                    + "F.ID BrandId, "
                    + "F.PPMC BrandName,"
                    + "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,"
                    + "0 TeamNum, "
                    + "'' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, "
                    + "0 JF, 0 DSL, 0 XSL, 0 XTDJ,"
                    + "'' CKCKID, '' BJLX,"
                    + "0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,"
                    + "a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj,"
                    + "A.[ZJM] ZJM, '' bz,0 OldQuantity  ,"
                    + "a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,"
                    + "'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,"
                    + "0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,"
                    + " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,a.ywycbj ywycbj,A.SPSX spsx, a.dkwlx dkwlx, b.cplbmc cplbmc "
                    + " From xs_cpda a " +
                    "INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) " +
                    "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  " +
                    "XS_JLDW h ON H.ID = A.zjldwid " +
                    "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  " +
                    "INNER JOIN XS_PP F ON F.ID = E.PPID " +
                    "LEFT JOIN XS_KC KC ON (case when a.sffkwglkc = '1' then KC.CPID = a.ID else KC.CPID = cpda.ID end ) AND KC.CKID = ? left join xs_cplb b on b.id = a.cplbid "
                    + "WHERE A.SFZF = 0 "
                    + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                    + "and not (a.dkwlx = 2202 and a.sffkwglkc = '1') "
                    + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  "
                    + "and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
            // A product passes this test if its stock balance is positive or its SPSX is 1. The
            // balance is ZRKC + RKSL - CKSL + TKSL - YCKSL; for example 10 + 5 - 3 + 0 - 2 = 10
            // keeps the row. When the LEFT JOIN finds no XS_KC row for the warehouse, the sum is
            // NULL, so the row is kept only by SPSX = 1.
            if (!includeOutOfStock) {
                sql += "AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR A.SPSX = 1) ";
            }
            sql += "ORDER BY cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid, dkwlx, ZJM, ProductModel ";
            // The bind order must follow the placeholders in the SQL text: KC.CKID, A.CPLBID
            // twice, the two LIKE patterns, then b.flbid twice. categoryId filters A.CPLBID and
            // categoryClassId filters b.flbid. Moving a condition in the SQL means reordering
            // these adds.
            args = new ArrayList<>();
            args.add(warehouseId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            // adds "%filter%" for the first LIKE and builds the same pattern for the second
            args.add(
                    ValueHelper.flushToListAndNew(
                            new StringBuilder().append("%").append(filter), "%",
                            args,
                            "%", filter)
                    .append("%").toString());
            args.add(categoryClassId.toString());
            args.add(categoryClassId.toString());
        } else {
            // Each category parameter is bound twice, so that passing the all-zero UUID makes its
            // "OR ? =" test true and switches that category filter off.
            sql = "SELECT distinct 0 RowID,"
                    + "A.ID ProductId, "
                    + "A.CPMC ProductName, "
                    + "A.GGXH ProductModel, "
                    + "A.ZJJLDWID ProductBigUnitId, "
                    + "C.JLDWMC AS ProductBigUnitName, "
                    + "A.LSJLDWID ProductSmallUnitId, "
                    + "D.JLDWMC AS ProductSmallUnitName, "
                    + "A.ZLHSBL ProductConvertRate, "
                    + "'2000-01-01'  ProduceDate, "
                    + "0 SaleType, "
                    + "0 Quantity,"
                    + "'' XSQuantity, "
                    + "0 Price, "
                    + "A.BZQ ShelfLife, "
                    + "0 jgjb, "
                    + "0 Amount, "
                    + "A.CPMC ProductNameOld,"
                    + "0 ConsignmentType, "
                    + "F.ID BrandId, "
                    + "F.PPMC BrandName,"
                    + "A.TM barcode, "
                    + "'' PromotionID, "
                    + "0 PromotionGroup, "
                    + "0 IsModel,"
                    + "0 TeamNum, "
                    + "'' PromotionItemId, "
                    + "0 PromotionType, "
                    + "A.[SLJFXS] SLJFXS, "
                    + "A.[JEJFXS] JEJFXS, "
                    + "0 JF, "
                    + "0 DSL, "
                    + "0 XSL, "
                    + "0 XTDJ,"
                    + "'' CKCKID, "
                    + "'' BJLX,"
                    + "0 XSLX,"
                    + "'' ddzbid,"
                    + "'' ddcbid,"
                    + "0 isNew,"
                    + "a.[zjldwid] zjldwid,"
                    + "ifnull(h.jldwmc,'') zjldw,"
                    + "a.[zjhsbl] zjhsbl,"
                    + "a.[zdsj] zdsj,"
                    + "a.[zgsj] zgsj, "
                    + "A.[ZJM] ZJM, "
                    + "'' bz,"
                    + "0 OldQuantity  ,"
                    + "a.clzdsj clzdsj,"
                    + "a.clzgsj clzgsj,"
                    + "a.cplbid as cplbid,"
                    + "b.flbid as flbid ,"
                    + " '2000-01-01' hrscrq,"
                    + "'2000-01-01' dyyscrq, "
                    + "a.zjtm zjtm,"
                    + "a.zdwtm zdwtm,"
                    + "a.zcpid zcpid,"
                    + "0 xtdjjgjb, "
                    + "0 sccjdj, "
                    + "0 sccjjgjb , "
                    + "'' dhcbid, "
                    + "'' hhbh,"
                    + "0 zsl, "
                    + "C.JLDWMC ddw, "
                    + "ifnull(H.jldwmc, '') zdw, "
                    + "D.jldwmc xdw, "
                    + "0 xsdwlx,"
                    + "A.SFXSNXGJG SFXSNXGJG, "
                    + "A.SFTHNXGJG SFTHNXGJG,"
                    + " A.MRXSDW MRXSDW, "
                    + "A.MRDYDW MRDYDW,"
                    + "a.ywycbj ywycbj,"
                    + "A.SPSX spsx, "
                    + "a.dkwlx dkwlx, "
                    + "b.cplbmc cplbmc  "
                    + "From xs_cpda a INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                    + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                    + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  "
                    + "INNER JOIN XS_PP F ON F.ID = E.PPID "
                    + "LEFT JOIN XS_KC KC ON (case when a.sffkwglkc = '1' then KC.CPID = a.ID else KC.CPID = cpda.ID end ) "
                    + "AND KC.CKID = ? left join xs_cplb b on b.id = a.cplbid "
                    + "WHERE A.SFZF = 0 "
                    + "and not (a.dkwlx = 2202 and a.sffkwglkc = '1') "
                    + "AND A.SPSX = 0 "
                    + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                    + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  "
                    + "and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
            // This branch already requires A.SPSX = 0 in the WHERE clause, so here only the stock
            // balance can keep a row.
            if (!includeOutOfStock) {
                sql += "AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR A.SPSX = 1)";
            }
            sql += "ORDER BY cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid, dkwlx, ZJM, ProductModel ";
            // The bind order matches the other branch: KC.CKID, A.CPLBID twice, the two LIKE
            // patterns, then b.flbid twice.
            args = new ArrayList<>();
            args.add(warehouseId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            // adds "%filter%" for the first LIKE and builds the same pattern for the second
            args.add(
                    ValueHelper.flushToListAndNew(
                            new StringBuilder().append("%").append(filter), "%",
                            args,
                            "%", filter)
                    .append("%").toString());
            args.add(categoryClassId.toString());
            args.add(categoryClassId.toString());
        }
        // Only the first result table is returned.
        return DbUtils.queryHelper(sql, args.toArray(new String[0])).getTable(0);
    }

    /**
     * Get the parameter rows whose parent is the given status.
     *
     * @param status document status
     * @return parameter rows
     */
    public static Table findItemByFid(DocumentStatus status) {
        // Only rows not marked void (SFZF '0') whose FID equals the status code are returned.
        String sql = "SELECT * FROM XT_MJCS WHERE FID = ? AND SFZF = '0' ";
        return DbUtils.queryHelper(sql,
                new String[]{
                        String.valueOf(status.code)
                }).getTable(0);
    }

    /**
     * get sales items list
     *
     * @param ids    id list
     * @param idType id type
     * @param status document status
     * @param type   item type
     * @return sales items list
     */
    public static Table findItemsByIdList(String ids, int idType, DocumentStatus status, int type) {
        // The first half matches rows by parent status and type. The second half matches the
        // listed ids and uses idType, not type. UNION ALL keeps duplicates, so a row that matches
        // both halves appears twice.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM XT_MJCS WHERE FID = ? AND LX = ?  and sfzf = 0 ");
        sql.append("UNION ALL ");
        sql.append("SELECT * FROM XT_MJCS WHERE id in (");
        // There is one "?" per parsed id, so the number of placeholders always equals the number
        // of id arguments.
        ArrayList<String> idValues = splitIdList(ids);
        for (int i = 0; i < idValues.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(") AND LX = ?  and sfzf = 0 ");
        // The arguments are added in placeholder order: FID, first LX, each id, then the second
        // LX.
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(status.code));
        args.add(String.valueOf(type));
        args.addAll(idValues);
        args.add(String.valueOf(idType));
        return DbUtils.queryHelper(sql.toString(),
                args.toArray(new String[0])).getTable(0);
    }

    /**
     * Splits a comma-separated id list into bare values. Blank parts are skipped. A value wrapped
     * in single quotes is unwrapped, and its doubled quotes become single quotes; for example
     * "'a''b', c" gives [a'b, c]. A null ids string throws NullPointerException.
     */
    private static ArrayList<String> splitIdList(String ids) {
        ArrayList<String> values = new ArrayList<>();
        for (String part : ids.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            // The length check keeps a lone "'" from being treated as both the opening and the
            // closing quote.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            values.add(value);
        }
        return values;
    }

    /**
     * get items list by document status and type list
     *
     * @param status document status
     * @param type1  first type
     * @param type2  second type
     * @return sales items list
     */
    public static Table findItemsByFidAndType(DocumentStatus status, int type1, int type2) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM XT_MJCS WHERE FID = ? AND LX = ?  and sfzf = 0 ");
        sql.append("union all ");
        sql.append("SELECT * FROM XT_MJCS WHERE FID = ? AND LX =  ?  and sfzf = 0 ");
        // status.code is bound twice, once for each half of the union. Duplicate rows are kept
        // when type1 equals type2.
        return DbUtils.queryHelper(sql.toString(),
                new String[]{
                        String.valueOf(status.code),
                        String.valueOf(type1),
                        String.valueOf(status.code),
                        String.valueOf(type2)
                }).getTable(0);
    }

    /**
     * Returns the attachment rows of one record and bill type, with a constant isNew of 1 on every
     * row. recordId must not be null, because toString() is called on it.
     */
    public static Table findAttachment(UUID recordId, BillType billType) {
        return DbUtils.queryHelper("SELECT *,1 isNew FROM Attachment where zbid = ? AND AttachmentTypeId = ? and sfzf = '0'",
                new String[]{
                        recordId.toString(),
                        String.valueOf(billType.code)
                }).getTable(0);
    }

    /**
     * Query the products found in the customer's outbound records.
     *
     * @param customerId      customer id
     * @param warehouseTypeId outbound type id, also bound as the XSQuantity column
     * @param productTypeId   product category id
     * @return product list
     */
    public static Table findCustomerProducts(UUID customerId,
                                             int warehouseTypeId,
                                             UUID productTypeId) {
        StringBuilder sql = new StringBuilder();
        // The A and B subqueries merge current and history outbound tables. History rows whose
        // header ID still exists in XS_CKZB are left out, so the same document is not read twice.
        sql.append("SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName, C.ZLHSBL ProductConvertRate, ");
        // The real production date is used only when company info is present; otherwise every row
        // gets '2000-01-01'.
        sql.append(UserSession.hasCompanyInfo ? " A.SCRQ " : " '2000-01-01' ");
        sql.append(" ProduceDate,0 SaleType,0 Quantity,? XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz,0 OldQuantity, c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F " +
                ".jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, \n" +
                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, c.dybzq dybzq\n" +
                "  FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A  INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID "
                + "  inner join xs_cpda C ON A.CPID = C.ID "
                + " INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0  "
                + " INNER JOIN XS_PP D ON D.ID = DY.PPID "
                + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID "
                + "LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID "
                + "LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid "
                + "left join xs_cplb g on g.id = c.cplbid "
                + " WHERE B.KHID = ? AND B.CKLXID = ? "
                + " AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                + "order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ");
        // The first placeholder is the XSQuantity column in the select list, so warehouseTypeId is
        // bound first as that value. It is bound again later for B.CKLXID, after customerId.
        return DbUtils.queryHelper(sql.toString(),
                new String[]{
                        String.valueOf(warehouseTypeId),
                        customerId.toString(),
                        String.valueOf(warehouseTypeId),
                        productTypeId.toString(),
                        productTypeId.toString()
                }).getTable(0);
    }

    /**
     * Builds one product line per distinct product this customer took out under the given out-type
     * and date window, reading current and history tables together.
     */
    public static Table queryProductSales(UUID customerId, int cklx, UUID categoryId, Date startDate, Date endDate) {
        // The UNION ALL includes history rows only when their header is absent from XS_CKZB, so a
        // document in both tables is counted once. The all-zero GUID in the WHERE clause disables
        // the category filter.
        String sql = "SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,  C.ZLHSBL ProductConvertRate, "
                + (UserSession.hasCompanyInfo ? " A.SCRQ " : " '2000-01-01' ")
                + " ProduceDate,0 SaleType,0 Quantity,? XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,  DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,c.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, \n'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, 0 OldQuantity, C.dybzq dybzq, c.dkwlx \n  FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A "
                + " INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID "
                + " inner join xs_cpda C ON A.CPID = C.ID "
                + " INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0  "
                + " INNER JOIN XS_PP D ON D.ID = DY.PPID "
                + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid left join xs_cplb g on g.id = c.cplbid "
                + " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') order by  g.cplbmc COLLATE LOCALIZED asc, zcpid, dkwlx, productName COLLATE LOCALIZED asc ";
        // Parameters bind in placeholder order: cklx fills the XSQuantity column, then customer,
        // out-type, start, end, and the category twice for the "match or all-zero" test. Both date
        // bounds are exclusive.
        return DbUtils.query(sql, new String[]{String.valueOf(cklx), customerId.toString(), String.valueOf(cklx), DateUtils.formatDate(startDate), DateUtils.formatDate(endDate), categoryId.toString(), categoryId.toString()}).getTable(0);
    }

    public static Table queryHistoryByDate(UUID customerId, int cklx, UUID categoryId, Date startDate, Date endDate) {
        return queryProductSales(customerId, cklx, categoryId, startDate, endDate);
    }

    public static Table findSoldProductsByDate(UUID customerId, int cklx, UUID categoryId, Date startDate, Date endDate) {
        return queryProductSales(customerId, cklx, categoryId, startDate, endDate);
    }

    /**
     * Returns the real categories this customer bought from, with per-day and last-month pseudo
     * rows placed above them.
     */
    public static Table queryCategorySales(int cklxId, UUID customerId) {
        // Counts distinct products for the customer and out-type within a date range. Customer and
        // out-type are written into the text; only the two dates are bound.
        String countSalesSql = "SELECT COUNT(DISTINCT A.CPID) FROM (SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS ) A INNER JOIN (SELECT ID, KHID, RQ, CKLXID FROM XS_CKZB UNION ALL SELECT ID, KHID, RQ, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID INNER JOIN XS_PPCPDY DY ON DY.CPID = A.CPID AND DY.SFZF = 0  INNER JOIN XS_CPDA C ON C.ID = A.CPID INNER JOIN XS_CPLB D ON C.CPLBID = D.ID WHERE B.KHID = '" + customerId + "' AND B.CKLXID = '" + cklxId + "' AND B.RQ >= ?  AND B.RQ < ? ";
        // Each category row gets px 100, so the pseudo rows added below, with px 0 and from 1
        // upward, sort ahead of it.
        String categorySql = "SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, count(distinct b.id)count, 100 px,0 tip FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0  INNER JOIN (SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS ) C ON C.CPID = B.ID INNER JOIN (SELECT ID,KHID,RQ,CKLXID FROM XS_CKZB UNION ALL SELECT ID,KHID,RQ,CKLXID FROM XS_CKZBHIS ) D ON D.ID = C.CKZBID WHERE D.KHID = ? AND D.CKLXID = ? GROUP BY A.ID ORDER BY CPLBMC collate localized asc";
        Table table = DbUtils.query(categorySql, new String[]{customerId.toString(), String.valueOf(cklxId)}).getTable(0);
        // SUBSTR(rq,1,10) cuts timestamps to the date part, so every document on the same day
        // falls into one group.
        String dailySql = "SELECT rq , count(distinct b.cpid) as count \nFROM (select SUBSTR(rq,1,10) rq, ID from xs_ckzb where khid = ? and cklxid = ? union all select SUBSTR(rq,1,10) rq, id from xs_ckzbhis where khid = ? and cklxid = ?) A \nINNER JOIN (SELECT distinct CPID, CKZBID FROM XS_CKCB UNION ALL SELECT distinct CPID, CKZBID FROM XS_CKCBHIS ) B ON A.ID = B.CKZBID \nINNER JOIN XS_PPCPDY C ON C.CPID = B.CPID AND C.SFZF = 0 \nINNER JOIN XS_CPDA E ON E.ID = B.CPID \nINNER JOIN XS_CPLB D ON E.CPLBID = D.ID \ngroup by rq order by rq collate localized asc ";
        Table dailyTable = DbUtils.query(dailySql, new String[]{customerId.toString(), String.valueOf(cklxId), customerId.toString(), String.valueOf(cklxId)}).getTable(0);
        // px numbers the day rows from 1 in ascending date order. The last-month row takes 0.
        int px = 1;
        // One pseudo-category row per sales day, each inserted at the top
        for (Row row : dailyTable.rows) {
            Date rq = row.getDate(row.table.getFieldIndex("rq"));
            String dateStr = DateUtils.format2(rq, "MM月dd日");
            Row newRow = table.newRow();
            newRow.setUuid("id", AppConfig.uuidKeySix);
            newRow.values[newRow.table.getFieldIndex("FLBID")] = "";
            String qtbm = DateUtils.formatDate(rq);
            newRow.values[newRow.table.getFieldIndex("QTBM")] = qtbm;
            newRow.values[newRow.table.getFieldIndex("cplbmc")] = dateStr;
            newRow.setInt("px", px++);
            String countVal = row.getString(row.table.getFieldIndex("count"));
            newRow.values[newRow.table.getFieldIndex("count")] = countVal;
            newRow.values[newRow.table.getFieldIndex("tip")] = "0";
            // The day rows come in ascending date order and each is inserted at index 0. The
            // newest day ends up first, and its px is the highest.
            table.insertRow(newRow, 0);
        }
        // The window runs from 30 days ago up to, but not including, tomorrow, so today's sales
        // count. For example, on the 15th the range is from the 15th of the prior month to the
        // 16th.
        int recentSales = DbUtils.queryInt(countSalesSql, new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1))});
        Row lastMonthRow = table.newRow();
        lastMonthRow.setUuid("id", AppConfig.uuidKeyEight);
        lastMonthRow.values[lastMonthRow.table.getFieldIndex("FLBID")] = "";
        lastMonthRow.values[lastMonthRow.table.getFieldIndex("QTBM")] = "";
        lastMonthRow.values[lastMonthRow.table.getFieldIndex("cplbmc")] = "全部（最近一月）";
        lastMonthRow.values[lastMonthRow.table.getFieldIndex("px")] = "0";
        String lastMonthCount = String.valueOf(recentSales);
        lastMonthRow.values[lastMonthRow.table.getFieldIndex("count")] = lastMonthCount;
        lastMonthRow.values[lastMonthRow.table.getFieldIndex("tip")] = "0";
        // Inserted last at index 0, so this row always sits above all day and category rows.
        table.insertRow(lastMonthRow, 0);
        return table;
    }

    /**
     * What this returns depends on categoryId: the empty GUID gives the top-level list, uuidPsi
     * the categories in stock, uuidEpsilon the search/suggestion rows, and any other id that
     * parent's subcategories.
     */
    public static Table queryStockCategories(UUID categoryId, UUID warehouseId, String[] querySuggestions) {
        // Available stock is opening + received - issued + adjusted - pending issue. Only products
        // with a positive result are counted here and in the uuidPsi branch.
        String totalCountSql = "SELECT COUNT(DISTINCT A.ID) FROM XS_CPDA A INNER JOIN XS_KC B ON A.ID = B.CPID AND B.CKID = ? INNER JOIN XS_PPCPDY C ON C.CPID = A.ID AND C.SFZF = 0 WHERE A.SPSX = 0 AND (B.ZRKC + B.RKSL - B.CKSL + B.TZSL - B.YCKSL) > 0 ";
        int totalCount = DbUtils.queryInt(totalCountSql, new String[]{warehouseId.toString()});
        String fullTableSql;
        ResultSet categoryTable;

        // Top level: a search entry with px 1, an in-stock entry with px 0 carrying totalCount,
        // then parent categories with px 5. The ORDER BY on PX puts in-stock first, then search.
        if (categoryId.equals(GuidHelper.emptyGuid())) {
            // lastErrorMessage is written in as the label of the uuidPsi row.
            String baseSql = "SELECT '" + AppConfig.uuidEpsilon
                    + "' ID,'00000000-0000-0000-0000-000000000000' FLBID,'0000' QTBM, '扫码/查询' CPLBMC, 1 px, 0 tip, 0 COUNT UNION ALL SELECT '"
                    + AppConfig.uuidPsi + "' ID,'" + AppConfig.uuidPsi + "' FLBID,'0000' QTBM, '" + lastErrorMessage
                    + "' CPLBMC, 0 PX,0 tip, " + totalCount + " COUNT UNION ALL ";
            // Counts products under each parent through its subcategories (XLB.FLBID = FLB.ID).
            // Only products with SPSX = 0 and an active brand link are included.
            fullTableSql = baseSql + "SELECT FLB.ID, '00000000-0000-0000-0000-000000000000' FLBID, FLB.QTBM QTBM, FLB.CPLBMC CPLBMC, 5 PX, 0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB FLB INNER JOIN XS_CPLB XLB ON FLB.ID = XLB.FLBID INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID AND CPDA.SPSX = 0 INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = CPDA.ID AND PPCPDY.SFZF = 0 GROUP BY FLB.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED ASC ";
            categoryTable = DbUtils.query(fullTableSql);
        } else {
            if (!categoryId.equals(AppConfig.uuidEpsilon)) {
                if (categoryId.equals(AppConfig.uuidPsi)) {
                    // Lists leaf categories with stock in the given warehouse. Its FLBID is the
                    // real parent, unlike the top-level rows.
                    fullTableSql = "SELECT CPLB.ID ID, CPLB.FLBID FLBID, CPLB.QTBM QTBM, CPLB.CPLBMC CPLBMC, 5 PX, 0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB CPLB INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = CPLB.ID AND CPDA.SPSX = 0 INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = CPDA.ID AND PPCPDY.SFZF = 0 INNER JOIN XS_KC KC ON KC.CPID = CPDA.ID AND KC.CKID = ? WHERE (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0 GROUP BY CPLB.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED ASC ";
                    categoryTable = DbUtils.query(fullTableSql, new String[]{warehouseId.toString()});
                } else {
                    fullTableSql = "SELECT CPLB.ID ID, CPLB.FLBID FLBID, CPLB.QTBM QTBM, CPLB.CPLBMC CPLBMC, 5 PX, 0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB CPLB INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = CPLB.ID AND CPDA.SPSX = 0 INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = CPDA.ID AND PPCPDY.SFZF = 0 WHERE CPLB.FLBID = ? GROUP BY CPLB.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED ASC ";
                    categoryTable = DbUtils.query(fullTableSql, new String[]{categoryId.toString()});
                }
                Table resultTable = categoryTable.getTable(0);
                resultTable.getFieldIndex("count");
                // The summary row total is the sum of the listed category counts. A product is
                // counted once per category it is listed under.
                int total = resultTable.sumField("count", -1).intValue();
                fillCategorySummaryRow(resultTable, categoryId, total, "全部");
                return resultTable;
            }
            // The uuidEpsilon id marks a search result. Suggestions get px 3, so they come after
            // the "查询结果" header, which has px 2.
            String baseSql = "SELECT '" + AppConfig.uuidEpsilon + "' ID,'" + categoryId + "' FLBID,'0000' QTBM, '查询结果' CPLBMC , 2 PX, 0 tip, 0 COUNT ";
            if (querySuggestions != null) {
                for (String suggestion : querySuggestions) {
                    // Single quotes are doubled because the suggestion text goes straight into the
                    // SQL literal.
                    String label = suggestion == null ? null : suggestion.replace("'", "''");
                    baseSql = baseSql + "UNION ALL SELECT '" + AppConfig.uuidEpsilon
                            + "' ID,'" + categoryId
                            + "' FLBID,'0000' QTBM, '"
                            + label + "' CPLBMC, 3 PX,0 tip, 0 COUNT  ";
                }
            }
            // This query has no FROM or ORDER BY, so rows come back in UNION order.
            categoryTable = DbUtils.query(baseSql);
        }
        return categoryTable.getTable(0);
    }

    /**
     * sortType chooses the source: 1 reads XS_JPCPDA with its own categories, 0 reads XS_CPDA with
     * brand data. The same value is also bound as the pdlx filter.
     */
    public static Table queryJpProducts(String searchQuery, UUID promotionId, int sortType) {
        String baseSql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 BrandId, 0 BrandName, a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid, A.TM barcode, 0 PdClm , 0 PdZt , 0 PDLX , '' bz  , '' PromotionID, A.JPCPLBID CPLBID,JPCPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ "
                + " FROM XS_JPCPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID"
                + " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid LEFT JOIN XS_JPCPLB JPCPLB ON A.JPCPLBID = JPCPLB.ID"
                + " WHERE A.SFZF = 0 AND A.DKWLX <> 2202 AND (A.JPCPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000"
                + "') AND A.ID in (select CPID from XS_KHPDCB where CZRQ > ? and pdlx = ?)"
                + "AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?)"
                + "GROUP BY A.ID  order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";
        String psiSql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife,"
                + " 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid, A.TM barcode,"
                + " 0 PdClm , 0 PdZt , 0 PDLX , '' bz  , '' PromotionID,A.CPLBID CPLBID,CPLB.FLBID FLBID,"
                + "0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ "
                + "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                + " INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID "
                + "WHERE A.SFZF = 0 and a.spsx = 0 AND A.DKWLX <> 2202 "
                + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND A.ID in (select CPID from XS_KHPDCB where CZRQ > ? and pdlx = ?)"
                + "AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) "
                + "GROUP BY A.ID  order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";
        String sql = null;
        if (sortType == 1) {
            sql = baseSql;
        } else if (sortType == 0) {
            sql = psiSql;
        }
        // promotionId is bound as the category filter. The all-zero GUID means any category.
        String cplbId = promotionId.toString();
        String cutoffDate = DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30));
        String pdlxStr = sortType + "";
        String wildcard = "%";
        String likePattern = wildcard + searchQuery + wildcard;
        // The order must match the placeholders: category twice, cutoff, pdlx, then the pattern
        // once for the '%%' test and seven times for the LIKE columns, 12 in total.
        String[] params = new String[]{cplbId, cplbId, cutoffDate, pdlxStr,
                likePattern, likePattern, likePattern, likePattern, likePattern, likePattern, likePattern, likePattern};
        ResultSet result = DbUtils.query(sql, params);
        return result.getTable(0);
    }
    public static Table queryProductCategories(UUID categoryId, UUID warehouseId, boolean onlyStock, int queryType, String[] searchResults) {
        UUID parsId = categoryId;
        ResultSet resultSet = null;
        ArrayList<String> params = new ArrayList<>();

        StringBuilder sql;

        // The empty categoryId builds the top-level list. It starts with fixed pseudo-rows, and
        // real parent categories follow with PX 5 so they sort after them.
        if (parsId.equals(GuidHelper.emptyGuid())) {
            // jr counts distinct products sold today by the current salesman with CKLXID 303. The
            // date window is today up to the start of tomorrow.
            int jr = DbUtils.queryInt("select count(distinct A.ID ) from xs_cpda a inner join xs_ckcb b on a.id = b.cpid inner join xs_ckzb c on c.id = b.ckzbid " +
                            "WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? ",
                    new String[]{DateUtils.getTodayString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)), UserSession.salesmanGuid.toString()});

            // yr does the same count for yesterday, from the start of yesterday up to the start of
            // today.
            int yr = DbUtils.queryInt("select count(distinct A.ID ) from xs_cpda a inner join xs_ckcb b on a.id = b.cpid inner join xs_ckzb c on c.id = b.ckzbid " +
                            "WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? ",
                    new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -1)), DateUtils.getTodayString(), UserSession.salesmanGuid.toString()});

            sql = new StringBuilder().append("SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'00000000-0000-0000-0000-000000000000' FLBID,'0000' QTBM, '扫码/查询' CPLBMC,0 PX,0 tip, 0 COUNT ");
            // The today and yesterday rows are added only when queryType is 0. The "load" rows
            // carry a count of -1 instead of a real count.
            if (queryType == 0) {
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidXi).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '今日销售' CPLBMC,1 px , 0 tip, ").append(jr).append(" count ");
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidPi).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载今日销售' CPLBMC,2 px, 0 tip, -1 count ");
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidOmicron).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '昨日销售' CPLBMC,3 px , 0 tip, ").append(yr).append(" count ");
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidRho).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载昨日销售' CPLBMC,4 px, 0 tip, -1 count ");
            }
            sql.append("UNION ALL ").append("SELECT FLB.ID ID, FLB.FLBID FLBID, '0000' QTBM, FLB.CPLBMC CPLBMC , 5 PX,0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB FLB INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID AND DY.SFZF = 0 \n");

            // The left join adds no filter and no column to the select.
            if (!warehouseId.equals(GuidHelper.emptyGuid())) {
                sql.append(" left join xs_kc kc on kc.cpid = cpda.id and kc.ckid = '").append(warehouseId.toString()).append("'\n");
            }

            sql.append(" where NOT (cpda.DKWLX = 2202 AND cpda.SFFKWGLKC = '1') \n");

            // onlyStock uses a ? parameter, and it is the only one in this query. That is why
            // params is empty unless this branch runs.
            if (onlyStock) {
                sql.append(" and ( CPDA.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                params.add(warehouseId.toString());
                // With hasCompanyInfo, stock is grouped per CPID and SCRQ. A product then
                // qualifies if any one SCRQ batch has a positive balance.
                if (UserSession.hasCompanyInfo) {
                    sql.append(", SCRQ ");
                }
                // Products with spsx '1' are always included, whatever their stock level.
                sql.append(" HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or cpda.id in (select id from xs_cpda " +
                        "where sfzf = 0 and spsx = '1' ) )");
            }
            sql.append(" GROUP BY FLB.ID ");
            sql.append("ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");

            resultSet = DbUtils.queryHelper(sql.toString(), params.toArray(new String[0]));
        } else if (!parsId.equals(AppConfig.uuidEpsilon)) {
            if (parsId.equals(AppConfig.uuidXi)) {
                // The sales pseudo-categories list the real categories sold in that day's window.
                // FLBID is set to the pseudo id so that the rows link back to it.
                resultSet = DbUtils.queryHelper("SELECT A.ID, '" + parsId + "' FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, count(distinct b.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID  INNER JOIN XS_CKCB C ON C.CPID = B.ID INNER JOIN XS_CKZB D ON D.ID = C.CKZBID WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? group by a.id ORDER BY PX,CPLBMC COLLATE LOCALIZED asc",
                        new String[]{DateUtils.getTodayString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)), UserSession.salesmanGuid.toString()});
            } else if (parsId.equals(AppConfig.uuidOmicron)) {
                resultSet = DbUtils.queryHelper("SELECT A.ID, '" + parsId + "' FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, count(distinct b.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_CKCB C ON C.CPID = B.ID INNER JOIN XS_CKZB D ON D.ID = C.CKZBID WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? group by a.id ORDER BY PX,CPLBMC COLLATE LOCALIZED asc",
                        new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -1)), DateUtils.getTodayString(), UserSession.salesmanGuid.toString()});
            } else {
                sql = new StringBuilder();
                sql.append((!warehouseId.equals(GuidHelper.emptyGuid())) ? "SELECT A.ID, A.FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, COUNT(distinct B.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  \n" : "SELECT A.ID, A.FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, COUNT(distinct B.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  \n");
                if (!warehouseId.equals(GuidHelper.emptyGuid()))
                    sql.append(" left join xs_kc d on d.cpid = b.id and d.ckid = '").append(warehouseId.toString()).append("'\n");

                sql.append(" WHERE NOT (B.DKWLX = 2202 AND B.SFFKWGLKC = '1') \n");
                if (onlyStock) {
                    sql.append(" and ( B.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                    params.add(warehouseId.toString());
                    if (UserSession.hasCompanyInfo) {
                        sql.append(", SCRQ ");
                    }
                    sql.append(" HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or B.id in (select id from xs_cpda " +
                            "where sfzf = '0' and spsx = '1') )");
                }
                // This ? comes after the optional warehouse ?, so parsId must be added last to
                // params.
                sql.append(" and A.FLBID = ? GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");
                params.add(parsId.toString());

                resultSet = DbUtils.queryHelper(sql.toString(), params.toArray(new String[0]));
            }
            Table table = resultSet.getTable(0);
            table.getFieldIndex("count");
            // The value passed as -1 goes to sumField along with the field name. The resulting sum
            // becomes the count shown on the "全部" row.
            Integer sum = table.sumField("count", -1).intValue();

            String cplbmc = "全部";
            fillCategorySummaryRow(table, parsId, sum.intValue(), cplbmc);
            return table;
        } else {

            sql = new StringBuilder("SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'")
                    .append(parsId).append("' FLBID,'0000' QTBM, '查询结果' CPLBMC , 2 PX, 0 tip, 0 COUNT ");
            // Each search term becomes a row under the "查询结果" header. A null searchResults returns
            // only the header.
            if (searchResults != null) {
                for (String s : searchResults) {
                    // quotes are doubled so the text stays inside the SQL literal
                    sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'")
                            .append(parsId).append("' FLBID,'0000' QTBM, '")
                            .append(String.valueOf(s).replace("'", "''")).append("' CPLBMC, 3 PX,0 tip, 0 COUNT  ");
                }
            }
            resultSet = DbUtils.query(sql.toString());
        }
        return resultSet.getTable(0);
    }


    public static Table queryCustomerSalesSummary(Date startDate, Date endDate) {
        UUID uuid = GuidHelper.emptyGuid();
        String sql = "";
        String[] params;
        // uuid is always the empty guid here, so only the first branch runs, and the customer
        // filter always gets "%%", which matches everything.
        if (uuid.compareTo(GuidHelper.emptyGuid()) == 0) {
            sql = "SELECT 0 ROWID, KHMC, DH, KHID, RQ, SUM(JE) JE, SUM(YHJE)YHJE,0 TYPE FROM ( " +
                    "SELECT a.LX, a.WLDWID as KHID, a.CZRQ RQ, CASE a.LX WHEN 1913 THEN case b.sfzwysk when '1' then 0 else -b.JE end ELSE (b.JE - a.YHJE) END AS JE, a.YHJE " +
                    "FROM [CW_CQKDZB] a left join cw_cqkdcb b on a.id = b.zbid " +
                    "union all select [DJLX], KHID, RQ,CASE DJLX WHEN 1913 THEN -JE ELSE JE END AS JE, YHJE  from [CW_SFKZB] )A " +
                    "LEFT JOIN [XS_KHDA] B ON A.[KHID] = B.ID " +
                    "where a.[RQ] >= ? and a.[RQ] < ? AND ('%%' = ? OR B.ZJM LIKE ? OR B.KHMC LIKE  ?) " +
                    "GROUP BY A.KHID ";
            params = new String[]{DateUtils.formatDateTime(startDate), DateUtils.formatDateTime(endDate), "%%", "%%", "%%"};
        } else {
            sql = "SELECT 0 ROWID, KHMC, DH, KHID, RQ, SUM(JE) JE, SUM(YHJE)YHJE,0 TYPE FROM ( " +
                    "SELECT a.LX, a.WLDWID as KHID, a.CZRQ RQ, CASE a.LX WHEN 1913 THEN case b.sfzwysk when '1' then 0 else -b.JE end ELSE (b.JE - a.YHJE) END AS JE, a.YHJE " +
                    "FROM [CW_CQKDZB] a left join cw_cqkdcb b on a.id = b.zbid " +
                    "union all select [DJLX], KHID, RQ,CASE DJLX WHEN 1913 THEN -JE ELSE JE END AS JE, YHJE  from [CW_SFKZB] )A " +
                    "LEFT JOIN [XS_KHDA] B ON A.[KHID] = B.ID " +
                    "where a.[RQ] >= ? and a.[RQ] < ? AND ('%%' = ? OR B.ZJM LIKE ? OR B.KHMC LIKE  ?) " +
                    "AND a.KHID = ? GROUP BY A.KHID ";
            params = new String[]{DateUtils.formatDateTime(startDate), DateUtils.formatDateTime(endDate), "%%", "%%", "%%", uuid.toString()};
        }

        return DbUtils.queryHelper(sql, params).getTable(0);
    }
    public static Table queryOutboundBills(int saleType, String searchValue, Date start, Date end, UUID custId, boolean requireEmail) {
        // The order of these parameters must follow the ? placeholders in the SQL: the two dates,
        // the empty-uuid/custId pair, custId, then the four LIKE patterns.
        ArrayList<String> params = new ArrayList<>();
        params.add(DateUtils.format2(start, "yyyy-MM-dd"));
        params.add(DateUtils.format2(end, "yyyy-MM-dd"));
        // When custId is the empty uuid, ? = ? is true, so the customer filter is skipped. In that
        // case line 183 limits the rows to the current salesman instead.
        params.add(ConvertUtils.emptyUuid.toString());
        params.add(custId.toString());
        params.add(custId.toString());
        // The first pattern is compared against '%%'. A searchValue of "" gives "%%", which
        // disables the text filter.
        params.add("%" + searchValue + "%");
        params.add("%" + searchValue + "%");
        params.add("%" + searchValue + "%");
        params.add("%" + searchValue + "%");

        String sql = " SELECT 0 ROWID,'' CKDH, CKZB.ID ZBID, CKZB.KHID, CKZB.CKCKID, CKZB.RKCKID,CKZB.GSID,CKZB.DDZBID ID, B.KHBH, B.KHMC, B.DH, CKZB.SFSC , B.ZJM," +
                "CKZB.HJJE, CKZB.SJK,CKZB.RQ, CKZB.ML, CKZB.CKLXMC, CKZB.CKLXID, CKZB.ID CKZBID,CKZB.KHYE,CKZB.YSK,CKZB.JF,CKZB.BZ," +
                "CKZB.SKJE,CKZB.SKFY, b.bmqyid, CKZB.PRINTID,ckzb.czr, CKZB.ywyid, CKZB.SFYZP, CKZB.SFYCX, CKZB.SFYTJ, " +
                "CKZB.SFBJ, 0 TYPE, CKZB.HCDID HCDID, CKZB.YWYCBJE YWYCBJE, sfyxy, pztdh, \n" +
                "0 IsExamine\n" +
                "FROM XS_CKZB CKZB INNER JOIN XS_CKCB CKCB ON CKCB.CKZBID = CKZB.ID INNER JOIN XS_KHDA B ON B.ID = CKZB.KHID " +
                "WHERE (CKZB.RQ >= ? AND CKZB.RQ < ?) AND (? = ? OR CKZB.KHID = ?) " +
                "AND ('%%' = ? OR B.ZJM LIKE ? OR B.KHMC LIKE  ? OR CKCB.BZ LIKE ?)";

        // cases are positions of the OrderType constants
        switch (OrderType.fromCode(saleType).ordinal()) {
            case 2:
            case 12:
                sql += " and ckzb.cklxid in (303,314)";
                break;
            case 3:
            case 13:
                sql += " and ckzb.cklxid in (304,315)";
                break;
            case 14:
                sql += " and ckzb.cklxid = 316";
                break;
            // Any other type filters on its own code as a bound parameter. That parameter is
            // appended after the nine already added, which matches its position at the end of the
            // SQL.
            default:
                sql += " and ckzb.cklxid = ?";
                params.add(String.valueOf(saleType));
                break;
        }

        if (custId.equals(GuidHelper.emptyGuid())) {
            sql += " and ckzb.ywyid = '" + UserSession.salesmanGuid.toString() + "' ";
        }
        // When requireEmail is false, only bills with no HCDID are kept. Bills whose ZBID is
        // referenced as another bill's HCDID are also excluded.
        if (!requireEmail)
            sql = sql + " AND HCDID = '00000000-0000-0000-0000-000000000000' AND ZBID NOT IN (SELECT HCDID FROM XS_CKZB WHERE HCDID <> '00000000-0000-0000-0000-000000000000' )";
        sql += " ORDER BY CKZB.RQ DESC";

        return DbUtils.queryHelper(sql, params.toArray(new String[0])).getTable(0);
    }




    /**
     * Inserts a row at position 0 that holds the empty guid as id, parentId as flbid and
     * categoryName. The count field is set only if the table has a "count" column, and it is
     * stored as a string.
     */
    public static void fillCategorySummaryRow(Table categoryTable, UUID parentId, int totalCount, String categoryName) {
        Row newRow = categoryTable.newRow();
        String generatedId = GuidHelper.emptyGuid().toString();
        newRow.values[newRow.table.getFieldIndex("id")] = generatedId;
        String parentIdStr = parentId.toString();
        newRow.values[newRow.table.getFieldIndex("flbid")] = parentIdStr;
        newRow.values[newRow.table.getFieldIndex("cplbmc")] = categoryName;
        if (categoryTable.fieldNames.contains("count")) {
            String formattedCount = String.valueOf(totalCount);
            newRow.values[newRow.table.getFieldIndex("count")] = formattedCount;
        }
        categoryTable.insertRow(newRow, 0);
    }
    public static String queryMasterPrice(OrderType orderType) {
        // The date range is from today through the start of tomorrow, and both ends are inclusive
        // because the upper bound uses <=.
        Table cklxid = DbUtils.queryHelper("select b.sl, c.zlhsbl,c.zjhsbl from xs_ckzb a left join xs_ckcb b on a.id = b.ckzbid left join xs_cpda c on b.cpid = c.id where cklxid = ? and a.rq >= ? and a.rq <= ? ", new String[]{orderType.code + "", DateUtils.getTodayString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1))}).getTable(0);

        int zxs = 0;
        int zlxs = 0;
        int zjxs = 0;

        // 遍历查询结果
        for (Row row : cklxid.rows) {
            // Each row is split into three unit levels by its two ratios. For example, sl=25,
            // zlhsbl=12 and zjhsbl=5 gives zl=2, zj=0 and a remainder of 1, because 25-24=1 is
            // less than 5.
            int sl = row.getInt(row.table.getFieldIndex("sl"));
            int zlhsbl = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));

            // A zero ratio would divide by zero below, so that row adds nothing to any of the
            // three totals.
            if (zlhsbl == 0)
                continue;

            int zl = sl / zlhsbl;

            // With a ratio of 1, every unit would land in the top level, so the top level is
            // forced to zero. The whole quantity then falls through to the middle and bottom
            // levels.
            if (zlhsbl == 1)
                zl = 0;

            int zj;
            if (zjhsbl > 0)
                zj = (sl - zl * zlhsbl) / zjhsbl;
            else
                zj = 0;

            zxs += zl;
            zlxs += zj;
            // Whatever is not counted in the top or middle level is added here. This means
            // zxs*zlhsbl + zlxs*zjhsbl + zjxs adds back up to the summed sl for each row.
            zjxs += sl - zl * zlhsbl - zj * zjhsbl;
        }

        // The result is the three totals separated by single spaces, in the order top, middle,
        // remainder.
        return zxs + " " + zlxs + " " + zjxs;
    }

    public static String sendCompanyInfo(Context context, String compnayName) throws UnknownHostException, ConnectException, ExecutionException {
        String ret;
        Map<String, Object> map = new HashMap<String, Object>(1);
        map.put("zd", compnayName);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(map);

        String param = JsonUtil.toJson(list);
        String url = context.getString(R.string.DataUploadService);

        HttpUploader http = new HttpUploader(url);
        http.textParams.put("c", "gsxx");
        param = DesUtils.encrypt(param, DesUtils.KEY);
        http.textParams.put("data", param);

        String result = new String(http.upload());
        ret = DesUtils.decrypt(result, DesUtils.KEY);

        return ret;
    }

    public static void insertDjnrRecord(UUID customerId, String customerName, String billContent, String billType, int printCount, String signature, UUID printId) {
        UUID uuid = GuidHelper.generateGuidNow();

        DbUtils.executeStatement(
                "INSERT INTO XS_DJNR(ID, RQ, KHID, KHMC, DJNR, DJLX, DYCS, QM, PRINTID, mobileId, yhid, sfsc) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0')",
                new String[]{
                        uuid.toString(),
                        DateUtils.getNowDateTime(),
                        customerId.toString(),
                        customerName,
                        billContent,
                        billType,
                        ValueHelper.concatIntString(printCount, ""),
                        signature,
                        printId.toString(),
                        DeviceUtils.getDeviceId2(),
                        UserSession.userId.toString()
                }
        );

        io.reactivex.Observable.fromCallable(new DjnrUploadCallable(uuid))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
    }

    public static void insertWxxpRecord(UUID customerId, String content, String billType, UUID salesmanId, BigDecimal totalAmount) {
        String value = "";
        Row customerInfo = SalesQueries.loadCustomerInfo(customerId).getRow(0);

        try {
            JSONStringer wxxp = new JSONStringer();
            wxxp.object();
            wxxp.key("first").value(new JSONObject().put("value", AppConfig.getTicketHeader() + " " + billType).put("color", ""));
            wxxp.key("tradeDateTime").value(new JSONObject().put("value", DateUtils.getNowDateTime()).put("color", ""));
            wxxp.key("orderType").value(new JSONObject().put("value", "销售、处理、还货、换货、退货").put("color", ""));
            wxxp.key("customerInfo").value(new JSONObject().put("value", customerInfo == null
                    ? AppConfig.getCustomerName()
                    : customerInfo.getString(customerInfo.table.getFieldIndex("khmc"))).put("color", ""));
            wxxp.key("orderItemName").value(new JSONObject().put("value", "合计金额").put("color", ""));
            wxxp.key("orderItemData").value(new JSONObject().put("value", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).put("color", ""));
            wxxp.key("remark").value(new JSONObject().put("value", "").put("color", ""));
            wxxp.endObject();
            value = wxxp.toString();
        } catch (JSONException e) {
            // the record is stored with an empty template payload
        }

        DbUtils.executeStatement("INSERT INTO XS_WXXP (ID,RQ,COMPANYGUID,KHID,PTXX,XPNR,DJLX,SFSC,YWYID) VALUES " +
                "(?,?,?,?,?,?,?,?,?)",
                new String[]{
                        GuidHelper.generateGuidNow().toString(),
                        DateUtils.getNowDateTime(),
                        UserSession.companyGuid.toString(),
                        customerId.toString(),
                        value,
                        content,
                        billType,
                        ("0"),
                        salesmanId.toString()   }
                );

    }

    public static Table querySalesmanSummary(OrderState orderState, Date start, Date end, String keyword, UUID khid) {
        ArrayList<String> params = new ArrayList<String>();

        String startDateString = "2000-01-01";
        String endDateString = "2000-01-01";
        if (start != null && end != null ) {
            startDateString = DateUtils.format2(start,"yyyy-MM-dd");
            String endDateString2 = DateUtils.format2(DateUtils.addDays(end,1),"yyyy-MM-dd");
            endDateString =endDateString2;
        }

        String sql = ValueHelper.appendTwo(ValueHelper.newBuilder("select ddzb.ywyid,ddzb.ywyxm,2 px,count(distinct ddzb.khid) hj ,")
                        .append(orderState == OrderState.FH
                                ? "sum(case when ddlx in ('1401', '1407') then CKZB.HJJE when ddlx = '1403' then -CKZB.HJJE else 0 end) as hjje "
                                : "sum(case when ddlx in ('1401', '1407') then zje when ddlx = '1403' then -zje else 0 end) as hjje ")
                        .append("from xs_ddzb ddzb inner join xs_khda khda on ddzb.khid = khda.id "),
                orderState == OrderState.FH ? " left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id " : " ",
                "where zt = ? and (? = '%' or (khbh like ? or khmc like ? or zjm like ? or " +
                "xxdz like ? or dh like ? or spkh like ? or lxr like ? or ddzb.ddbh like ?)) and " +
                "(ddzb.khid = ? or ? = ? ) and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000') "
        );

        keyword = ValueHelper.concatThree("%", keyword, "%");
        params.add("" + orderState.code);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);

        params.add(khid.toString());
        params.add(khid.toString());
        params.add(GuidHelper.emptyGuid().toString());
        params.add(UserSession.loginUserId.toString());

        boolean dateEnabled = start.compareTo(DateUtils.parseDate("1900-01-01")) != 0;
        if (dateEnabled) {
            sql = ValueHelper.newBuilder(sql)
                    .append(
                            orderState == OrderState.FH ? " and ('2000-01-01' = ? or (ckzb.rq >= ? and ckzb.rq < ?)) " : " and ('2000-01-01' = ? or (ddzb.rq >= ? and ddzb.rq < ?)) "
                    ).toString();
            params.add(startDateString);
            params.add(startDateString);
            params.add(endDateString);
        }

        sql = ValueHelper.concatStrings(sql, "group by ddzb.ywyid ");

        ResultSet resultSet = DbUtils.queryHelper(sql, (params.toArray(new String[0])));
        return resultSet.getTable(0);
    }

    public static Boolean saveAgreementPhotos(Bill bill, String now) {
        Boolean result = true;
        DbUtils.beginTransaction2();

        for(int i = 1; i < bill.attachments.rows.size(); i++) {
            Row row = bill.attachments.getRow(i);
            ContentValues backupAttachment = new ContentValues();
            backupAttachment.put("ID", row.getUuid(
            row.table.getFieldIndex("ID")).toString()
            );
            backupAttachment.put("parentid", GuidHelper.emptyGuid().toString());
            backupAttachment.put("ZBID", bill.row.getUuid(
            bill.row.table.getFieldIndex("ID")
            ).toString());
            backupAttachment.put("WJLX", GuidHelper.emptyGuid().toString());

            backupAttachment.put("AttachmentTypeId", BillType.XYZP.code);
            ValueHelper.putFieldContent(row.table, "FileName", row, backupAttachment, "FileName");
            ValueHelper.putFieldContent(row.table, "FileAddress", row, backupAttachment, "FileAddress");
            ValueHelper.putFieldContent(row.table, "FileExtension", row, backupAttachment, "FileExtension");
            backupAttachment.put("WebUrl", "");
            ValueHelper.putFieldContent(row.table, "FileSize", row, backupAttachment, "FileSize");
            backupAttachment.put("FileDisplaySize", FileUtils.formatFileSize(
                    row.getLong("FileSize")
            ));
            backupAttachment.put("Description", "协议照片");
            backupAttachment.put("OperatorId", bill.row.getUuid(
                    bill.row.table.getFieldIndex("XYQDYWYID")
            ).toString());
            backupAttachment.put("OperatorDate", now);
            backupAttachment.put("GXSJ", now);
            backupAttachment.put("SFZF", "0");
            backupAttachment.put("SFSC", "0");
            backupAttachment.put("SFXZ", "0");
            backupAttachment.put("KHID", GuidHelper.emptyGuid().toString());

            long id = DbUtils.insert("Attachment", backupAttachment);
            if(id <= 0) {
                DbUtils.commitTransaction();
                throw new RuntimeException("未能正常保存协议照片数据");
            }
        }
        for(Map.Entry<String, Table> entry : bill.assetTables.entrySet()) {
            for(Row assetRow : entry.getValue().rows) {
                saveFixedAssetPhoto(assetRow, entry.getKey(), BillType.XYGDZC.code);
            }
        }

        DbUtils.commitTransaction();
        return result;
    }

    public static Boolean saveFixedAssetPhoto(Row row, String customerId, int agreementFixedAssetType) {
        if (row.getBoolean("SFSC")){
            return false;
        }

        Boolean result = true;
        String now = DateUtils.getNowDateTime();
        ContentValues backupAttachment = new ContentValues();
        backupAttachment.put("ID", row.getUuid(
                row.table.getFieldIndex("ID")).toString()
        );
        backupAttachment.put("parentid", GuidHelper.emptyGuid().toString());
        backupAttachment.put("ZBID", customerId);
        backupAttachment.put("WJLX", GuidHelper.emptyGuid().toString());

        backupAttachment.put("AttachmentTypeId", agreementFixedAssetType);
        ValueHelper.putFieldContent(row.table, "FileName", row, backupAttachment, "FileName");
        ValueHelper.putFieldContent(row.table, "FileAddress", row, backupAttachment, "FileAddress");
        ValueHelper.putFieldContent(row.table, "FileExtension", row, backupAttachment, "FileExtension");
        backupAttachment.put("WebUrl", "");
        ValueHelper.putFieldContent(row.table, "FileSize", row, backupAttachment, "FileSize");
        backupAttachment.put("FileDisplaySize", FileUtils.formatFileSize(
                row.getLong("FileSize")
        ));
        backupAttachment.put("Description", "固定资产");
        ValueHelper.putUuidValues(
                UserSession.salesmanGuid, backupAttachment, "OperatorId", "OperatorDate", now
        );
        backupAttachment.put("GXSJ", now);
        backupAttachment.put("SFZF", "0");
        backupAttachment.put("SFSC", "0");
        backupAttachment.put("SFXZ", "0");
        backupAttachment.put("KHID", GuidHelper.emptyGuid().toString());

        long id = DbUtils.insert("Attachment", backupAttachment);
        if(id <= 0) {
            throw new RuntimeException("未能正常保存固定资产照片数据");
        }
        return result;
    }

    public static void saveOrderDetails(UUID orderId, boolean shouldDeductStock, OrderType2 orderType2, Warehouse warehouse, UUID customerId, List<Row> orderDetails) {
        for (Row row : orderDetails) {
            int amount = row.getInt(row.table.getFieldIndex("sl"));

            ContentValues backupDdcb = new ContentValues();
            backupDdcb.put("ID", row.getString(row.table.getFieldIndex("id")));
            backupDdcb.put("DDZBID", orderId.toString());
            backupDdcb.put("CPID", row.getString(row.table.getFieldIndex("cpid")));
            backupDdcb.put("SL", row.getString(row.table.getFieldIndex("sl")));
            backupDdcb.put("DJ", row.getString(row.table.getFieldIndex("dj")));
            backupDdcb.put("JE", row.getString(row.table.getFieldIndex("je")));
            backupDdcb.put("PPID", row.getString(row.table.getFieldIndex("ppid")));
            backupDdcb.put("CXZBID", row.getString(row.table.getFieldIndex("cxzbid")));
            backupDdcb.put("PromotionGroup", row.getString(row.table.getFieldIndex("PromotionGroup")));
            backupDdcb.put("IsModel", row.getString(row.table.getFieldIndex("IsModel")));
            backupDdcb.put("JGJB", row.getString(row.table.getFieldIndex("jgjb")));
            backupDdcb.put("XSLX", row.getString(row.table.getFieldIndex("XSLX")));
            backupDdcb.put("SCRQ", row.getString(row.table.getFieldIndex("SCRQ")));
            backupDdcb.put("CXZH", row.getString(row.table.getFieldIndex("CXZH")));
            backupDdcb.put("CXCBID", row.getString(row.table.getFieldIndex("cxcbid")));
            backupDdcb.put("XTDJ", row.getString(row.table.getFieldIndex("xtdj")));
            backupDdcb.put("BJLX", row.getString(row.table.getFieldIndex("bjlx")));
            backupDdcb.put("rkckid", row.getString(row.table.getFieldIndex("rkckid")));
            backupDdcb.put("bz", row.getString(row.table.getFieldIndex("bz")));
            backupDdcb.put("hrscrq", row.getString(row.table.getFieldIndex("hrscrq")));
            backupDdcb.put("dhcbid", row.getUuid(row.table.getFieldIndex("dhcbid")).toString());
            backupDdcb.put("DSL", row.getString(row.table.getFieldIndex("DSL")));
            backupDdcb.put("ZSL", row.getString(row.table.getFieldIndex("ZSL")));
            backupDdcb.put("XSL", row.getString(row.table.getFieldIndex("XSL")));
            backupDdcb.put("ddw", row.getString(row.table.getFieldIndex("ddw")));
            backupDdcb.put("zdw", row.getString(row.table.getFieldIndex("zdw")));
            backupDdcb.put("xdw", row.getString(row.table.getFieldIndex("xdw")));
            backupDdcb.put("xsdwlx", row.getString(row.table.getFieldIndex("xsdwlx")));
            backupDdcb.put("ywycbj", row.getString(row.table.getFieldIndex("ywycbj")));
            backupDdcb.put("fhjhid", row.getString(row.table.getFieldIndex("fhjhid")));
            backupDdcb.put("czrq", row.getString(row.table.getFieldIndex("czrq")));

            long rowId = DbUtils.insert("XS_DDCB", backupDdcb);
            if (rowId <= 0){
                throw new RuntimeException("未能正常保存订单明细数据。");
            }

            if(shouldDeductStock && !(orderType2 == OrderType2.ZDTHDD || warehouse.paymentEnabled) ) {
                SalesQueries.deductStock(
                customerId,
                row.getUuid(row.table.getFieldIndex("cpid")),
                amount
                );
            }
        }
    }

    public static boolean saveInspectionPhotos(UUID customerId, Table inspectionPhotos) {
        String now = DateUtils.getNowDateTime();

        DbUtils.beginTransaction2();

        for(int i = 1; i < inspectionPhotos.rows.size(); i++) {
            Row row = inspectionPhotos.getRow(i);
            // rows whose id was already cleared have been saved before
            if (row.getUuid(row.table.getFieldIndex("ID")).equals(GuidHelper.emptyGuid())) {
                continue;
            }

            Row inspectPhotoRow = inspectionPhotos.getRow(i);
            ContentValues backupAttachment = new ContentValues();
            backupAttachment.put("ID", inspectPhotoRow.getUuid(
                    inspectPhotoRow.table.getFieldIndex("ID")).toString()
            );
            backupAttachment.put("parentid", GuidHelper.emptyGuid().toString());
            backupAttachment.put("ZBID", customerId.toString());
            backupAttachment.put("WJLX", GuidHelper.emptyGuid().toString());

            backupAttachment.put("AttachmentTypeId", BillType.XYJC.code);
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileName", inspectPhotoRow, backupAttachment, "FileName");
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileAddress", inspectPhotoRow, backupAttachment, "FileAddress");
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileExtension", inspectPhotoRow, backupAttachment, "FileExtension");
            backupAttachment.put("WebUrl", "");
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileSize", inspectPhotoRow, backupAttachment, "FileSize");
            backupAttachment.put("FileDisplaySize", FileUtils.formatFileSize(
                    inspectPhotoRow.getLong("FileSize")
            ));
            backupAttachment.put("Description", "协议检查");
            backupAttachment.put("OperatorDate", now);
            ValueHelper.putUuidValues(
                    UserSession.salesmanGuid, backupAttachment, "OperatorId", "GXSJ", now
            );
            backupAttachment.put("SFZF", "0");
            backupAttachment.put("SFSC", "0");
            backupAttachment.put("SFXZ", "0");
            backupAttachment.put("KHID", GuidHelper.emptyGuid().toString());

            long id = DbUtils.insert("Attachment", backupAttachment);
            if(id <= 0) {
                DbUtils.commitTransaction();
                throw new RuntimeException("未能正常保存协议检查照片、视频数据");
            }
            inspectionPhotos.getRow(i).setValue("ID", GuidHelper.emptyGuid());
        }

        DbUtils.commitTransaction();
        return true;
    }

    /** 客户明细 */
    public static Table queryVisitedCustomers(Date start, Date end, int pageIndex) {
        String salesmanId = UserSession.salesmanGuid.toString();

        StringBuilder sqlBuilder = ValueHelper.newBuilder(
        "select a.id,a.khmc,a.khbh,a.xxdz,a.bfzq," +
        "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = a.id ),'2000-01-01') zhbfsj, " +
        "a.AliLat,a.AliLng," +
        "0 distance,a.khlbid,a.BMQYID,a.dh,a.KHJFXS,a.SPKH,a.lxr from xs_khda a where a.id in ( " +
                "select distinct khid from xs_ywykqcb where ddsj >= ? and ddsj < ? and kqzbid = ?  ) and a.id in "
        );
        String subquery = buildCustomerIdSubquery();
        sqlBuilder.append(subquery);
        String sql = sqlBuilder.toString() + " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc limit 20 offset " + (pageIndex*20);
        ResultSet resultSet = DbUtils.queryHelper(
                sql,
                new String[] {
                        DateUtils.format2(start, "yyyy-MM-dd"),
                        DateUtils.format2(end, "yyyy-MM-dd"),
                        salesmanId
                }
        );
        if (resultSet.getTableCount() <= 0) {
            return null;
        }

        return resultSet.getTable(0);
    }

    /** 客户订单 */
    public static Table queryOrderHeaders(UUID customerId, Date start, Date end, int orderType, String keyword) {
        String sql = "select 0 ROWID, khid, ddzb.ddbh ddbh, case DDLX when 1401 then '订单' when 1405 then '换货单' when 1403 then '退货单' when 1407 then '处理单' when 1406 then '还货单' END DDLX,DDLX as DDLX1,ddzb.ID,ZJE HJJE,khmc,DDZB.RQ,DDZB.SFSC,ddzb.zt, ddzb.sfyzp, ddzb.sfycx, ddzb.sfytj, sfbj, printid,khda.BMQYID,ddzb.bz bz, ddzb.clid clid, 0 type,'' ch," +
        "sum(case when ZLHSBL = 1 then 0 else sl/zlhsbl end) as dsl, " + // 多 sl/zlhsbl
        "sum(case when zjhsbl <> 0 then (sl - sl/zlhsbl*zlhsbl)/zjhsbl else 0 end) as zsl, " + // 中 (sl - sl/zlhsbl*zlhsbl)/zjhsbl
        "sum(case when ZLHSBL = 1 then sl when zjhsbl = 0 then sl-sl/zlhsbl*zlhsbl else " +
        "(sl-sl/zlhsbl*zlhsbl-(sl-sl/zlhsbl*zlhsbl)/zjhsbl*zjhsbl) end) as xsl, " + // 小 sl-sl/zlhsbl*zlhsbl 或 sl-sl/zlhsbl*zlhsbl-(sl-sl/zlhsbl*zlhsbl)/zjhsbl*zjhsbl
        "0 sfzf,ddzb.ywycbje ywycbje, ddzb.sfyxy, ddzb.sfdhbd " +
        " from xs_ddzb ddzb inner join xs_khda khda on ddzb.khid=khda.id " +
        "inner join xs_ddcb ddcb on ddcb.ddzbid = ddzb.id " +
        "left join xs_cpda cpda on cpda.id = ddcb.cpid " +
        "where (ddzb.rq >= ? and ddzb.rq <= ?) and (? = '00000000-0000-0000-0000-000000000000' OR ddzb.khid = ?) and ddzb.ywyid = ? ";
        
        if(orderType != 0){
            sql = ValueHelper.concatStrings(sql, " and ddzb.ddlx = ? ");
        }
        
        if (!keyword.isEmpty()) {
            sql = sql + " and (khda.khmc like ? or khda.zjm like ?)";
        } 

        sql = ValueHelper.concatStrings(sql, "group by ddzb.id ORDER BY DDZB.RQ DESC ");

        String[] params = null;
        if(orderType != 0){
            params = new String[]{
                    DateUtils.formatDate(start),
                    DateUtils.formatDate(DateUtils.addDays(end, 1)),
                    customerId.toString(),
                    customerId.toString(),
                    UserSession.salesmanGuid.toString(),
                    "" + getCodeForType(orderType)
            };
        } else{
            params = new String[]{
                    DateUtils.formatDate(start),
                    DateUtils.formatDate(DateUtils.addDays(end, 1)),
                    customerId.toString(),
                    customerId.toString(),
                    UserSession.salesmanGuid.toString()
            };
        }

        if (!keyword.isEmpty()) {
            String keywordPattern = "%" + keyword + "%";
            params = Arrays.copyOf(params, params.length + 2);
            params[params.length - 2] = keywordPattern;
            params[params.length - 1] = keywordPattern;
        }

        ResultSet resultSet = DbUtils.queryHelper(sql, params);
        return resultSet.getTable(0);
    }

    /**
     * 获取商品品类列表
     */
    public static Table loadCategories(UUID customerId, UUID warehouseId, int type, boolean hasFilter, boolean isGift, boolean isReturn) {
        String queryStr;
        ArrayList<String> params = new ArrayList<String>();

        // Type 2 lists only categories of products the customer holds in XS_KHDHKC with a positive
        // quantity, plus a return-goods row and a scan/query row.
        if (type == 2) {
            params.add(customerId.toString());
            StringBuilder returnQuery = new StringBuilder();
            returnQuery.append("SELECT FLB.ID ID, FLB.CPLBMC CPLBMC, 0 TIP, COUNT(DISTINCT B.ID) COUNT, 9 PX ");
            returnQuery.append("FROM XS_KHDHKC A ");
            returnQuery.append("LEFT JOIN XS_CPDA B ON A.CPID = B.ID ");
            returnQuery.append("LEFT JOIN XS_CPLB C ON B.CPLBID = C.ID ");
            returnQuery.append("LEFT JOIN XS_CPLB FLB ON C.FLBID = FLB.ID ");
            returnQuery.append("INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 ");
            returnQuery.append(" WHERE A.SL > 0 AND not(B.DKWLX == '2202' and B.sffkwglkc = '1') AND A.KHID = ? ");
            returnQuery.append(" GROUP BY FLB.ID ");
            returnQuery.append(" UNION ALL ");
            if (isReturn) {
                returnQuery.append(" SELECT '").append(AppConfig.uuidPhi).append("' ID, '还货' CPLBMC, 0 TIP, (select count(cpid) ");
                returnQuery.append(" from (SELECT  A.ID cpid");
                returnQuery.append(" from xs_hhddcbhis g ");
                returnQuery.append(" Left JOIN XS_CPDA A on a.id = g.cpid ");
                returnQuery.append(" LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID ");
                returnQuery.append(" LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ");
                returnQuery.append(" LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ");
                returnQuery.append(" LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ");
                returnQuery.append(" left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  ");
                returnQuery.append(" left JOIN XS_PP  F ON F.ID = E.PPID ");
                returnQuery.append(" left join xs_hhddhis j on j.id = g.hhzbid ");
                returnQuery.append(" left join xt_mjcs m on m.id = g.xslx ");
                returnQuery.append(" WHERE g.sysl > 0 ");
                returnQuery.append(" and j.khid = ? ");
                returnQuery.append(" and f.id is not null");
                returnQuery.append(" and not (a.dkwlx = 2201 and a.sffkwglkc = '1') ");
                returnQuery.append(" union all ");
                returnQuery.append(" SELECT A.ID cpid");
                returnQuery.append(" from xs_hhddcbhis g ");
                returnQuery.append(" left join xs_cpda k on g.cpid = k.id ");
                returnQuery.append(" Left JOIN XS_CPDA A on (a.zcpid = k.id and a.dkwlx <> 2202) ");
                returnQuery.append(" LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID ");
                returnQuery.append(" LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ");
                returnQuery.append(" LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ");
                returnQuery.append(" LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ");
                returnQuery.append(" left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 ");
                returnQuery.append(" left JOIN XS_PP  F ON F.ID = E.PPID ");
                returnQuery.append(" left join xs_hhddhis j on j.id = g.hhzbid ");
                returnQuery.append(" left join xt_mjcs m on m.id = g.xslx ");
                returnQuery.append(" WHERE g.sysl > 0 ");
                returnQuery.append(" and j.khid = ?  ");
                returnQuery.append(" and f.id is not null");
                returnQuery.append(" and k.dkwlx = 2202" + " ) a ) COUNT, 0 PX ");
                // The return-goods count has two placeholders, one in each half of the inner
                // union, so this value and the one added after the if/else together cover both.
                params.add(customerId.toString());
            } else {
                returnQuery.append(" SELECT '").append(AppConfig.uuidPhi).append("' ID, '还货' CPLBMC, 0 TIP, (SELECT COUNT(DISTINCT A.CPID) FROM XS_KHDHKC A INNER JOIN XS_PPCPDY B ON A.CPID = B.CPID AND B.SFZF = 0 ");
                returnQuery.append(" WHERE A.KHID = ? AND A.SL > 0) COUNT, 0 PX ");
            }

            // This value binds the placeholder in whichever return-goods row was chosen above; the
            // first customer id, added at the start of this branch, binds the placeholder in the
            // main category query.
            params.add(customerId.toString());
            returnQuery.append("UNION ALL SELECT '").append(AppConfig.uuidEpsilon).append("' ID, '扫码/查询' CPLBMC, 0 TIP, 0 COUNT, 1 PX ");
            queryStr = returnQuery.toString();
        } else {
            String innerQuery = "SELECT FLB.ID ID, FLB.CPLBMC CPLBMC, COUNT(DISTINCT A.ID) COUNT, 0 TIP, 99 PX FROM XS_CPLB FLB INNER JOIN XS_CPLB CPLB ON FLB.ID = CPLB.FLBID INNER JOIN XS_CPDA A ON A.CPLBID = CPLB.ID INNER JOIN XS_PPCPDY B ON B.CPID = A.ID AND B.SFZF = 0 ";
            if (!hasFilter && type != 4) {
                // Stock on hand is computed as opening stock plus received minus shipped plus
                // adjustments minus pending shipments; a product also qualifies without stock when
                // SPSX is '1'.
                innerQuery += "LEFT JOIN XS_KC KC ON KC.CPID = A.ID WHERE (KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR A.SPSX = '1' ";
                params.add(warehouseId.toString());
            }

            innerQuery += "GROUP BY FLB.ID ";
            innerQuery += "UNION ALL SELECT '" + AppConfig.uuidXi + "' ID, '历史销售' CPLBMC, (SELECT COUNT(DISTINCT A.CPID) FROM " +
                    "(SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS) A INNER JOIN " +
                    "(SELECT ID, RQ, KHID, CKLXID FROM XS_CKZB UNION ALL SELECT ID,RQ,KHID, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID " +
                    "INNER JOIN XS_PPCPDY C ON C.CPID = A.CPID AND C.SFZF = 0 " +
                    " WHERE B.KHID = ? AND B.RQ >= ? AND B.RQ < ? AND CKLXID = '303') COUNT, 0 TIP, 0 PX ";

            params.add(customerId.toString());
            // The history window covers the last 30 days through tomorrow, so with an exclusive
            // upper bound today's sales still count; for example, run on the 10th, dates from the
            // 10th of the previous month up to but not including the 11th qualify.
            params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)));
            params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)));
            innerQuery += "union all select '" + AppConfig.uuidEpsilon + "' id, '扫码/查询' cplbmc, 0 count, 0 tip, 2 px ";

            if (type != 0) {
                // columnNames2 and columnTypes are indexed by type, so both arrays must hold an
                // entry at every nonzero type passed in, or this line throws.
                innerQuery += "UNION ALL SELECT '" + AppConfig.uuidChi + "' ID, '" + columnNames2[type] + "' CPLBMC, (SELECT COUNT(DISTINCT A.CPID) FROM " +
                        "(SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS) A INNER JOIN " +
                        "(SELECT ID, RQ, KHID, CKLXID FROM XS_CKZB UNION ALL SELECT ID,RQ,KHID, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID " +
                        "INNER JOIN XS_PPCPDY C ON C.CPID = A.CPID AND C.SFZF = 0 " +
                        " WHERE B.KHID = ? AND B.RQ >= ? AND B.RQ < ? AND CKLXID = '" + columnTypes[type] + "') COUNT, 0 TIP, 1 PX ";
                // These three values bind the customer and date placeholders of the row appended
                // just above, in the same order as the history row.
                params.add(customerId.toString());
                params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)));
                params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)));
            } else {
                innerQuery += "UNION ALL SELECT '" + AppConfig.uuidKeyOne + "' ID, '新品/重点/费用" + "' CPLBMC," +
                        "(SELECT COUNT(1) FROM XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID AND B.SFZF = 0 " +
                        "WHERE (SFXP =1 OR SFZD = 1 OR SPSX = 1) AND DKWLX <> '2202') COUNT, 0 TIP, 3 PX ";

                // The special-price row is only added when the customer has at least one such
                // product; the promotion row below is added even when its count is zero.
                int customerProductCount = countCustomerProducts(customerId);
                if (customerProductCount > 0)
                    innerQuery += "union all select '" + AppConfig.uuidSigma + "' ID, '特价' cplbmc, " + customerProductCount + " count, 0 tip, 5 px ";

                if (!isGift) {
                    int promoCount = getCustomerPromotions(customerId).getRowCount();
                    innerQuery += "union all select '" + AppConfig.uuidAlpha + "' ID, '促销' cplbmc, " + promoCount + " count, 0 tip, 6 px ";
                }

                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                DateUtils.defaultDate();
                GuidHelper.emptyGuid();
                DateUtils.now();
                BigDecimal amount = BigDecimal.ZERO;
                innerQuery += "union all select '" + AppConfig.uuidTau + "' ID, '陈列协议' cplbmc, "
                        + DbUtils.queryScalar("select count(*) a from (\nselect distinct a.xyid, a.year, a.month from xy_fhjh a\nleft join xy_clxy b on a.xyid = b.id \nwhere b.sfzf = '0'\nand b.isExamine = '1'\nand b.xysfwc = '0'\nand a.sfzf = '0'\n and b.hcdid ='00000000-0000-0000-0000-000000000000'\nand ((a.lx = 3 and a.sysl > 0) or (a.lx = 1 and a.syje > 0)) \n and b.khid = ?\n) a\n",
                        new String[]{customerId.toString()})
                        + " count, 0 tip, 7 px ";
            }

            UUID spCzgsId2 = getCustomerBmqyId(customerId);
            // A customer whose BMQY id is the empty GUID gets no supermarket-code row.
            if (!spCzgsId2.equals(GuidHelper.emptyGuid())) {
                innerQuery += "union all SELECT '" + AppConfig.uuidKeyFive + "' ID, '商超编码' CPLBMC, (select count(distinct a.cpid) from xs_cpbmqydy a inner join xs_ppcpdy b on a.cpid = b.cpid AND B.SFZF = 0 where a.qyid = '" + spCzgsId2.toString() + "') count, 0 tip, 7 PX ";
            }

            queryStr = innerQuery;
        }

        // Rows are sorted first by the PX value each union part assigns, then by name, so fixed
        // entries such as scan/query and history appear before the real categories, which use 9 or
        // 99.
        queryStr += "ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ";
        String[] sqlParams = new String[params.size()];
        params.toArray(sqlParams);
        // The order of values in params must match the order of the ? placeholders as they appear
        // in queryStr; every branch above adds its values in the same order in which it appends
        // its SQL.
        ResultSet rs = DbUtils.queryHelper(queryStr, sqlParams);
        return rs.getTable(0);
    }

    /**
     * 获取商品价格列表
     */
    public static Table loadPriceTable(UUID customerId, UUID productId, UUID productUnitId, int orderType, PromotionItem promotionItem, int xsType) {
        Table productTable = getProductDetail(productId);
        Row productRow = productTable.getRow(0);
        // zlhsbl and zxhsbl are read from the first row of the product detail, so the product must
        // exist, or getRow(0) has no row to return.
        int zlhsbl = productRow.getInt(productRow.table.getFieldIndex("zlhsbl"));
        int zxhsbl = productRow.getInt(productRow.table.getFieldIndex("zjhsbl"));
        String zjjldw = productRow.getString(productRow.table.getFieldIndex("zjjldw"));
        String zjldw = productRow.getString(productRow.table.getFieldIndex("zjldw"));
        String lsjldw = productRow.getString(productRow.table.getFieldIndex("lsjldw"));

        Table priceTable = new Table();
        priceTable.addField("priceName", ColumnType.String);

        priceTable.addField("bigPrice", ColumnType.String);

        priceTable.addField("smallPrice", ColumnType.String);

        priceTable.addField("bigUnitName", ColumnType.String);

        priceTable.addField("middleUnitName", ColumnType.String);

        priceTable.addField("smallUnitName", ColumnType.String);

        priceTable.addField("price", ColumnType.String);

        priceTable.addField("jgjb", ColumnType.String);

        priceTable.addField("rq", ColumnType.String);

        priceTable.addField("sl", ColumnType.String).setValue("");

        priceTable.addField("ddwsl", ColumnType.String);

        priceTable.addField("zdwsl", ColumnType.String);

        priceTable.addField("xdwsl", ColumnType.String);

        priceTable.addField("isReadOnly", ColumnType.Boolean).setValue(false);

        BigDecimal price = getCustomerPrice(customerId, productId);
        Row row = priceTable.newRow();
        row.values[row.table.getFieldIndex("priceName")] = "特价";
        row.values[row.table.getFieldIndex("jgjb")] = "4";
        row.values[row.table.getFieldIndex("rq")] = "";
        // A zero special price is turned into null so fillPriceFields receives no price rather
        // than a zero price; the other price rows below apply the same rule.
        if (price.doubleValue() == 0) price = null;
        fillPriceFields(row, price, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(row);

        price = getUnitPrice(customerId, productId, productUnitId);
        row = priceTable.newRow();
        row.values[row.table.getFieldIndex("priceName")] = "价格方案";
        row.values[row.table.getFieldIndex("jgjb")] = "2";
        row.values[row.table.getFieldIndex("rq")] = "";
        fillPriceFields(row, price.doubleValue() == 0 ? null : price, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(row);

        if (promotionItem != null && promotionItem.unitPrice.compareTo(BigDecimal.ZERO) > 0) {
            price = promotionItem.unitPrice;
            // For saleType 0 the promotion price covers the whole promotion quantity and is
            // divided to get a unit price; BigDecimal.divide throws when the exact quotient has no
            // terminating decimal form, for example 10 divided by 3.
            if (promotionItem.saleType == 0) {
                price = price.divide(promotionItem.quantity);
            }
            row = priceTable.newRow();
            row.values[row.table.getFieldIndex("priceName")] = "促销价";
            row.values[row.table.getFieldIndex("jgjb")] = "5";
            row.values[row.table.getFieldIndex("rq")] = "";
            fillPriceFields(row, price.doubleValue() == 0 ? null : price, zlhsbl, zjjldw, zjldw, lsjldw);
            priceTable.addRow(row);
        }

        // 承包价
        if (xsType == 308 || xsType == 310) {
            price = DbUtils.queryDecimal("select YWYCBJ from XS_CPDA where ID=?", new String[]{productId.toString()});
            row = priceTable.newRow();
            row.values[row.table.getFieldIndex("priceName")] = "承包价";
            row.values[row.table.getFieldIndex("jgjb")] = "12";
            row.values[row.table.getFieldIndex("rq")] = "";
            if (price.doubleValue() == 0)
                fillPriceFields(row, null, zlhsbl, zjjldw, zjldw, lsjldw);
            else
                fillPriceFields(row, price, zlhsbl, zjjldw, zjldw, lsjldw);
            priceTable.addRow(row);
        }

        price = getProductPrice(productId);
        row = priceTable.newRow();
        row.values[row.table.getFieldIndex("priceName")] = "标准价";
        row.values[row.table.getFieldIndex("jgjb")] = "1";
        row.values[row.table.getFieldIndex("rq")] = "";
        fillPriceFields(row, price, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(row);

        // The last sale price fills the read-only suggested row, which stays blank unless that
        // price is positive.
        BigDecimal rowPrice = getLastSalePrice(customerId, productId, productUnitId);

        Row suggestedRow = priceTable.newRow();
        suggestedRow.values[suggestedRow.table.getFieldIndex("priceName")] = "建议零售价";
        suggestedRow.values[suggestedRow.table.getFieldIndex("rq")] = "";
        suggestedRow.setBoolean("isReadOnly", true);
        fillPriceFields(suggestedRow, rowPrice.compareTo(BigDecimal.ZERO) > 0 ? rowPrice : null, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(suggestedRow);

        Table relatedTable;
        if (xsType == 308 || xsType == 310)
            relatedTable = queryRecentSalePrices(productId, customerId, xsType);
        else
            relatedTable = findBrandProducts(productId, customerId);

        // The recent-price rows go after the suggested row, labelled with the given prefix; the
        // trailing number is passed through as a parameter.
        fillPriceRows(relatedTable, suggestedRow, priceTable, zlhsbl, zxhsbl, zjjldw, zjldw, lsjldw, "最近", 3);


        // Order type 4 also lists recent return prices, read from sale history with type 304.
        if (orderType == 4) {
            relatedTable = queryRecentSalePrices(productId, customerId, 304);
            fillPriceRows(relatedTable, suggestedRow, priceTable, zlhsbl, zxhsbl, zjjldw, zjldw, lsjldw, "退货", 10);
        }

        return priceTable;
    }

    /**
     * 获取商品列表
     */
    public static Table loadProducts(UUID categoryId, int xsType, UUID warehouseId, boolean hasFilter) {
        ArrayList<String> params = new ArrayList<String>();

        ResultSet rs;
        // For xsType 2 the customer comes from AppConfig instead of a parameter, so it must be set
        // before this is called.
        if (xsType == 2) {
            StringBuilder queryStr = new StringBuilder();
            // The return-goods pseudo category lists products directly rather than subcategories,
            // and the product quantity is returned in the QTBM column.
            if (categoryId.equals(AppConfig.uuidPhi)) { // 还货
                queryStr.append("SELECT A.CPID ID,'").append(AppConfig.uuidPhi);
                queryStr.append("' FLBID,A.SL QTBM,B.CPMC CPLBMC, 1 PX, a.xslx saleType, 0 count,0 tip FROM XS_KHDHKC A inner join xs_cpda B ON A.CPID = B.ID WHERE B.DKWLX = 2202 AND A.KHID = ? and a.sl > 0 ");
                params.add(AppConfig.getCustomerId().toString());
            } else {
                queryStr.append("SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, 1 PX, COUNT(DISTINCT B.ID) COUNT,0 tip ");
                queryStr.append("FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID ");
                queryStr.append("INNER JOIN XS_KHDHKC C ON C.CPID = B.ID ");
                queryStr.append("INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 ");
                queryStr.append("WHERE A.FLBID = ? AND C.KHID = ? and c.sl > 0 ");
                queryStr.append("GROUP BY A.ID ");

                params.add(categoryId.toString());
                params.add(AppConfig.getCustomerId().toString());
            }

            String[] sqlParams = new String[params.size()];
            params.toArray(sqlParams);

            rs = DbUtils.queryHelper(queryStr.toString(), sqlParams);
        } else {
            StringBuilder queryStr = new StringBuilder();
            // With no filter, or for type 4, every subcategory is listed regardless of stock;
            // otherwise only those holding a product in stock in the given warehouse, or with SPSX
            // set, are listed.
            if (!hasFilter || xsType == 4)
                queryStr.append("SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 where a.flbid = ? ");
            else {
                queryStr.append("SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 ");
                queryStr.append("LEFT JOIN XS_KC D ON D.CPID = B.ID WHERE ((D.ckid = ? and (D.ZRKC + D.RKSL - D.CKSL + D.TZSL - D.YCKSL) > 0) OR B.SPSX = 1) and a.flbid = ? ");
                params.add(warehouseId.toString());
            }

            queryStr.append("group by a.id ORDER BY CPLBMC collate localized asc ");
            // categoryId is added last because its placeholder follows the warehouse placeholder
            // in the filtered query.
            params.add(categoryId.toString());
            String[] sqlParams = new String[params.size()];
            params.toArray(sqlParams);

            rs = DbUtils.queryHelper(queryStr.toString(), sqlParams);

        }
        Table table = rs.getTable(0);
        if (table != null) {
            table.getFieldIndex("count");

            // The counts of all rows are summed into a summary row labelled 全部 for the whole
            // category.
            int allCount = table.sumField("count", -1).intValue();
            fillCategorySummaryRow(table, categoryId, allCount, "全部");
        }
        return table;
    }
    
    public static Table loadCategoryCounts(UUID shID, UUID flbID, UUID ckID, int flag, boolean x)
    {
        ResultSet dataSet = null;
        String sql = "";
        ArrayList<String> paraNames = new ArrayList<String>();
        if (flag == 2)
        {
            // The uuidPhi branch lists individual customer stock rows with a positive SL instead
            // of categories. It binds shID, while the other branch binds the configured customer
            // id.
            if (flbID.equals(AppConfig.uuidPhi))
            {
                sql = "SELECT A.CPID ID,'"
                    + AppConfig.uuidPhi
                    + "' FLBID,A.SL QTBM,"
                    + "B.CPMC CPLBMC, 1 PX, a.xslx saleType, 0 count,0 tip FROM XS_KHDHKC A inner join xs_cpda B ON A.CPID = B.ID WHERE B.DKWLX = 2202 AND A.KHID = ? and a.sl > 0 ";
                paraNames.add(shID.toString());
            }
            else
            {
                sql = "SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, 1 PX, COUNT(DISTINCT B.ID) COUNT,0 tip "
                    + "FROM XS_CPLB A "
                    + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                    + "INNER JOIN XS_KHDHKC C ON C.CPID = B.ID "
                    + "INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 "
                    + " WHERE A.FLBID = ? AND C.KHID = ? and c.sl > 0 "
                    + "GROUP BY A.ID ";
                paraNames.add(flbID.toString());
                paraNames.add(AppConfig.getCustomerId().toString());
            }

            dataSet = DbUtils.queryHelper(sql, paraNames.toArray(new String[0]));
        }
        else
        {
            // When x is set or flag is 4, the stock filter is skipped, so every mapped product
            // counts and no warehouse parameter is bound. Otherwise a product counts if it has
            // positive stock net of YCKSL in ckID, or if SPSX = 1.
            if (x || flag == 4)
            {
                sql = "SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip "
                    + "FROM XS_CPLB A "
                    + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                    + "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  "
                    + "where a.flbid = ? ";
            }
            else
            {
                sql = "SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip "
                    + "FROM XS_CPLB A "
                    + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                    + "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  "
                    + "LEFT JOIN XS_KC D ON D.CPID = B.ID WHERE ((D.ckid = ? and (D.ZRKC + D.RKSL - D.CKSL + D.TZSL - D.YCKSL) > 0) OR B.SPSX = 1) "
                    + "and a.flbid = ? ";
                // The warehouse id is added before the category id to match the placeholder order
                // in this SQL.
                paraNames.add(ckID.toString());
            }

            paraNames.add(flbID.toString());
            dataSet = DbUtils.queryHelper(sql + "group by a.id ORDER BY CPLBMC collate localized asc ", paraNames.toArray(new String[0]));
        }

        Table dc = dataSet.getTable(0);
        if (dc != null)
        {
            // The returned index is not used.
            dc.getFieldIndex("count");

            // The -1 argument is passed through to sumField as-is. The total it returns becomes
            // the count on the summary row labelled "全部".
            int count = dc.sumField("count", -1).intValue();

            fillCategorySummaryRow(dc, flbID, count, "全部");
        }

        return dc;
    }
   
  //商品
    public static Table loadStockReport(UUID ppID, UUID flbID, UUID ckid, boolean TZ,
			boolean showZero, int orderBy, String glid, boolean isUseKCLX, boolean isLoadPPJG) {
		StringBuilder sbSql = new StringBuilder();
		ArrayList<String> glidIds = (glid != null && glid.length() > 0) ? splitIdList(glid)
				: new ArrayList<String>();
		// 按批号分组
		if (TZ) {
			sbSql.append(" SELECT A.CKID, A.CPID, A.SCRQ, B.GGXH, B.CPMC, C.JLDWMC LSJLDWMC, D.JLDWMC ZJJLDWMC, B.ZLHSBL, B.CPBH,'' XSDJ,");
			sbSql.append("F.CKMC, SUM(A.ZRKC) ZRKC , ''");
			sbSql.append(" XSZRKC, SUM(A.RKSL) RKSL, ''");
			sbSql.append(" XSRKSL, SUM(A.CKSL) CKSL , ''");
			sbSql.append(" XSCKSL, SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL ) KYKC, ''");
			sbSql.append(" XSKYKC, SUM(A.TZSL) TZSL, ''");
			sbSql.append(" XSTZSL,SUM(A.YCKSL) YCKSL,''");
			sbSql.append(" XSYCKSL,E.CPLBMC, '' XSJE, G.JLDWMC zjldw,B.zjhsbl,B.ZJM ZJM,");
			sbSql.append("DY.PPID, 1 jgjb, B.tm tm, B.zjtm zjtm, B.zdwtm zdwtm,");
			sbSql.append("B.YWYCBJ YWYCBJX, B.YWYCBJ*B.ZJHSBL YWYCBJZ, ");
			sbSql.append("B.YWYCBJ*B.ZLHSBL YWYCBJD, SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) * B.YWYCBJ YWYCBJE ");

			sbSql.append(", sum(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) SYKC, '' XSSYKC ");

			// 仓库类型
			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			} else {
				sbSql.append(",0 cklx ");
			}

			sbSql.append("FROM XS_KC A ");
			sbSql.append("INNER JOIN XS_CPDA B ON B.ID = A.CPID ");
			sbSql.append("INNER JOIN XS_JLDW C ON C.ID = B.LSJLDWID ");
			sbSql.append("INNER JOIN XS_JLDW D ON D.ID = B.ZJJLDWID ");
			sbSql.append("LEFT JOIN XS_JLDW G ON G.ID = B.ZJLDWID ");
			sbSql.append("INNER JOIN XS_CPLB E ON E.ID = B.CPLBID ");
			sbSql.append("INNER JOIN XS_CK F ON F.ID =A.CKID ");
			sbSql.append("left JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0  WHERE ");
			// Placeholders bind in order: category id, category id, the uuidNu constant, ppID (or
			// uuidNu), ppID (or uuidNu), uuidNu, today's date. So a row matches its exact
			// category, or the parent category when flbID equals uuidNu, or every category when
			// ppID is uuidEpsilon or uuidNu.
			sbSql.append("(b.cplbid = ? or (? = ? and e.flbid = ? ) or ( ? = ? )) AND A.RQ = ? and b.spsx = 0 and B.SFZF = 0 AND DY.SFZF = 0 ");
			if (glid != null && glid.length() > 0) {
				sbSql.append(" and (b.zcpid in (");
				// Adds one placeholder per parsed id so the IN list always has as many markers as
				// the values appended to paraList.
				for (int i = 0; i < glidIds.size(); i++) {
					sbSql.append(i == 0 ? "?" : ",?");
				}
				sbSql.append(")) ");
			}
			// An empty warehouse id means every warehouse whose ZCCKID is the current warehouse
			// id, merged into one result. Any other value restricts the query to that single
			// warehouse.
			if (ckid.equals(GuidHelper.emptyGuid())) {
				sbSql.append(" and A.CKID IN (SELECT ID FROM XS_CK WHERE ZCCKID = '");
				sbSql.append(UserSession.warehouseId.toString());
				sbSql.append("' )");
			} else {
				sbSql.append(" and A.CKID =  '");
				sbSql.append(ckid.toString());
				sbSql.append("' ");
			}

			// Grouping by production date gives one row per product per batch. Grouping by cklx as
			// well keeps warehouse types apart when they are selected.
			sbSql.append(" GROUP BY A.CPID, A.SCRQ ");
			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			}

			if (!showZero) {
				// Rows whose available stock nets to exactly zero are dropped. Negative balances
				// are still shown.
				sbSql.append("HAVING SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) <> 0 ");
			}
		}
		// 按商品分组
		else {
			sbSql.append(" SELECT A.CKID, A.CPID, B.GGXH, B.CPMC, C.JLDWMC AS LSJLDWMC, ");
			sbSql.append("D.JLDWMC AS ZJJLDWMC, B.ZLHSBL, B.CPBH,'' XSDJ, ");
			sbSql.append("SUM(A.ZRKC) AS ZRKC, ''");
			sbSql.append(" XSZRKC,  SUM(A.RKSL) AS RKSL, ''");
			sbSql.append(" XSRKSL,  SUM(A.CKSL) AS CKSL, ''");
			sbSql.append(" XSCKSL, SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL ) AS KYKC, ''");
			sbSql.append(" XSKYKC,  SUM(A.TZSL) AS TZSL, ''");
			sbSql.append(" XSTZSL,SUM(A.YCKSL) AS YCKSL, ''");
			sbSql.append(" XSYCKSL, E.CPLBMC, F.CKMC, '' XSJE , ");
			sbSql.append("G.JLDWMC ZJLDW,B.ZJHSBL,B.ZJM ZJM, ");
			sbSql.append("DY.PPID,");
			sbSql.append("1 jgjb,  B.tm tm, B.zjtm zjtm, B.zdwtm zdwtm,");
			sbSql.append("B.YWYCBJ YWYCBJX, B.YWYCBJ*B.ZJHSBL YWYCBJZ, ");
			sbSql.append("B.YWYCBJ*B.ZLHSBL YWYCBJD, SUM((a.ZRKC + a.RKSL - a.CKSL + a.TZSL)*B.YWYCBJ) YWYCBJE  ");

			sbSql.append(", sum(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) SYKC, '' XSSYKC ");

			// 仓库类型
			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			} else {
				sbSql.append(",0 cklx ");
			}

			sbSql.append("FROM  XS_KC A ");
			sbSql.append("INNER JOIN XS_CPDA B ON B.ID = A.CPID ");
			sbSql.append("INNER JOIN XS_JLDW C ON C.ID = B.LSJLDWID ");
			sbSql.append("INNER JOIN XS_JLDW D ON D.ID = B.ZJJLDWID ");
			sbSql.append("LEFT JOIN XS_JLDW  G ON G.ID = B.ZJLDWID ");
			sbSql.append("INNER JOIN XS_CPLB E ON E.ID = B.CPLBID ");
			sbSql.append("INNER JOIN XS_CK   F ON F.ID = A.CKID ");
			sbSql.append("left JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0 ");
			sbSql.append("WHERE ");
			sbSql.append(" (b.cplbid = ? or (? = ? and e.flbid = ? ) or (? = ?)) AND A.RQ = ? and b.spsx = 0  and B.SFZF = 0 AND DY.SFZF = 0 ");
			if (glid != null && glid.length() > 0) {
				sbSql.append(" and (b.zcpid in (");
				for (int i = 0; i < glidIds.size(); i++) {
					sbSql.append(i == 0 ? "?" : ",?");
				}
				sbSql.append(")) ");
			}
			// 库存为所有仓库的合并
			if (ckid.equals(GuidHelper.emptyGuid())) {
				sbSql.append(" and A.CKID IN (SELECT ID FROM XS_CK WHERE ZCCKID = '");
				sbSql.append(UserSession.warehouseId.toString());
				sbSql.append("' )");
			}
			// 某一仓库
			else {
				sbSql.append(" and A.CKID =  '");
				sbSql.append(ckid.toString());
				sbSql.append("' ");
			}

			sbSql.append(" GROUP BY A.CPID ");

			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			}

			if (!showZero) {
				sbSql.append("HAVING sum(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) <> 0 ");
			}
		}

		// The order of this array must match the seven placeholders before the optional glid list.
		// The glid ids are appended after it because their IN clause comes later in the SQL.
		String[] paras = new String[] { flbID.toString(),
				flbID.toString(),
				AppConfig.uuidNu.toString(),
				ppID.equals(AppConfig.uuidEpsilon) ? AppConfig.uuidNu
						.toString() : ppID.toString(),
				ppID.equals(AppConfig.uuidEpsilon) ? AppConfig.uuidNu
						.toString() : ppID.toString(),
				AppConfig.uuidNu.toString(),
				DateUtils.getTodayString() };
		ArrayList<String> paraList = new ArrayList<String>(Arrays.asList(paras));
		paraList.addAll(glidIds);
		ResultSet dataSet = DbUtils.queryHelper(sbSql.toString(), paraList.toArray(new String[0]));
		Table dc = dataSet.getTable(0);
		// Sorting is always by warehouse type first. With isUseKCLX false every row has cklx 0, so
		// only the second key decides the order.
		if (orderBy == 0) {
			dc.sort(new Field2("cklx"), new Field2("cpmc"));
		} else if (orderBy == 1) {
			dc.sort(new Field2("cklx"), new Field2("kykc"));
		} else {
			dc.sort(new Field2("cklx"), new Field2("kykc", Field2.SortOrder.DESC));
		}
		if (isLoadPPJG) {
			for (Row r : dc.rows) {
				// Quantities are read as int, so any fractional stock is truncated before being
				// formatted or priced.
				int kykc = r.getInt(r.table.getFieldIndex("KYKC"));
				int ycksl = r.getInt(r.table.getFieldIndex("ycksl"));
				int zlhsbl = r.getInt(r.table.getFieldIndex("ZLHSBL"));
				int zjhsbl = r.getInt(r.table.getFieldIndex("ZJHSBL"));
				String zjjldwmc = r.getString(r.table.getFieldIndex("ZJJLDWMC"));
				String zjldw = r.getString(r.table.getFieldIndex("ZJLDW"));
				String lsjldwmc = r.getString(r.table.getFieldIndex("LSJLDWMC"));
			
				String xskykc=formatQuantity(kykc, zlhsbl,
							zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSKYKC")] = xskykc;
				String xszrkc=formatQuantity(r.getInt(r.table.getFieldIndex("ZRKC")), zlhsbl,
								zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSZRKC")] = xszrkc;

				String xscksl=formatQuantity(r.getInt(r.table.getFieldIndex("CKSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSCKSL")] = xscksl;
				
				String xsrksl=formatQuantity(r.getInt(r.table.getFieldIndex("RKSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSRKSL")] = xsrksl;
				
				String xsycksl=formatQuantity(r.getInt(r.table.getFieldIndex("YCKSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("xsycksl")] = xsycksl;
				
				String xstzsl=formatQuantity(r.getInt(r.table.getFieldIndex("TZSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				
				r.values[r.table.getFieldIndex("xstzsl")] = xstzsl;
				String xssykc=formatQuantity(r.getInt(r.table.getFieldIndex("sykc")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("xssykc")] = xssykc;
				

				// A price lookup is made for every row, so the cost grows with the row count. It
				// expects a "price" entry and throws if that entry is null.
				HashMap<String, Object> ppjg = getPriceInfo(
						UserSession.currentCustomerId,
						r.getUuid(r.table.getFieldIndex("cpid")),
						r.getUuid(r.table.getFieldIndex("ppid")));
				BigDecimal xsdj1 = (BigDecimal) ppjg.get("price");
				String ppxsdj = xsdj1.toPlainString();
				r.values[r.table.getFieldIndex("xsdj")] = ppxsdj;

				Object jgjb = ppjg.get("jgjb");
				int jgjbid = r.table.getFieldIndex("jgjb");
				r.setValue(jgjbid, jgjb);

				// The sales amount is the price times available stock plus YCKSL. For example, a
				// price of 2.50 with 10 + 4 units gives 35.00.
				BigDecimal ykje = xsdj1
						.multiply(BigDecimal.valueOf(kykc + ycksl));
				r.setDecimal("XSJE", ykje);

			}
		}

		return dc;
	}
    
    /**
     * 加载商品类别
     */
    public static Table loadCategoryOptions( UUID flbid,  UUID ckid,
			boolean v,
			boolean x)
    {
        String sql = "";
        // Each header row is joined with UNION ALL. PX 1 and 2 keep these headers ahead of the
        // real categories, which have PX 6, under the final ORDER BY.
        if (flbid.compareTo(AppConfig.uuidEpsilon) != 0)
        {
            sql += "SELECT '" + AppConfig.uuidNu + "' ID, '" + AppConfig.uuidNu
                    + "' FLBID, '全部' CPLBMC, 1 PX UNION ALL ";
        }

        if (flbid.compareTo(GuidHelper.emptyGuid()) == 0)
        {
            sql += "SELECT '" + AppConfig.uuidEpsilon + "' ID,'"
                    + AppConfig.uuidEpsilon + "' FLBID, '扫码/查询' CPLBMC, 2 PX UNION ALL ";
        }

        if (flbid.compareTo(AppConfig.uuidEpsilon) == 0)
        {
            sql += "SELECT '" + AppConfig.uuidEpsilon + "' ID,'"
                    + AppConfig.uuidEpsilon + "' FLBID, '查询结果' CPLBMC, 2 PX UNION ALL ";
        }

        ResultSet dataSet = null;
        String[] paras = null;
        // For an empty flbid, this returns the top-level categories that own products holding
        // stock. The placeholder pair ckid = emptyGuid widens the match to every warehouse under
        // the current warehouse.
        if (flbid.compareTo(ConvertUtils.emptyUuid) == 0)
        {
            sql += "select DISTINCT ID,FLBID, CPLBMC, 6 PX from xs_cplb where id in (";

            sql += "select distinct a.flbid as flbid from xs_cplb a ";
            sql += "INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  ";
            sql += "INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0  ";
            sql += "INNER JOIN XS_PP E ON E.ID = D.PPID ";
            sql += "INNER JOIN XS_KC F ON F.CPID = B.ID ";
            sql += "WHERE (F.CKID = ? OR (? = ? and f.ckid in (select id from xs_ck where zcckid = ? ))) AND B.SPSX = 0 ";

            // Stock filtering only applies when x is false. With v set, grouping adds the
            // production date, so a product is included if any single batch nets to non-zero.
            if (!x)
            {
                if (v)
                {
                    sql += " GROUP BY F.CPID,F.CKID, F.SCRQ HAVING SUM(F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
                else
                {
                    sql += " GROUP BY F.CPID,F.CKID HAVING SUM(F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
            }

            sql += ") AND SFZF = 0 ";
            paras = new String[]
            { ckid.toString(), ckid.toString(), GuidHelper.emptyGuid().toString(),
                    UserSession.warehouseId.toString() };
        }
        else
        {
            sql += "SELECT DISTINCT A.ID,A.flbid as flbid , A.CPLBMC, 6 PX ";
            sql += "FROM XS_CPLB A ";
            sql += "INNER JOIN XS_CPDA B ON B.CPLBID = A.ID ";
            sql += " INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 ";
            sql += " INNER JOIN XS_PP E ON E.ID = D.PPID ";
            sql += "INNER JOIN XS_KC F ON F.CPID = B.ID ";
            sql += "WHERE (F.CKID = ? OR (? = ? and f.ckid in (select id from xs_ck where zcckid = ? ))) AND B.SPSX = 0 AND A.FLBID = ? AND A.SFZF = 0 ";

            if (!x)
            {
                if (v)
                {
                    sql += " GROUP BY F.CPID, F.SCRQ,F.CKID  HAVING SUM(F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
                else
                {
                    // HAVING is applied per product and warehouse group, not to a SUM.
                    sql += " GROUP BY F.CPID, F.CKID HAVING (F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
            }

            paras = new String[]
            { ckid.toString(), ckid.toString(), GuidHelper.emptyGuid().toString(),
                    UserSession.warehouseId.toString(), flbid.toString() };
        }

        dataSet = DbUtils.queryHelper(sql + " ORDER BY PX , CPLBMC COLLATE LOCALIZED asc ",
                paras);

        return dataSet.getTable(0);
    }
    
    /**
     * 填充商品价格字段
     */
    public static void fillPriceFields(Row row, BigDecimal xsdj, int zlhsbl,
            String jldw1, String jldw2, String jldw3)
    {
        // A null price fills display placeholders and blank unit names so the row can still be
        // shown.
        if (xsdj == null)
        {
            row.values[row.table.getFieldIndex("bigPrice")] = "--";
            row.values[row.table.getFieldIndex("smallPrice")] = "--";
            row.values[row.table.getFieldIndex("price")] = "0.00";
            row.values[row.table.getFieldIndex("bigUnitName")] = "";
            row.values[row.table.getFieldIndex("middleUnitName")] = "";
            row.values[row.table.getFieldIndex("smallUnitName")] = "";
        }
        else
        {
            // The big-unit price is the unit price times ZLHSBL, rounded to 3 places. For example,
            // 1.2345 × 12 gives 14.814.
            row.setDouble("bigPrice",NumberUtils.scaleDouble(xsdj.doubleValue() * zlhsbl, 3).doubleValue());
            row.setDouble("smallPrice",xsdj.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
            row.setDouble("price",xsdj.doubleValue());
            row.values[row.table.getFieldIndex("bigUnitName")] = jldw1;
            row.values[row.table.getFieldIndex("middleUnitName")] = jldw2;
            row.values[row.table.getFieldIndex("smallUnitName")] = jldw3;
        }
    }
    

    // 减少定货未还可用数量
	public static Row deductRemainingStock(UUID dhwhgzbmxid,
			BigDecimal sl, BigDecimal je) throws Exception {
		ResultSet result = DbUtils
				.queryHelper(
						"select * from xs_hhddcbhis where id = ?",
						new String[] { dhwhgzbmxid.toString() });
		Table dt = result.getTable(0);
		// This assumes the record exists. Reading row 0 of an empty result fails before any update
		// happens.
		Row r = dt.getRow(0);
		int sysl = r.getInt(r.table.getFieldIndex("sysl"));
		BigDecimal syje = r.getDecimal(r.table.getFieldIndex("syje"), -1);
		// Both amounts are compared as whole numbers: the requested quantity is truncated by
		// intValue, so 2.9 is treated as 2.
		if (sysl < sl.intValue()) {
			throw new Exception("订还货剩余量不足！");
		} else {
			sysl -= sl.intValue();
			// Once the quantity reaches zero, the remaining amount is forced to zero instead of
			// subtracted, so rounding leftovers are cleared.
			if (sysl == 0) {
				syje = BigDecimal.ZERO;
			} else {
				syje = syje.subtract(je);
			}

			r.setInt("sysl", sysl);
			r.setDecimal("syje", syje);

			// The database is updated after the in-memory row, with the amount passed as a double
			// string. A failed update leaves the returned row already changed.
			DbUtils.executeStatement(
					"update xs_hhddcbhis set sysl = ? , syje = ? where id = ? ",
					new String[] { sysl + "",
							syje.doubleValue() + "", dhwhgzbmxid.toString() });
		}
		return r;
	}

    
	// 保存数据更新时间，存在则更新，否则插入
	public static boolean saveSyncRecord(DateText record) {
		boolean success = true;
		Table dt = DbUtils.queryHelper("select * from sys_sjgx where id = ?",
				new String[] { record.note }).getTable(0);
		ContentValues values = new ContentValues();
		long affected;
		// The existence check and the write are separate statements, so two concurrent callers for
		// a new id can both take the insert path.
		if (dt.getRowCount() <= 0) {
			values.put("id", record.note);
			values.put("gxsj", record.dateText);
			affected = DbUtils.insert("sys_sjgx", values);
		} else {
			values.put("gxsj", record.dateText);
			affected = DbUtils.update("sys_sjgx", values, "id = ?",
					new String[] { record.note });
		}
		// Returns false when no row is inserted or updated. Otherwise it returns true.
		return affected <= 0L ? false : success;
	}
    /**
     * Lowers the plan's remaining amount or quantity after a return and clamps it at zero instead
     * of going negative. An empty-guid id is a no-op, and no record is loaded or saved in that
     * case.
     */
    public static void returnStock(UUID id, int quantity, BigDecimal returnAmount) {
        if(id.equals(GuidHelper.emptyGuid()))return;
        ReturnPlan plan = ReturnPlan.findById(id);
        BigDecimal remainingAmount;
        // Type 1 plans track money only. Every other type tracks quantity and derives the money
        // from it.
        if(plan.type == 1){
            // A zero return amount leaves remainingAmount untouched, but the plan is still saved
            // and the statistics are still refreshed.
            if(returnAmount.compareTo(BigDecimal.ZERO) != 0){
                // The amount is reduced only when the return is strictly smaller than what
                // remains. Returning 100 against 80 remaining, or exactly 80 against 80, leaves
                // zero.
                if(plan.remainingAmount.compareTo(BigDecimal.ZERO) > 0 && plan.remainingAmount.compareTo(returnAmount) > 0){
                    remainingAmount = plan.remainingAmount.subtract(returnAmount);
                }else{
                    remainingAmount = BigDecimal.ZERO;
                }
                plan.setRemainingAmount(remainingAmount);
            }
        }else{
            // A zero quantity skips all changes for quantity plans, but the save and refresh still
            // run.
            if(quantity != 0){
                // A quantity equal to or above the remainder, or a remainder already at zero,
                // takes the else branch. That branch zeroes both quantity and amount.
                if(plan.remainingQuantity.compareTo(BigDecimal.ZERO) > 0 && plan.remainingQuantity.compareTo(new BigDecimal(quantity)) > 0){
                    plan.setRemainingQuantity(plan.remainingQuantity.subtract(new BigDecimal(quantity)));
                    BigDecimal unit = BigDecimal.ZERO;
                    if(plan.quantity.compareTo(BigDecimal.ZERO) > 0){
                        // The unit price is amount divided by quantity at scale 8. Rounding mode 4
                        // is HALF_UP. For example, 100.00 over 3 gives 33.33333333.
                        unit = plan.amount.divide(plan.quantity ,8,BigDecimal.ROUND_HALF_UP);
                    }
                    // The line value is rounded to cents. With a unit price of 33.33333333 and a
                    // return of 2, the value is 66.67.
                    BigDecimal amount = unit.multiply(new BigDecimal(quantity)).setScale(2,BigDecimal.ROUND_HALF_UP);
                    // Once the quantity reaches zero, the amount is zeroed too. This stops
                    // rounding leftovers, such as 0.01, from staying on a fully returned plan.
                    if(plan.remainingQuantity.compareTo(BigDecimal.ZERO) == 0 || plan.remainingAmount.compareTo(amount)<=0){
                        remainingAmount = BigDecimal.ZERO;
                    }else{
                        remainingAmount = plan.remainingAmount.subtract(amount);
                    }
                }else{
                    plan.setRemainingQuantity(BigDecimal.ZERO);
                    remainingAmount = BigDecimal.ZERO;
                }
                plan.setRemainingAmount(remainingAmount);
            }
        }
        // The plan must be saved before the agreement statistics are refreshed, because the
        // refresh reads the updated remainders of agreement xyId.
        plan.saveRemainingChanges();
        Agreement.refreshStatistics(plan.xyId);
    }


    /**
     * forced 是否是强制退货
     * 非强制退货---需要剩余金额或数量足够才能退货
     * */
    public static void returnStockForced(UUID id, int quantity, BigDecimal returnAmount, boolean forced) {
        try {
            if (id.equals(GuidHelper.emptyGuid())) {
                return;
            }
            ReturnPlan plan = ReturnPlan.findById(id);
            BigDecimal remainingAmount;
            if (plan.type == 1) {
                if (returnAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Without forced, an empty or too-small remainder aborts before anything is
                    // changed or saved. With forced, the subtraction runs anyway and may go
                    // negative.
                    if (!forced && plan.remainingAmount.compareTo(BigDecimal.ZERO) <=0) {
                        throw new Exception("无剩余金额，无法完成返还。");
                    } else if (!forced && plan.remainingAmount.compareTo(returnAmount) < 0) {
                        throw new Exception("无剩余金额，无法完成返还。");
                    }
                    // There is no clamping here, unlike in returnStock. The remainder becomes
                    // exactly the old value minus returnAmount, so a forced return can leave it
                    // below zero.
                    remainingAmount = plan.remainingAmount.subtract(returnAmount);
                    plan.setRemainingAmount(remainingAmount);
                }
            } else {
                if (quantity != 0) {
                    if (!forced && plan.remainingQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new Exception("无剩余产品数量，无法完成返还。");
                    } else if (!forced && plan.remainingQuantity.compareTo(new BigDecimal(quantity)) < 0) {
                        throw new Exception("无剩余产品数量，无法完成返还。");
                    }
                    // The quantity is subtracted without clamping. A forced return of 5 against 3
                    // remaining leaves -2, and the amount check below then zeroes the money.
                    plan.setRemainingQuantity(plan.remainingQuantity.subtract(new BigDecimal(quantity)));
                    BigDecimal unit = BigDecimal.ZERO;
                    if (plan.quantity.compareTo(BigDecimal.ZERO) > 0) {
                        unit = plan.amount.divide(plan.quantity, 8, BigDecimal.ROUND_HALF_UP);
                    }
                    BigDecimal amount = unit.multiply(new BigDecimal(quantity)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // If the derived amount is at least the remaining money, the money is set to
                    // zero instead of negative. The quantity itself can still be negative.
                    if (plan.remainingQuantity.compareTo(BigDecimal.ZERO) == 0 || plan.remainingAmount.compareTo(amount) <= 0) {
                        remainingAmount = BigDecimal.ZERO;
                    } else {
                        remainingAmount = plan.remainingAmount.subtract(amount);
                    }

                    plan.setRemainingAmount(remainingAmount);
                }
            }
            plan.saveRemainingChanges();
            Agreement.refreshStatistics(plan.xyId);
        }catch (Throwable t){
            // Any failure, including the checked Exceptions above, is passed to rethrow so the
            // method needs no throws clause. Nothing is saved when an exception is thrown before
            // line 103.
            throw rethrow(t);
        }
    }



    public static Table getPaymentMethods() {
        return DbUtils.query("select *,SKFSMC BJMC, 0 swipeFee from (SELECT a.ID, a.SKSKFSID,a.SKFL, 0 SKFDE,a.EWMLJ, " +
                    "case when b.mc is null or b.mc = '' then a.SKSKFSMC else b.mc end as SKFSMC " +
                    "FROM XS_SKFLB a left join xt_mjcs b on a.skskfsid = b.id " +
                    "WHERE a.SFZF = '0' and skskfsid <> '2401') ").getTable(0);
    }

    public static Table loadPaymentTypes() {
        return getPaymentMethods();
    }

    public static Table getAgreementAssets(UUID agreementId) {
        return DbUtils.queryHelper("SELECT '' as KHGDZCID , A.XYID , A.SL XZSL , A.JE XZJE , B.ID GDZCID , B.SL , B.DJ , B.ZCMC , B.ZCBM , B.CD , B.ZZS , B.GGXH , B.YHBZ , C.JLDWMC FROM XY_KHGDZC A LEFT JOIN ZC_GDZC B ON A.GDZCID = B.ID LEFT JOIN XS_JLDW C ON B.JLDWID = C.ID WHERE A.XYID = ? AND A.SFZF = '0' AND B.SFZF = '0'",new String[]{agreementId.toString()}).getTable(0);
    }

    public static void noOp() {
    }

    public static Table getCustomerAgreementAssets(UUID customerId) {
        return DbUtils.queryHelper("SELECT A.XYID  , A.SL XZSL , A.JE XZJE , B.ID GDZCID , B.SL , B.DJ , B.ZCMC , B.ZCBM , B.CD , B.ZZS , B.GGXH , B.YHBZ , C.JLDWMC FROM XY_KHGDZC A LEFT JOIN XY_CLXY D ON A.XYID = D.ID LEFT JOIN ZC_GDZC B ON A.GDZCID = B.ID LEFT JOIN XS_JLDW C ON B.JLDWID = C.ID WHERE D.KHID = ? AND D.SFZF = '0' AND A.SFZF = '0' AND B.SFZF = '0' and d.hcdid = '00000000-0000-0000-0000-000000000000' ",new String[]{customerId.toString()}).getTable(0);
    }

    public static Table getFileTypes() {
        return DbUtils.queryHelper("SELECT ID,LXMC,GXSJ,PX,SFZF FROM XS_WJLX WHERE SFZF = '0' ",null).getTable(0);
    }

    public static Table getDeliveryPlanMonths(UUID xyId) {
        return DbUtils.queryHelper("select distinct year, month from xy_fhjh where xyid = ? and sfzf = '0' order by year, month",new String[]{xyId.toString()}).getTable(0);
    }

    public static Table getOrphanAttachments() {
        // Lists attachments whose owning record no longer exists, grouped by attachment type. Most
        // branches only include files flagged SFSC = 1 that are older than seven days.
        return DbUtils.queryHelper("SELECT A.ID,A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2501 AND A.ZBID NOT IN (SELECT ID FROM XS_KHDA) AND A.ZBID NOT IN (SELECT ID FROM XS_KHDATEMP) " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2502 AND A.ZBID NOT IN (SELECT ID FROM XS_KHPDZB) " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2504 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XS_CPDA) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2511 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XY_CLXY) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2512 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM ZC_GDZC) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2513 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XY_KHGDZC) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2514 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XY_XYJC) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE (A.AttachmentTypeId = 2508 OR A.AttachmentTypeId = 2509) AND SFSC = 1 AND A.OperatorDate < ? AND A.ZBID NOT IN (SELECT ID FROM XS_YWYKQCB) " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE (A.AttachmentTypeId = 2508 OR A.attachmentTypeId = 2509 OR A.AttachmentTypeId = 2502) AND SFSC = 1 AND A.OperatorDate < ? ",new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7))
        }).getTable(0);
    }

    public static Table getAssetsByParentCategory(UUID categoryId) {
        return DbUtils.queryHelper("SELECT '' as KHGDZCID , '1' XZSL , A.DJ XZJE , A.ZCLBID , A.SL , A.DJ , A.ID GDZCID , A.ZCMC , A.ZCBM , A.CD , A.ZZS , A.GGXH , A.YHBZ , B.JLDWMC , C.FLBID FROM ZC_GDZC A INNER JOIN XS_JLDW B ON A.JLDWID = B.ID INNER JOIN ZC_GDZCLB C ON A.ZCLBID = C.ID WHERE A.ZCLBID IN (SELECT ID FROM ZC_GDZCLB WHERE FLBID = ?) AND A.SFZF = '0'",new String[]{categoryId.toString()}).getTable(0);
    }

    public static Table getDefaultProductsWithDiscount() {
        // An empty keyword, the empty guid, zero numeric filters and -1 are passed, which
        // queryProductsWithDiscount treats as its defaults.
        return queryProductsWithDiscount("",GuidHelper.emptyGuid(),0.0d,0.0d,0.0d,0.0d,-1);
    }

    public static Table getPromotion(UUID id) {
        return DbUtils.queryHelper(" SELECT * FROM XS_CXZB WHERE ID = ? ", new String[]{id.toString()}).getTable(0);
    }

    public static Table getAssetsByCategory(UUID categoryId) {
        return DbUtils.queryHelper("SELECT '' as KHGDZCID , '1' XZSL , A.DJ XZJE , A.ZCLBID , A.SL , A.DJ , A.ID GDZCID , A.ZCMC , A.ZCBM , A.CD , A.ZZS , A.GGXH , A.YHBZ , B.JLDWMC , C.FLBID FROM ZC_GDZC A INNER JOIN XS_JLDW B ON A.JLDWID = B.ID INNER JOIN ZC_GDZCLB C ON A.ZCLBID = C.ID WHERE A.ZCLBID = ? AND A.SFZF = '0' ",new String[]{categoryId.toString()}).getTable(0);
    }

    public static Table getPendingDownloadAttachments() {
        return DbUtils.query("SELECT *, 0 progress FROM Attachment WHERE SFXZ = 0 AND SFZF = 0").getTable(0);
    }

    public static Table getPromotionItems(UUID orderId) {
        return DbUtils.queryHelper(" SELECT A.*,C.JLDWMC  DDWMC, B.CPMC, B.GGXH, D.JLDWMC XDWMC,b.zlhsbl FROM XS_CXCB A inner join xs_cpda B ON A.CPID = B.ID LEFT JOIN XS_JLDW C ON B.ZJJLDWID = C.ID LEFT JOIN XS_JLDW D ON B.LSJLDWID = D.ID WHERE A.CXZBID = ?   ORDER BY SFZCP  DESC ",new String[]{orderId.toString()}).getTable(0);
    }

    public static Row findRepayBatch(UUID orderId) {
        Table orders = DbUtils.queryHelper("select b.hhbh,a.sysl from xs_hhddcbhis a inner join xs_hhddhis b on a.hhzbid = b.id where a.id = ?",new String[]{orderId.toString()}).getTable(0);
        // Returns null, not an empty row, when no history record matches, so callers must
        // null-check.
        if(orders == null || orders.getRowCount() <= 0)
            return null;
        return orders.getRow(0);
    }

    public static Table getPendingUploadPositions() {
        return DbUtils.query(" SELECT * FROM XS_Position WHERE IsUpLoad = 0 ").getTable(0);
    }

    public static UUID getPaymentBrandId(UUID id) {
        UUID skdypp = DbUtils.queryUuid("SELECT SKDYPP FROM XS_PP WHERE ID = ?",new String[]{id.toString()});
        // A brand whose payment brand is unset or the empty guid falls back to itself, so callers
        // always get a usable id.
        if(skdypp == null || skdypp.compareTo(GuidHelper.emptyGuid()) == 0)
            return id;
        return skdypp;
    }

    public static Row loadExchangeHistoryRow(UUID hhcbId) {
        Table records = DbUtils.queryHelper("select * from xs_hhddcbhis where id = ?",new String[]{hhcbId.toString()}).getTable(0);
        // Unlike findRepayBatch, this does not check for a null table before reading
        // the row count.
        if(records.getRowCount() <= 0)
            return null;
        return records.getRow(0);
    }

    // 0 when finance records exist for the outbound order, otherwise 1
    public static int getOutboundFinanceFlag(UUID id) {
        // Only zero versus non-zero matters here. Any existing finance row yields the flag value
        // 0.
        int count = DbUtils.queryInt("SELECT 1 FROM XS_CKCWB WHERE CKZBID = ? ",new String[]{id.toString()});
        if(count != 0)
            return 0;
        return 1;
    }

    public static int isNotCheckedOut(UUID id) {
        return getOutboundFinanceFlag(id);
    }

    public static Table getReceivedPayments(UUID xsId) {
        return DbUtils.queryHelper("select a.id, a.ckzbid, a.rq czrq, a.yhid, a.zbid, a.je, a.ml, a.ye," +
                "0 type, 0 rowId, a.sfsr, a.bz,b.ppmc ppmc " +
                "from cw_yisk a  inner join xs_pp b on b.id=a.ppid " +
                "where  a.khid = ? and a.sfzf = 0 order by a.rq asc",new String[]{xsId.toString()}).getTable(0);
    }
    
    /**
     * 获取订单项目详情（尚未关联出库单的）
     * @param orderId 订单ID
     * @return 订单项目表
     */
    public static Table queryOrderDetail(UUID orderId) {
        // These are order lines with a positive quantity whose ckzbid matches no XS_CKZB row. The
        // LEFT JOIN together with "ckzb.id is null" keeps only lines not yet tied to an existing
        // outbound header. promotiontype falls back to -1 when the line has no promotion header.
        String sql = " SELECT 0 rowid,"
                + "DDCB.ID, DDCB.SL Quantity, DDCB.DJ Price,DDCB.XTDJ,DDCB.BJLX, "
                + "round(DDCB.JE, 2) Amount, '' AS XSSL, CPDA.ID AS ProductId, "
                + "CPDA.CPMC productName, CPDA.GGXH ProductModel,CPDA.BZQ ShelfLife, CPDA.LSJLDWID ProductSmallUnitId, "
                + "DDCB.PPID BrandId, PP.PPMC BrandName, CPDA.CPMC ProductNameOld,DDCB.XSLX SaleType,DDCB.SCRQ ProduceDate,"
                + "CPDA.ZJJLDWID ProductBigUnitId, CPDA.DHBS, JLDW.JLDWMC AS ProductBigUnitName, "
                + "LSJLDW.JLDWMC AS ProductSmallUnitName,CPDA.ZLHSBL ProductConvertRate,"
                + "DDCB.cxzbid PromotionID,ddcb.PromotionGroup,CPDA.TM barcode,CPDA.ZJTM,CPDA.ZDWTM,CPDA.SLJFXS,"
                + "CPDA.JEJFXS,CPDA.SCSLJFXS,CPDA.SCJEJFXS,DDCB.JF,DDCB.DSL,DDCB.XSL,DDCB.CKCKID,cpda.zjldwid,"
                + "ifnull(fzjldw.jldwmc,'') ZJLDW,cpda.zjhsbl,cpda.cplbid as cplbid,DDCB.DDZBID,DLB.ID flbid,cpda.zjm,"
                + "DDCB.jgjb,DDCB.bz,0 ConsignmentType,0 xslx,0 isNew,DDCB.SL XSQuantity,cpda.zdsj,cpda.zgsj,"
                + "cpda.clzdsj,cpda.clzgsj,ddcb.ddcbid,ifnull(ddcb.hrscrq,'2000-01-01') hrscrq,"
                + "ifnull(ddcb.dyyscrq,'2000-01-01') dyyscrq "
                + ",ifnull(CXZB.LX,-1) promotiontype,DDCB.SL oldquantity,cxcb.id promotionitemid,"
                + "0 teamnum,0 ismodel,''oldid,''rkckid,"
                + "'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,DDCB.dhcbid,'' hhbh, DDCB.zsl, JLDW.JLDWMC ddw, "
                + "ifnull(fzjldw.jldwmc, '') zdw, LSJLDW.jldwmc xdw, DDCB.xsdwlx, '' djbz,cpda.SFXSNXGJG SFXSNXGJG, cpda.SFTHNXGJG SFTHNXGJG,"
                + "CPDA.MRXSDW MRXSDW, CPDA.MRDYDW MRDYDW, CPDA.YWYCBJ YWYCBJ, CPDA.SPSX SPSX, DDCB.FHJHID, "
                + "case when DDCB.FHJHID <> '00000000-0000-0000-0000-000000000000' then 3 else 0 end fhlx, CPDA.dybzq dybzq "
                + "FROM XS_CKCB DDCB inner join xs_cpda CPDA ON DDCB.CPID = CPDA.ID "
                + "LEFT JOIN XS_JLDW JLDW ON CPDA.ZJJLDWID = JLDW.ID "
                + "LEFT JOIN XS_JLDW LSJLDW ON CPDA.LSJLDWID = LSJLDW.ID "
                + "LEFT JOIN XS_JLDW fzjldw ON CPDA.zjldwid = fzjldw.ID "
                + "LEFT JOIN XS_PP PP ON PP.ID = DDCB.PPID "
                + "LEFT JOIN XS_CPLB CPLB ON CPDA.CPLBID = CPLB.ID "
                + "LEFT JOIN XS_CPLB DLB ON CPLB.FLBID = DLB.ID "
                + "LEFT JOIN XS_CXZB CXZB ON DDCB.CXZBID = CXZB.ID "
                + "left join xs_cxcb cxcb on cxcb.cxzbid = cxzb.id and cxcb.cpid = cpda.id and ((cxcb.sfzcp = 1 and ddcb.xslx = 1201 ) "
                + "or (cxcb.sfzcp = 0 and ddcb.xslx = 1202)) "
                + "left join xs_ckzb ckzb on ckzb.id = ddcb.ckzbid "
                + "WHERE DDCB.DDZBID = ? "
                + "AND DDCB.SL > 0 "
                + "and ckzb.id is null";
        return DbUtils.queryHelper(sql, new String[]{orderId.toString()}).getTable(0);
    }

    public static boolean getOrderStockFlag(UUID orderId) {
        return DbUtils.queryBoolean("select sfdjclkc from xs_ddzb where id = ? ", new String[]{orderId.toString()});
    }

    public static boolean isOrderStockChecked(UUID orderId) {
        return getOrderStockFlag(orderId);
    }

    public static Table getProductParentCategories() {
        return DbUtils.query("select flb.id id, flb.CPLBMC cplbmc, count(distinct a.id) count, 0 tip, 99 px " +
                "from xs_cpda a " +
                "inner join xs_cplb b on a.cplbid = b.id " +
                "inner join xs_cplb flb on b.flbid = flb.id " +
                "inner join xs_ppcpdy d on d.cpid = a.id AND D.SFZF = 0  where A.DKWLX <> '2202' " +
                "group by flb.id " +
                "ORDER BY PX , CPLBMC COLLATE LOCALIZED asc ").getTable(0);
    }

    public static Table getCustomerContact(UUID customerId) {
        return DbUtils.queryHelper("select khmc,dh,xxdz from xs_khda where id = ?",new String[]{customerId.toString()}).getTable(0);
    }

    public static BigDecimal getCustomerBalanceToday(UUID customerId) {
        return DbUtils.queryDecimal("SELECT SUM(JRYSK - JRYISK) FROM XS_PPKHYE  A INNER JOIN XS_PP B ON B.ID = A.PPID WHERE KHID = ? AND RQ = ? ",new String[]{customerId.toString(),DateUtils.getTodayString()});
    }

    public static void purgeOldDocumentContents() {
        Date now = new Date(System.currentTimeMillis());
        // The session timeout value is used as a number of days to subtract from now, not seconds.
        // A value of zero or less falls back to 30, so content older than 30 days is deleted.
        int intervalSeconds = UserSession.timeoutSeconds;
        if(intervalSeconds <= 0){
            intervalSeconds = 30;
        }
        // Rows are compared by date string in yyyy-MM-dd form, so the cutoff is at day precision.
        DbUtils.delete2("xs_djnr","rq < ?",new String[]{DateUtils.format2(DateUtils.addDays(now, -intervalSeconds),"yyyy-MM-dd")});
    }

    public static int countRouteCustomers(UUID routeId) {
        // The customer id filter is appended last and must come after "a.id in", because the
        // builder output is expected to be a parenthesised subquery.
        return DbUtils.queryInt(ValueHelper.newBuilder("SELECT count(*) gs from XS_KHDA a " +
                "LEFT JOIN XS_XLDY b ON b.KHID = a.ID " +
                "WHERE  b.XLID = ? AND b.SFZF = '0' and a.sfzf = '0'  and  a.id in  ")
                .append(buildCustomerIdSubquery()).toString(),new String[]{routeId.toString()});
    }

    public static int countOverdueVisitCustomers() {
        // A customer counts as overdue when the days since their last visit exceed their visit
        // cycle. Customers with no last-visit time give a NULL difference and are not counted.
        String query = ValueHelper.newBuilder("select count(*) gs from xs_khda a " +
                                        "where (julianday('now') - julianday(a.zhbfsj)) > a.bfzq " +
                                        "and a.sfzf = 0 and a.id in ")
                                        .append(buildCustomerIdSubquery()).append("-- and a.zhbfsj > '2000-01-01' -- and a.bfzq > 0 ")
                                        .toString();
        return DbUtils.queryIntValue(query);
    }

    public static  Table loadCustomerDetail(UUID customerId) {
        return DbUtils.queryHelper("SELECT KHDA.*,TXXX.TXXX,TXXX.KSSJ, TXXX.JSSJ FROM [XS_KHDA] KHDA LEFT JOIN XS_TXXX TXXX ON TXXX.KHID = KHDA.ID WHERE KHDA.ID = ? ",new String[]{ customerId.toString()}).getTable(0);
    }

    public static Table loadCustomerInfo(UUID customerId) {
        return loadCustomerDetail(customerId);
    }

    public static String getOrderRemark(UUID id) {
       String bz = DbUtils.queryStringArgs("select bz from xs_ddzb where id = ?",new String[]{ id.toString()});
        // A non-empty remark gets a full-width full stop appended. An empty remark is returned as
        // is.
        if(bz.isEmpty())
            return "";
        return ValueHelper.concatStrings(bz, "。");
    }

    public static Table getChildCustomerTypes(UUID custId) {
        ArrayList<String> params = new ArrayList<String>();
        params.add(custId.toString());
        return DbUtils.queryHelper("SELECT A.ID,A.LXMC,A.FLXID FROM XS_KHLX A WHERE A.FLXID = ? and sfzf = 0 ORDER BY A.LXMC",params.toArray(new String[params.size()])).getTable(0);
    }

    public static String getZdthsqMasterPrice() {
        return queryMasterPrice(OrderType.ZDTHSQ);
    }

    public static int countActiveProducts() {
        return DbUtils.queryIntValue("SELECT COUNT(DISTINCT A.ID) FROM XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID WHERE A.SFZF = 0 AND B.SFZF = 0 AND A.SPSX = 0 ");
    }

    public static Table getOrder(UUID id) {
        return DbUtils.queryHelper("SELECT * FROM XS_DDZB WHERE ID = ?",new String[]{ id.toString()}).getTable(0);
    }

    /**
     * The bill number (DDBH) of an order; "" when the order is not stored.
     */
    public static String getBillNumber(UUID orderId) {
        return DbUtils.queryStringArgs("SELECT DDBH FROM XS_DDZB WHERE ID = ?", new String[]{orderId.toString()});
    }

    public static Table getCompetitorProduct(UUID cpId) {
        return DbUtils.queryHelper("select a.*,b.jldwmc zjjldw,c.jldwmc lsjldw,d.jldwmc zjldw,e.cplbmc xlbmc,f.cplbmc flbmc,f.id flbid, "
                + "0 spsx, 0 sfpztsp, 0 sfxsnxgjg, 0 zgsj,0 clzdsj, 0 clzgsj, '' cpcd, '' sccpxq, a.jpcplbid cplbid, "
                + "0 mrxsdw, 0 mrdydw, 0 sfthnxgjg,0 sffkwglkc, '' cfwz from xs_jpcpda a "
                + "left join xs_jldw b on a.zjjldwid = b.id "
                + "left join xs_jldw c on a.lsjldwid = c.id "
                + "left join xs_jldw d on a.zjldwid = d.id "
                + "left join xs_jpcplb e on a.jpcplbid = e.id "
                + "left join xs_jpcplb f on e.flbid = f.id "
                + "where a.id = ? ",new String[]{cpId.toString()}).getTable(0);
    }

    /**
     * Lists active promotions assigned to everyone, to this customer, or to the customer's
     * category. Only promotions whose date range covers today are included.
     */
    public static Table getCustomerPromotions(UUID customerId) {
        UUID customerTypeId = DbUtils.queryUuid("select khlbid from xs_khda where id = ?", new String[] {customerId.toString()});
        String sql = "select DISTINCT a.ID, CXMC, DDWSL, XDWSL, KSRQ, JSRQ, LX, '' FLBID, CXMC CPLBMC, DDWSL QTBM, XDWSL PX, 0 count, 0 tip\n" +
                "from XS_CXZB a\n" +
                "inner join (select distinct cxzbid from xs_cxfp a\n" +
                "where a.khid = '00000000-0000-0000-0000-000000000000'\n" +
                "and a.khlbid = '00000000-0000-0000-0000-000000000000'\n" +
                "and a.sfzf = 0\n" +
                "union\n" +
                "select distinct cxzbid from xs_cxfp a\n" +
                "where a.khid = ?\n" +
                "and a.sfzf = 0\n" +
                "union\n" +
                "select distinct cxzbid from xs_cxfp a\n" +
                "where  a.khlbid = ?\n" +
                "and a.sfzf = 0\n" +
                ") b on a.id = b.cxzbid\n" +
                "WHERE a.JSRQ >= ? AND a.KSRQ <= ? \n" +
                "AND a.SFZF = 0 ORDER BY a.LX, a.KSRQ ";
        return DbUtils.queryHelper(sql, new String[] {customerId.toString(), customerTypeId.toString(), DateUtils.getTodayString(), DateUtils.getTodayString()}).getTable(0);
    }

    public static String getZdykMasterPrice() {
        return queryMasterPrice(OrderType.ZDYK);

    }
    
    // ============================================================
    // 产品相关查询
    // ============================================================
    
    /**
     * 获取产品详细信息
     * @param productId 产品ID
     * @return 产品信息表
     */
    public static Table getProductDetail(UUID productId) {
        String sql = "select a.*,b.jldwmc zjjldw,c.jldwmc lsjldw,d.jldwmc zjldw" +
                ",e.cplbmc xlbmc,f.cplbmc flbmc,f.id flbid " +
                "from xs_cpda a " +
                "left join xs_jldw b on a.zjjldwid = b.id " +
                "left join xs_jldw c on a.lsjldwid = c.id " +
                "left join xs_jldw d on a.zjldwid = d.id " +
                "left join xs_cplb e on a.cplbid = e.id " +
                "left join xs_cplb f on e.flbid = f.id where a.id = ? ";
        // Only the first result table is used. The id filter should give at most one row, and the
        // LEFT JOINs keep the product even when a unit or category is missing.
        return DbUtils.query(sql, new String[]{productId.toString()}).getTable(0);
    }
    
    // ============================================================
    // 库存相关查询
    // ============================================================
    
    /**
     * 获取盘点明细
     * @param checkId 盘点ID
     * @return 盘点明细表
     */
    public static Table getStockCheckDetail(UUID checkId) {
        // The unit joins for the two main units are INNER, so products lacking either unit drop
        // out. The third unit is optional and becomes '' when missing.
        Table dt = DbUtils.query("SELECT A.*,"
                + "C.CPMC,C.ZLHSBL,c.zjhsbl,C.GGXH,C.ZJJLDWID,DDW.JLDWMC AS ZJJLDWMC,"
                + "C.LSJLDWID,XDW.JLDWMC AS LSJLDWMC, "
                + "IFNULL(ZDW.JLDWMC,'') ZJLDW "
                + "FROM XS_PDCB A "
                + "INNER JOIN XS_PDZB B ON A.ZBID = B.ID "
                + "INNER JOIN XS_CPDA C ON A.CPID = C.ID "
                + "INNER JOIN XS_JLDW DDW ON C.ZJJLDWID = DDW.ID "
                + "INNER JOIN XS_JLDW XDW ON C.LSJLDWID = XDW.ID "
                + "LEFT JOIN XS_JLDW ZDW ON C.ZJLDWID = ZDW.ID "
                + "WHERE B.ID = ? ", new String[]{checkId.toString()}).getTable(0);
        return dt;
    }
    
    /**
     * 判断是否有未同步的记录
     * @return true=有未同步的记录，false=没有
     */
    public static boolean hasPendingSyncRecords() {
        // This adds the unsynced counts of three tables. Any single unsynced row in any of them
        // makes the result true.
        int count = DbUtils.queryIntValue("SELECT COUNT(*) FROM CW_SFKCB WHERE SFSC <> 1");
        count += DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_CKZB WHERE SFSC <> 1");
        count += DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_KHDATemp WHERE SFSC <> 1");
        return count > 0;
    }
    
    // ============================================================
    // 客户相关查询
    // ============================================================
    
    /**
     * 获取客户的BMQYID
     * @param customerId 客户ID
     * @return BMQYID
     */
    public static UUID getCustomerBmqyId(UUID customerId) {
        return DbUtils.queryUuid("select BMQYID from XS_KHDA where ID=?", 
                new String[]{customerId.toString()});
    }

    /**
     * The product's code (BM) in the code area (XS_CPBMQYDY) of the customer; "" when it has none.
     */
    public static String getProductCode(UUID productId, UUID customerId) {
        return DbUtils.queryStringArgs("select bm from xs_cpbmqydy where cpid = ? and qyid = ? and sfzf = 0",
                new String[]{productId.toString(), String.valueOf(getCustomerBmqyId(customerId))});
    }
    
    /**
     * 获取CLXY表中的CLCP记录
     * @return CLCP数据表
     */
    public static Table getClcpRecord() {
        // Only rows whose CLCP is not the empty string are returned.
        String sql = "SELECT CLCP FROM XY_CLXY WHERE CLCP != ''";
        return DbUtils.query(sql).getTable(0);
    }
    
    /**
     * 获取客户积分
     * @param customerId 客户ID
     * @return 客户积分
     */
    public static BigDecimal getCustomerPoints(UUID customerId) {
        // This reads the stored points for one customer ID.
        return DbUtils.queryDecimal("SELECT khjf FROM xs_khda WHERE ID = ?",
                new String[]{customerId.toString()});
    }
    
    // ============================================================
    // 分类相关查询
    // ============================================================
    
    /**
     * 获取固定资产一级类别及其下资产数量
     * @return 类别列表表
     */
    public static Table getProductCategories() {
        // Each top-level category counts distinct assets found through its direct child categories
        // only. TIP is a constant 0 column for the caller.
        String sqlsr = "SELECT A.ID , A.ZCLBMC , COUNT(distinct C.ID) COUNT , 0 TIP "
                + "FROM ZC_GDZCLB A "
                + "LEFT JOIN ZC_GDZCLB B on A.ID = B.FLBID "
                + "LEFT JOIN ZC_GDZC C on B.ID = C.ZCLBID "
                + "WHERE A.FLBID = '00000000-0000-0000-0000-000000000000' AND A.SFZF = '0' AND C.SFZF = '0'"
                + "GROUP BY A.ID , A.ZCLBMC , A.GXSJ "
                + "ORDER BY A.GXSJ DESC";
        return DbUtils.query(sqlsr).getTable(0);
    }
    
    /**
     * 获取客户分类名称
     * @param kluuid 客户ID
     * @return 客户分类名称
     */
    public static String getCustomerCategoryName(UUID kluuid) {
        // The result is the parent category name, '_', the category name and '_'; for example,
        // parent "A" and category "B" give "A_B_". Both joins are INNER, so a customer without a
        // category or without a parent category yields no row.
        return DbUtils.queryStringArgs(
                "SELECT C.KHLBMC || '_' || A.KHLBMC || '_' AS MC " +
                        "FROM XS_KHLB A " +
                        "INNER JOIN XS_KHDA B ON B.KHLBID = A.ID " +
                        "INNER JOIN XS_KHLB C ON A.FLBID = C.ID " +
                        "WHERE B.ID = ? ", new String[]{kluuid.toString()});
    }
    
    // ============================================================
    // 订单相关查询
    // ============================================================

    /**
     * 标记单据已打印（递增打印次数并设为未同步）
     * @param orderId 单据ID
     */
    public static void incrementPrintCount(UUID orderId) {
        // ifnull turns a missing count into 0, so the first print stores 1 instead of null.
        // Setting sfsc to '0' marks the document for upload again.
        String sql = "update xs_djnr set dycs = ifnull(dycs,0) + 1, sfsc = '0' where id = ? ";
        DbUtils.executeWithArgs(sql, new String[]{orderId.toString()});
    }

    // ============================================================
    // 品牌相关查询
    // ============================================================
    
    /**
     * 获取主品牌信息
     * @return 主品牌数据行，若无则返回null
     */
    public static Row getMainBrand() {
        // When more than one brand is flagged, only the first returned row is used. When none is
        // flagged, the method returns null.
        Table tb = DbUtils.query("select * from xs_pp where sfzhpp = '1'").getTable(0);
        if (tb.getRowCount() <= 0) {
            return null;
        }
        return tb.getRow(0);
    }
    
    // ============================================================
    // 盘点相关查询
    // ============================================================
    
    /**
     * 获取盘点项目列表（用于加载数据到集合）
     * @param pdzbId 盘点主表ID
     * @return 盘点项目表
     */
    public static Table getInventoryCheckItems(UUID pdzbId) {
        // Both branches read XS_KHPDCB lines for one header, but the first takes product data from
        // XS_CPDA and the second from XS_jpCPDA. The column lists must stay identical in count,
        // order and alias, because UNION ALL matches columns by position. RowId is always 0 here.
        String sql = "SELECT 0 RowId, A.CPID ProductId, B.CPMC ProductName, A.SCRQ ProduceDate, "
                + "B.GGXH ProductModel,"
                + "B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName, "
                + "B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName, "
                + "B.ZLHSBL ProductConvertRate, A.SL Quantity, '' XSQuantity,"
                + "A.DJ Price, A.CLMSL PdClm, A.ZTSL PdZt, A.PDLX, A.BZ, '' PromotionID, "
                + "B.zjldwid,IFNULL(E.JLDWMC, '') zjldw, B.zjhsbl,0 SaleType,B.CPMC ProductNameOld,"
                + "A.JE Amount,'' rkckid, B.TM barcode, F.ID CPLBID, F.FLBID FLBID, B.zjtm FROM XS_KHPDCB A "
                + "INNER JOIN XS_CPDA B ON A.CPID = B.ID "
                + "INNER JOIN XS_JLDW C ON B.ZJJLDWID = C.ID "
                + "INNER JOIN XS_JLDW D ON B.LSJLDWID = D.ID "
                + "LEFT JOIN XS_JLDW E ON B.ZJLDWID = E.ID "
                + "LEFT JOIN XS_CPLB F ON F.ID = B.CPLBID "
                + "WHERE A.ZBID = ? "
+ "UNION ALL "
+ "SELECT 0 RowId, A.CPID ProductId, B.CPMC ProductName, A.SCRQ ProduceDate, "
+ "B.GGXH ProductModel,"
+ "B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName, "
+ "B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName, "
+ "B.ZLHSBL ProductConvertRate, A.SL Quantity, '' XSQuantity,"
+ "A.DJ Price, A.CLMSL PdClm, A.ZTSL PdZt, A.PDLX, A.BZ, '' PromotionID, "
+ "B.zjldwid,IFNULL(E.JLDWMC, '') zjldw, B.zjhsbl,0 SaleType,B.CPMC ProductNameOld,"
+ "A.JE Amount,'' rkckid, B.TM barcode, F.ID CPLBID, F.FLBID FLBID, B.zjtm FROM XS_KHPDCB A "
+ "INNER JOIN XS_jpCPDA B ON A.CPID = B.ID "
+ "INNER JOIN XS_JLDW C ON B.ZJJLDWID = C.ID "
+ "INNER JOIN XS_JLDW D ON B.LSJLDWID = D.ID "
+ "LEFT JOIN XS_JLDW E ON B.ZJLDWID = E.ID "
+ "LEFT JOIN XS_JPCPLB F ON F.ID = B.JPCPLBID "
+ "WHERE A.ZBID = ? ";
        // The same check header ID is bound twice, once for each UNION ALL branch. The array must
        // keep two entries in this order, or the second placeholder is left without a value.
        return DbUtils.query(sql, new String[]{pdzbId.toString(), pdzbId.toString()}).getTable(0);
    }
    
    // ============================================================
    // 其他共用查询
    // ============================================================
    
    /**
     * 获取今日未拜访客户数量
     * @return 未拜访客户数
     */
    public static int countUnvisitedCustomers() {
        // The visit window is half-open: from today's date string up to, but not including,
        // tomorrow's. The check relies on ddsj comparing as text in the same date format. The LEFT
        // JOIN plus "kq.id is null" keeps only customers with no visit record in that window. The
        // bound values must follow placeholder order: start date, end date, then route ID.
        String sql = "SELECT count(*) gs from XS_KHDA a " +
                "LEFT JOIN XS_XLDY b ON b.KHID = a.ID " +
                "left join xs_ywykqcb kq on a.id = kq.khid and (kq.ddsj >= ? and kq.ddsj < ?) " +
                "WHERE b.XLID = ? AND b.SFZF = 0 and a.sfzf = 0 and kq.id is null ";
        // The end date is computed separately from the start date. Calls made around midnight can
        // therefore get two strings a day apart from different "now" values.
        String datestr = DateUtils.getTodayString();
        String todatestr = DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1));
        return DbUtils.queryInt(sql, new String[]{
                datestr,
                todatestr,
                AppConfig.getRouteId().toString()
        });
    }
    
    /**
     * 获取品牌余额信息
     * @param customerId 客户ID
     * @return 品牌余额数据行集
     */
    public static ResultSet getBrandBalances(UUID customerId) {
        // Balances are summed per brand name for this customer on today's date only. A row is
        // dropped only when all three amounts are zero.
        String sql = "SELECT DISTINCT B.PPMC,"
                + "SUM(A.JRYE) JRYE, SUM(A.JRYSK) JRYSK, SUM(A.JRYISK) JRYISK, "
                + "A.PPID, A.KHID "
                + "FROM XS_PPKHYE A INNER JOIN XS_PP B ON B.ID = A.PPID "
                + "WHERE KHID = ? AND RQ = ? AND  (A.JRYSK <> 0 OR A.JRYISK <> 0 OR A.JRYE <> 0) "
                + "GROUP BY B.PPMC";
        return DbUtils.query(sql, new String[]{customerId.toString(), DateUtils.getTodayString()});
    }

    /**
     * 获取待上传附件（未同步的）
     * @return 待上传附件表
     */
    public static Table getPendingAttachments() {
        // The second branch adds attachments whose zbid matches a check header in xs_khpdzb. UNION
        // ALL does not remove a row that both branches return. The progress, errorCode and speed
        // columns start as 0, 0 and '' for upload tracking.
        Table dt = DbUtils.query(
            "select *,0 progress,0 errorCode,'' speed from attachment "
                + "where sfsc = 0 and ((AttachmentTypeId = 2508 or AttachmentTypeId = 2509 "
                + "or AttachmentTypeId = 2504 or AttachmentTypeId = 2510 ) "
                + "or (AttachmentTypeId = 2501 or AttachmentTypeId = 2511 or AttachmentTypeId = 2512 or AttachmentTypeId = 2513 ) "
                + "or (AttachmentTypeId = 2514 and (zbid in (select distinct id from xs_khda) "
                + "or zbid in (select distinct id from xy_clxy) or zbid in (select distinct id from xy_xyjc) "
                + "or zbid in (select distinct id from zc_gdzc) or zbid in (select distinct id from xy_khgdzc) "
                + "or zbid in (select distinct id from xs_khdaTemp)))) "
                + "union all select a.*,0 progress,0 errorCode,'' speed from attachment a "
                + "inner join xs_khpdzb b on a.zbid = b.id where a.sfsc = 0 and AttachmentTypeId = 2502 ").getTable(0);
        return dt;
    }

    public static Table loadUnsyncedAttachments() {
        return getPendingAttachments();
    }
    
    /**
     * 获取可供销售的产品表
     * @return 可供销售的产品表
     */
    public static Table getSaleableProducts() {
        // Most columns are fixed defaults: zero quantities and prices, empty IDs, and '2000-01-01'
        // dates. This gives each product row the full set of fields that editable sale lines
        // carry. Only active products (SFZF = 0, SPSX = 1) with an active brand mapping appear,
        // once per mapped brand.
        String sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, "
                + "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,"
                + "'2000-01-01' ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, "
                + "0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, "
                + "0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, "
                + "0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,a.zdsj,a.zgsj, "
                + "'' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,"
                + "a.zdwtm zdwtm,"
                + "A.CPLBID CPLBID , CPLB.FLBID FLBID,'' zcpid, 0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, "
                + "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, "
                + "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,'' oldID,'' rkckid,A.SPSX SPSX, A.ywycbj ywycbj "
                + " FROM XS_CPDA A "
                + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                + "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                + "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID "
                + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                + " INNER JOIN XS_PP F ON F.ID = E.PPID "
                + "WHERE A.SFZF = 0 AND A.SPSX = 1 "
                + " ORDER BY cplb.cplbmc COLLATE LOCALIZED asc , ProductNameOld,ProductModel, productName COLLATE LOCALIZED asc";
        return DbUtils.query(sql).getTable(0);
    }
    
    /**
     * 根据仓库ID获取库存信息
     * @param warehouseId 仓库ID
     * @return 库存信息表
     */
    public static Table getStockByWarehouse(UUID warehouseId) {
        // Available stock is ZRKC + RKSL - CKSL + TZSL - YCKSL, for example 10 + 5 - 3 + 0 - 2 =
        // 10. Rows where this is 0 are left out, but negative balances are still returned.
        String sqlKc = "SELECT CPID,SCRQ, (ZRKC + RKSL - CKSL + TZSL - YCKSL) XSQuantity "
                + "FROM XS_KC WHERE CKID = ? "
                + "AND (ZRKC + RKSL - CKSL + TZSL - YCKSL) <> 0";
        return DbUtils.query(sqlKc, new String[]{warehouseId.toString()}).getTable(0);
    }
    
    /**
     * 获取凭条信息
     * @return 凭条信息表，若无记录则返回空表
     */
    public static Table getPtxxRecord() {
        String sql = "select * from XS_PTXX order by CJRQ";
        Table dtPtxx = DbUtils.query(sql).getTable(0);
        // The caller always gets a Table, never null. An empty query result is swapped for a new
        // empty Table.
        if (dtPtxx != null && dtPtxx.getRowCount() > 0) {
            return dtPtxx;
        }
        return new Table();
    }
    
    /**
     * 获取出库单项目详情
     * @param outboundId 出库单ID
     * @return 出库单项目表
     */
    public static Table queryOutboundDetail(UUID outboundId) {
        // The INNER JOIN on xs_ckzb limits rows to lines of this outbound header. The column list
        // mirrors getOrderItems, but dyyscrq is always '2000-01-01' and YWYCBJ comes from the
        // line, not the product. Rows are sorted by product name with LOCALIZED collation.
        String sql = " SELECT 0 rowid,"
                + "DDCB.ID, DDCB.SL Quantity, DDCB.DJ Price,DDCB.XTDJ,DDCB.BJLX, "
                + "round(DDCB.JE, 2) Amount, '' AS XSSL, CPDA.ID AS ProductId, "
                + "CPDA.CPMC productName, CPDA.GGXH ProductModel,CPDA.BZQ ShelfLife, CPDA.LSJLDWID ProductSmallUnitId, "
                + "DDCB.PPID BrandId,PP.PPMC BrandName, CPDA.CPMC ProductNameOld,DDCB.XSLX SaleType,DDCB.SCRQ ProduceDate,"
                + "CPDA.ZJJLDWID ProductBigUnitId, CPDA.DHBS, JLDW.JLDWMC AS ProductBigUnitName, "
                + "LSJLDW.JLDWMC AS ProductSmallUnitName,CPDA.ZLHSBL ProductConvertRate,"
                + "DDCB.cxzbid PromotionID,ddcb.PromotionGroup,CPDA.TM barcode,CPDA.ZJTM,CPDA.ZDWTM,CPDA.SLJFXS,"
                + "CPDA.JEJFXS,CPDA.SCSLJFXS,CPDA.SCJEJFXS,DDCB.JF,DDCB.DSL,DDCB.XSL,DDCB.CKCKID,cpda.zjldwid,"
                + "ifnull(fzjldw.jldwmc,'') ZJLDW,cpda.zjhsbl,cpda.cplbid as cplbid,DDCB.DDZBID,DLB.ID flbid,cpda.zjm,"
                + "DDCB.jgjb,DDCB.bz,0 ConsignmentType,0 xslx,0 isNew,DDCB.SL XSQuantity,cpda.zdsj,cpda.zgsj,"
                + "cpda.clzdsj,cpda.clzgsj,ddcb.ddcbid,ifnull(ddcb.hrscrq,'2000-01-01') hrscrq,"
                + "'2000-01-01' dyyscrq"
                + ",ifnull(CXZB.LX,-1) promotiontype,DDCB.SL oldquantity,cxcb.id promotionitemid,"
                + "0 teamnum,0 ismodel,''oldid,''rkckid,"
                + "'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,DDCB.dhcbid,'' hhbh, DDCB.zsl, JLDW.JLDWMC ddw, "
                + "ifnull(fzjldw.jldwmc, '') zdw, LSJLDW.jldwmc xdw, DDCB.xsdwlx, '' djbz,cpda.SFXSNXGJG SFXSNXGJG, cpda.SFTHNXGJG SFTHNXGJG,"
                + "CPDA.MRXSDW MRXSDW, CPDA.MRDYDW MRDYDW,"
                + "DDCB.YWYCBJ YWYCBJ, CPDA.SPSX SPSX, DDCB.FHJHID, "
                + "case when DDCB.FHJHID <> '00000000-0000-0000-0000-000000000000' then 3 else 0 end fhlx, CPDA.dybzq dybzq   "
                + "FROM XS_CKCB DDCB inner join xs_cpda CPDA ON DDCB.CPID = CPDA.ID "
                + "LEFT JOIN XS_JLDW JLDW ON CPDA.ZJJLDWID = JLDW.ID "
                + "LEFT JOIN XS_JLDW LSJLDW ON CPDA.LSJLDWID = LSJLDW.ID "
                + "LEFT JOIN XS_JLDW fzjldw ON CPDA.zjldwid = fzjldw.ID "
                + "LEFT JOIN XS_PP PP ON PP.ID = DDCB.PPID "
                + "LEFT JOIN XS_CPLB CPLB ON CPDA.CPLBID = CPLB.ID "
                + "LEFT JOIN XS_CPLB DLB ON CPLB.FLBID = DLB.ID "
                + "LEFT JOIN XS_CXZB CXZB ON DDCB.CXZBID = CXZB.ID "
                + "left join xs_cxcb cxcb on cxcb.cxzbid = cxzb.id and cxcb.cpid = cpda.id and ((cxcb.sfzcp = 1 and ddcb.xslx = 1201 ) "
                + "or (cxcb.sfzcp = 0 and ddcb.xslx = 1202)) INNER join xs_ckzb ckzb on ckzb.id = ddcb.ckzbid "
                + "WHERE CKZB.ID = ? "
                + "order by productName COLLATE LOCALIZED asc";
        return DbUtils.query(sql, new String[]{outboundId.toString()}).getTable(0);
    }
    
    // ============================================================
    // 通用方法
    // ============================================================

    /**
     * 计算两点之间的距离（米）
     */
    public static double calculateDistance(double qd_longitude, double qd_latitude, double zd_longitude, double zd_latitude) {
        // DPoint takes latitude first, while this method's parameters put longitude first. Keep
        // the swap here or the distance comes out wrong.
        DPoint mStartPoint = new DPoint(qd_latitude, qd_longitude);
        DPoint mEndPoint = new DPoint(zd_latitude, zd_longitude);
        return CoordinateConverter.calculateLineDistance(mStartPoint, mEndPoint);
    }

    public static double getDistance(double qd_longitude, double qd_latitude, double zd_longitude, double zd_latitude) {
        return calculateDistance(qd_longitude, qd_latitude, zd_longitude, zd_latitude);
    }

    public static double calcDistance(double qd_longitude, double qd_latitude, double zd_longitude, double zd_latitude) {
        return calculateDistance(qd_longitude, qd_latitude, zd_longitude, zd_latitude);
    }
    
    /**
     * 根据ID修改记录
     */
    public static int updateRecordById(String tableName, ContentValues cv, UUID id) {
        // The return value is passed straight through from DbUtils.update2. The row is matched
        // only by its id column.
        return DbUtils.update2(tableName, cv,
                "id = ?", new String[]{id.toString()});
    }

    /**
     * 检查客户名称是否已被其他客户使用
     */
    public static int checkCustomerNameConflict(String khmc, UUID customerId) {
        String kh = khmc.toString();
        String sql = "SELECT ID FROM [XS_KHDA] WHERE KHMC = ? ";
        String[] params = {kh};
        UUID flag = DbUtils.queryUuid(sql, params);
        // The temp customer table is searched only when the main table has no match, shown by the
        // empty GUID. The method returns 0 when the name is unused or belongs to customerId
        // itself, and 1 otherwise. Only one matching ID per table is compared.
        if (flag.equals(GuidHelper.emptyGuid())) {
            sql = "SELECT ID FROM [XS_KHDAtemp] WHERE KHMC = ?";
            flag = DbUtils.queryUuid(sql, params);
        }
        if (flag.equals(GuidHelper.emptyGuid())) {
            return 0;
        }
        if (flag.equals(customerId)) {
            return 0;
        }
        return 1;
    }

    /**
     * 增加客户积分
     */
    public static int addCustomerPoints(UUID custid, double jfHj_double) {
        String sql = "update xs_khda set KHJF = KHJF + ? where id = ?";
        // The points amount is bound as the decimal string of the double. The method returns 1
        // whatever the number of rows changed.
        DbUtils.executeStatement(sql, new String[]{String.valueOf(jfHj_double), custid.toString()});
        return 1;
    }

    /**
     * 统计盘点项目数量
     */
    public static int countCheckItems(UUID pdzbid, int i) {
        String sqlExist = "SELECT count(*) FROM XS_KHPDCB WHERE ZBID = ?";
        sqlExist += "AND PDLX = ? ";
        return DbUtils.queryInt(sqlExist, new String[]{pdzbid.toString(), String.valueOf(i)});
    }


    /**
     * Sums available stock over every store with SFZCK = 1 for one production date; the join
     * supplies that flag.
     */
    public static int getStockQuantity(UUID productId, java.util.Date start) {
        return DbUtils.queryInt(
                " SELECT SUM(zrkc - cksl + rksl + tzsl - ycksl) KYKC " +
                " FROM  XS_KC A " +
                " LEFT JOIN XS_CK B ON B.ID = A.CKID " +
                " WHERE CPID = ? AND SFZCK = 1 " +
                " AND SCRQ = ?" ,
                new String[] { productId.toString(), DateUtils.formatDate(start) });
    }






    /**
     * Counts visit rows for the salesman within the inclusive date range, only for customers that
     * exist in XS_KHDA.
     */
    public static int countVisitsInRange(UUID userId, Date startDate, Date endDate) {

        return DbUtils.queryInt(
                " select count(*) a from XS_KHPDZB a inner join XS_KHDA b on a.khid=b.id " +
                        "where a.ywyid=? and (a.rq >= ? and a.rq <=?) ",
                new String[] { userId.toString(),
                        DateUtils.formatDate(startDate),
                        DateUtils.formatDate(endDate)});
    }



    public static int getStockBalance(UUID productId , UUID store, Date stockDate) {

        String sql = " SELECT SUM(ZRKC+RKSL-CKSL+TZSL- ycksl) KYKC " +
                " FROM  XS_KC " +
                " WHERE CPID = ? AND CKID = ? AND SCRQ = ? GROUP BY CPID,SCRQ ";

        return DbUtils.queryInt(sql,
                new String[]{productId.toString(), store.toString(),DateUtils.formatDate(stockDate)});
    }

    /**
     * 可用库存，再加上指定数量
     * @param productId 产品ID
     * @param store 仓库ID
     * @param stockDate 生产日期
     * @param qty 附加数量
     * @return 可用库存
     */
    public static int getDatedStockWithFrozen(UUID productId , UUID store, Date stockDate,int qty) {
        // qty is added inside SUM once per matching row, so with two rows qty 5 adds 10 to the
        // result.
        String sql = " SELECT SUM(ZRKC+RKSL-CKSL+TZSL- YCKSL + ?) KYKC " +
                " FROM  XS_KC " +
                "WHERE CPID = ? AND CKID = ? AND SCRQ = ? GROUP BY CPID,SCRQ ";
        return DbUtils.queryInt(sql, new String[]{String.valueOf(qty),productId.toString(), store.toString(),DateUtils.formatDate(stockDate)});
    }


    /**
     * 红冲出库单
     * - orderID  原单据ID
     * - companyId 当前公司ID
     * - storeId 原单出仓库
     * - customerId 门店ID
     * - orderType 单据类型
     * - isParentTransaction 是否在父事务中
     * 返回：0 已红冲，1 非当天单据，3 无收款记录，2 红冲成功
     */
    public static int reverseOutboundDocument(UUID orderID,UUID companyId,UUID storeId,UUID customerId,int orderType,boolean isParentTransaction) throws Exception {
        // 找到顶级门店
        UUID rootCustomerId = getRootCustomerId(customerId);

        // Any reversal id other than the all-zero GUID marks the order as already reversed; a
        // query with no match is expected to yield something other than 1 and fall through.
        if (DbUtils.queryInt(" SELECT 1 " +
                                    " FROM XS_CKZB " +
                                    " WHERE  HCDID <> '00000000-0000-0000-0000-000000000000' " +
                                    " AND ID = ? ",
                                            new String[] { orderID.toString() }) == 1) { return 0; }

        // Only orders dated today can be reversed; RQ is compared to today's date string, so an
        // order from an earlier day returns 1.
        if (DbUtils.queryInt(" SELECT 1 " +
                                    " FROM XS_CKZB " +
                                    " WHERE ID = ? AND RQ < ?",
                                            new String[] { orderID.toString(), DateUtils.getTodayString() }) == 1) { return 1; }

        // Types 309 and 312 may be reversed without payment rows; every other type needs at least
        // one XS_CKCWB row or returns 3.
        if (orderType != 309 && orderType != 312) {
            if (DbUtils.queryInt(
                    "select 1 from xs_ckcwb where ckzbid = ? "
                    , new String[]{orderID.toString()}) == 0){
                return 3;
            }
        }

        // 本次整单所有收款流水的PRINTID
        UUID originPrintId = DbUtils.queryUuid("select printid from xs_ckzb where id = ?", new String[]{orderID.toString()});

        try {
            // 如果在父事务中，由父事务决定是否提交，这里只处理子事务
            if(!isParentTransaction){ DbUtils.beginTransaction2(); }

            UUID logId = GuidHelper.generateGuidNow(); // 红冲单ID

            BigDecimal sumPoint = BigDecimal.ZERO;

            // The order's JF is put back on the customer with its sign flipped, except for type
            // 304 where it is added as stored.
            BigDecimal jf = DbUtils.queryDecimal(" SELECT JF FROM XS_CKZB WHERE ID = ?", new String[]{orderID.toString()});

            // ==================================================
            // 回退门店积分
            // ==================================================
            DbUtils.executeStatement(" UPDATE XS_KHDA SET KHJF = KHJF + ?" + "WHERE ID = ?",
                    new String[]{ String.valueOf(orderType != 304 ? jf.negate() : jf), customerId.toString() });

            // ==================================================
            // 1.生成红冲新记录
            // ==================================================
            DbUtils.executeStatement(
                    " INSERT INTO XS_CKZB(ID,GSID,DDZBID, RKCKID, CKCKID, KHID, YWYID, CKLXID, RQ, BZ, CZRID, CZR, CKLXMC, SFSC,PRINTID,HJJE,KHYE,SJK,YSK,ML,KHJFXS,JF,HCDID, CLID,SKJE, SKFY,SKSKFS,PSYWYID,DJLX,mobileid,GCYWYID,JSKHID,djly,skfs,sfyzp,sfycx,sfytj,sfbj,ywycbje, sfyxy) "
                            + "SELECT  ?,GSID,DDZBID, RKCKID, CKCKID, KHID, YWYID, CKLXID, ?, '红冲', CZRID, CZR, CKLXMC, 0,PRINTID, "
                            + "-HJJE,-KHYE,-SJK,-YSK,-ML,KHJFXS,-JF, ?, ?,-SKJE,-SKFY,SKSKFS,PSYWYID,DJLX,mobileid,GCYWYID,JSKHID,djly,skfs,sfyzp,sfycx,sfytj,sfbj,-ywycbje, sfyxy "
                            + "FROM XS_CKZB WHERE ID = ? ", new String[]{logId.toString(), DateUtils.getNowDateTime(),orderID.toString(),
                            UserSession.getLoginUserId().toString(), orderID.toString()});

            // 2.修改原单
            // ==================================================
            DbUtils.executeStatement(" UPDATE XS_CKZB SET HCDID = ? WHERE ID = ? ", new String[]{orderID.toString(), orderID.toString()});

            // 4.找到出库单明细
            // ==================================================
            final ResultSet orderDetails = DbUtils.queryHelper(" SELECT * FROM XS_CKCB  WHERE CKZBID = ? ", new String[]{orderID.toString()});
            List<Row> orderDetailRows = orderDetails.getTable(0).getRows();
            writeLog("红冲", orderID.toString()+"，需红冲明细"+orderDetailRows.size()+"条",true);
            // Return values are discarded; these lookups run only for their side effects, if any.
            SalesmanInfo.findBySalesmanId(UserSession.getSalesmanGuid()); // 当前业务员
            Customer.findById(customerId);

            // ==================================================
            // 循环产品信息
            // ==================================================
            for(Row row : orderDetailRows){

                double detailsQty = row.getDouble("SL"); // 数量
                double detailsAmount = row.getDouble("JE"); // 金额
                UUID productBrandId = row.getUuid("PPID"); // 品牌
                UUID productId = row.getUuid("CPID"); // 明细产品
                UUID currentOrderDetailId = row.getUuid("ID"); // 明细ID
                UUID storeItemId = row.getUuid("CKCKID"); // 出库仓库
                UUID dhcbid = row.getUuid("dhcbid"); // 订货明细
                // Stock is adjusted below only when spsx is 0; other products skip the XS_KC
                // updates but still get a reversal line.
                int spsx = getSpsx(productId);

                UUID fhjhid = row.getUuid("fhjhid"); // 发货计划
                int sl = row.getInt("sl");

                String productName = DbUtils.queryStringArgs("select cpmc || ' ' || ggxh a from xs_cpda where id = ? "
                        , new String[]{productId.toString()});

                // 5.原单插入红冲
                // ==================================================
                DbUtils.executeStatement("INSERT INTO XS_CKCB (ID, CKZBID, DDZBID,DDCBID, CPID, SCRQ, SL, DJ, JE, XSLX, PPID,CXZBID,PromotionGroup,SLJFXS,JEJFXS,JF,CKCKID,XTDJ,isnew,jgjb,dyyscrq,hrscrq,dhcbid,dsl,zsl,xsl,ddw,zdw,xdw,xsdwlx,bz,ywycbj, fhjhid) "
                                + " SELECT ?, ?, DDZBID,DDCBID, CPID, SCRQ, -SL, DJ, -JE, XSLX, PPID,CXZBID,PromotionGroup,SLJFXS,JEJFXS,-JF,CKCKID,XTDJ,isnew,jgjb,dyyscrq,hrscrq,dhcbid,-dsl,-zsl,-xsl,ddw,zdw,xdw,xsdwlx,bz,ywycbj, fhjhid"
                                + " FROM XS_CKCB WHERE ID = ? "
                                , new String[]{GuidHelper.generateGuidNow().toString(), logId.toString(), currentOrderDetailId.toString()});

                // ---------------------
                if(!fhjhid.equals(GuidHelper.emptyGuid())){
                    ReturnPlan returnPlan = ReturnPlan.findById(fhjhid);
                    returnPlan.setRemainingQuantity(returnPlan.getRemainingQuantity().add(new BigDecimal(sl)));
                    returnPlan.saveRemainingChanges();

                    // 刷新协议统计
                    Agreement.refreshStatistics(returnPlan.getXyId());
                }
                // ---------------------

                // ==================================================
                // 3.1 按照当前销售日期数量
                // ==================================================
                if (spsx == 0) {
                    // Today's available stock for this product in the line's store, summed over
                    // all production dates, using the same formula as getStockBalance.
                    int saleDateQty = DbUtils.queryInt(" SELECT SUM(ZRKC + RKSL - CKSL + TZSL - ycksl) SL FROM XS_KC"
                                    + " WHERE CPID = ? AND CKID = ? AND RQ = ? ",
                            new String[]{productId.toString(), storeItemId.toString(), DateUtils.getTodayString()});

                    if (orderType == OrderType.TH.getCode()) {
                        // For TH and HH reversals the shortfall is only enforced outside salesman
                        // mode; the thrown exception rolls back the whole reversal.
                        if (saleDateQty < detailsQty && !UserSession.isSalesmanMode) {
                            throw new RuntimeException("【" + productName + "】退货红冲库存不足，不能红冲！");
                        }
                    } else if (orderType == OrderType.HH.getCode()) {
                        if (saleDateQty < detailsQty && !UserSession.isSalesmanMode) {
                            throw new RuntimeException("【" + productName + "】换货红冲库存不足，不能红冲！");
                        }
                    }

                    // 6.查询当天库存
                    Table stockTable= DbUtils.queryHelper("select id,scrq,cksl,rksl from xs_kc"+
                            " where CPID = ? AND CKID = ? AND RQ = ?", new String[] {productId.toString(), storeItemId.toString(),
                            DateUtils.getTodayString()}).getTable(0);

                    // No stock row dated today for the store aborts the reversal; lines are not
                    // created here.
                    if (stockTable.getRows().size() <= 0) {
                        throw new RuntimeException("【" + productName + "】在库存中没有发现，所需的产品。");
                    } else {
                        // HH reversal takes the swapped quantity out of the row whose production
                        // date matches hrscrq, falling back to the first row of the day when none
                        // matches.
                        if (orderType == OrderType.HH.getCode()) {
                            Row scrq = null;
                            for(Row item:stockTable.getRows()){
                                Date stDate = item.getDate("scrq");
                                Date hrscrq = row.getDate("hrscrq");
                                if(DateUtils.isSameDate(stDate, hrscrq)){
                                    scrq = item;break;
                                }
                            }

                            double rksl;
                            UUID scrkcid;
                            if(scrq != null){
                                rksl = scrq.getDouble("rksl");
                                scrkcid = scrq.getUuid("ID");
                            }else{
                                rksl = stockTable.getRows().get(0).getDouble("rksl");
                                scrkcid = stockTable.getRows().get(0).getUuid("ID");
                            }

                            // 把换出的数量从原来的入库里去除
                            DbUtils.executeStatement("UPDATE XS_KC SET rksl = ? WHERE ID = ?", new String[]{String.valueOf(rksl - detailsQty), scrkcid.toString()});

                            // 7.更新 --  目标库存添加
                            // -------------------------------------------------
                            if (storeId.equals(GuidHelper.emptyGuid())) {
                                throw new RuntimeException("换货单出库仓库id为空，不能红冲！");
                            } else {


                                Table stockTable2= DbUtils.queryHelper("select id,scrq,cksl from xs_kc"+
                                        " where CPID = ? AND CKID = ? AND RQ = ?", new String[] {productId.toString(), storeId.toString(),
                                        DateUtils.getTodayString()}).getTable(0);
                                // With no row for today a new one is inserted with CKSL = -qty,
                                // e.g. qty 5 gives CKSL -5, so available stock rises by 5.
                                if (stockTable2.getRows().size() <= 0) {
                                    DbUtils.executeStatement("insert into xs_kc(id,scrq,cksl,cpid,ckid,gsid,rq) values(?, ?, ?, ?, ?, ?,?)", new String[] {GuidHelper.generateGuidNow().toString(), row.getString("scrq"), "" + -detailsQty, productId.toString(),
                                            storeId.toString(), companyId.toString(), DateUtils.getTodayString()});
                                }else {
                                    // Matches the line's own scrq; if none matches the first row
                                    // of today is used, so the quantity may land on a different
                                    // production date.
                                    Row scrq2 = null;
                                    for (Row item : stockTable2.getRows()) {
                                        Date stDate = item.getDate("scrq");
                                        Date scrqdate = row.getDate("scrq");
                                        if (DateUtils.isSameDate(stDate, scrqdate)) {
                                            scrq2 = item;
                                            break;
                                        }
                                    }

                                    double cksl;
                                    UUID cksl2;
                                    if (scrq2 != null) {
                                        cksl  = scrq2.getDouble("cksl");
                                        cksl2 = scrq2.getUuid("ID");
                                    } else {
                                        cksl  = stockTable2.getRows().get(0).getDouble("cksl");
                                        cksl2 = stockTable2.getRows().get(0).getUuid("ID");
                                    }

                                    DbUtils.executeStatement("UPDATE XS_KC SET cksl = ? WHERE ID = ?",
                                            new String[]{String.valueOf(cksl - detailsQty), cksl2.toString()});
                                }
                            }
                            // --------------------------------------------

                        } else {
                            Row scrq = null;
                            for(Row item:stockTable.getRows()){
                                Date stDate = item.getDate("scrq");
                                Date scrqdate = row.getDate("scrq");
                                if(DateUtils.isSameDate(stDate, scrqdate)){
                                    scrq = item;break;
                                }
                            }
                            double cksl;
                            UUID cksl2;
                            if(scrq != null){
                                cksl = scrq.getDouble("CKSL");
                                cksl2 = scrq.getUuid("ID");
                            }else{
                                cksl  = stockTable.getRows().get(0).getDouble("CKSL");
                                cksl2 = stockTable.getRows().get(0).getUuid("ID");
                            }

                            // Type 304 adds the quantity to CKSL, all other types subtract it;
                            // e.g. CKSL 10 and qty 3 gives 13 for 304, 7 otherwise.
                            DbUtils.executeStatement("UPDATE XS_KC SET CKSL = ? WHERE ID = ?", new String[]{String.valueOf(cksl + (orderType == 304 ? detailsQty : -detailsQty)), cksl2.toString()});
                        }

                    }
                }

                // -----------------------------
                // 更新門店的导客库存
                // -----------------------------
                if (orderType == OrderType.ZDCXHH.getCode()) {
                    int xslx = row.getInt("xslx");

                    Row prd= queryProductById(productId).getRow(0);
                    int count = DbUtils.queryInt("SELECT COUNT(*) FROM XS_KHDHKC WHERE KHID= ? AND CPID = ? AND XSLX = ? "
                            , new String[]{customerId.toString(), productId.toString(),String.valueOf(xslx)});
                    // When the customer has no stock row for the product and its dkwlx is 2203,
                    // the update goes to the zcpid product instead.
                    if(count <= 0 && prd.getInt("dkwlx") == 2203){
                        productId = prd.getUuid("zcpid");
                    }

                    DbUtils.executeStatement(" UPDATE XS_KHDHKC SET SL= SL+ ?,JE =JE + ? WHERE KHID = ? AND PPID = ? AND CPID = ? AND XSLX = ? ",
                            new String[]{String.valueOf(detailsQty),String.valueOf(detailsAmount),customerId.toString(),productBrandId.toString(),productId.toString(),xslx + ""});

                    // 有订货明细时回退订单数量和金额
                    if(!dhcbid.equals(GuidHelper.emptyGuid()) && UserSession.isPaused){
                        // 减去订单金额
                        deductOrderBalance(deductRemainingStock(dhcbid,new BigDecimal(""+(-detailsQty)),new BigDecimal(""+(-detailsAmount))).getUuid("hhzbid"),new BigDecimal(""+(-detailsQty)),new BigDecimal(""+(-detailsAmount)));
                    }
                }
            }

            // Counts the reversal lines actually written; an empty original or any mismatch throws
            // so the transaction rolls back.
            int count = DbUtils.queryInt("select count(*) a from xs_ckcb where ckzbid = ? ", new String[]{logId.toString()});
            writeLog("红冲", "ckzbid:"+orderID.toString()+"，红冲明细："+count,true);
            if (orderDetailRows.size() <= 0 || count != orderDetailRows.size()) {
                throw new RuntimeException("红冲失败，红冲明细与原单明细不符，红冲失败！请重新进行红冲！或退出该模块再重试！");
            }

            // 更新客户报备单进行中数量
            updateReportCount(customerId, -1);

            // ==================================================
            // 7.插入收款明细、更新预收、更新品牌门店每日余额
            // ==================================================

            // 红冲下原订单收款的信息
            final ResultSet orderPayments = DbUtils.queryHelper(" SELECT * FROM XS_CKCWB WHERE CKZBID = ?", new String[] { orderID.toString() });
            final List<Row> payments = orderPayments.getTable(0).getRows();

            for (Row payment : payments) {

                DbUtils.executeStatement(" INSERT INTO XS_CKCWB (ID, CKZBID, PPID, HJJE, SJK, YSK, SYKHYE, ML, SFSC,SwipeAmount,SwipeFee, ZWYS, SwipeType,yskcbid, XSSKZPC,MJID ) "
                        + "SELECT  ?, ?, PPID, -HJJE, -SJK, -YSK, -SYKHYE, -ML, 0, -SwipeAmount,-SwipeFee, ZWYS, SwipeType,yskcbid, ?, MJID FROM XS_CKCWB WHERE ID = ? "
                        , new String[]{GuidHelper.generateGuidNow().toString(), logId.toString(), GuidHelper.emptyGuid().toString(), payment.getValue("ID").toString()});
                // ==================================================
                // 7.1 更新预收帐
                // ==================================================
                UUID ysId = payment.getUuid("yskcbid");
                // Payments tied to a prepayment give back their SYKHYE; unless ZWYS is 1 they then
                // skip the daily brand balance update.
                if (!ysId.equals(GuidHelper.emptyGuid())) {
                    updatePrepayBalance(ysId, payment.getDecimal("sykhye").negate());

                    if (payment.getInt("zwys") != 1) {
                        continue;
                    }
                }


                // ==================================================
                // 7.2 更新门店应款，根据品牌进行更新
                // ==================================================
                UUID productBrandId = payment.getUuid("ppId");
                double csSykhye = payment.getDouble("SYKHYE");
                double csYsk = payment.getDouble("YSK");

                String[] params = new String[]{ rootCustomerId.toString(), productBrandId.toString(), DateUtils.getTodayString() };
                double saleSk = 0;
                double saleIsk = 0;
                double saleJrye = 0;

                // The daily balance row for root customer, brand and today is read, deleted and
                // reinserted with adjusted totals; missing rows start from zero.
                ResultSet resultSet = DbUtils.queryHelper(" SELECT JRYE,JRYSK, JRYISK FROM XS_PPKHYE WHERE KHID = ? AND PPID = ?"
                        + "AND RQ = ?", params);
                Table table = resultSet.getTable(0);

                if (table.getRows().size() > 0) {
                    Row rs = table.getRows().get(0);
                    saleSk=rs.getDouble("JRYSK");
                    saleIsk=rs.getDouble("JRYISK");
                    saleJrye=rs.getDouble("JRYE");
                }

                DbUtils.executeStatement(" DELETE FROM XS_PPKHYE WHERE KHID = ? AND PPID = ? AND RQ = ? ", params);

                // When ZWYS is set, the YSK amount is treated as customer balance and YSK is
                // cleared.
                if (payment.getBoolean("ZWYS")) {
                    csSykhye += csYsk;
                    csYsk = 0;
                }

                // For XS and CLXS orders the sign of both amounts is flipped; e.g. YSK 100, SYKHYE
                // 20 on an XS order gives ymoney -120, so JRYE rises by 120.
                double hjje = orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? -csYsk : csYsk;
                double ymoney = (orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? -csSykhye : csSykhye) + hjje;
                BigDecimal newYe = NumberUtils.scaleDouble(saleJrye - ymoney, 2); // 累加ye
                String id = GuidHelper.generateGuidNow().toString();

                params = new String[]{ id, DateUtils.getTodayString(), companyId.toString(), rootCustomerId.toString(), productBrandId.toString(),newYe.toString() ,
                        String.valueOf(saleSk - (orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? -csSykhye : csSykhye)),
                        String.valueOf(saleIsk - (orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? csYsk : -csYsk)) };

                DbUtils.executeStatement(" INSERT INTO XS_PPKHYE(ID, RQ , GSID, KHID, PPID, JRYE,JRYSK,JRYISK) VALUES (?, ? , ?, ?, ?, ?,?, ?) ", params);
            }

            // Resets SYJE on the prepayment tied to a ZWYS payment with nonzero YSK; only the
            // first such row is taken.
            DbUtils.executeStatement("update cw_cqkdzbhis set syje = 0 where id = ? ", new String[] { DbUtils.queryUuid("select yskcbid from xs_ckcwb " +
                    "where ckzbid = ? and ysk <> 0 and zwys = 1 ", new String[]{orderID.toString()}).toString() });


            // 9.红冲同一打印单号下未红冲的欠款单
            // ==================================================
            List<Row> cqrows = DbUtils.queryHelper("select id from cw_cqkdzb where printid = ? and hcdid = '00000000-0000-0000-0000-000000000000'",new String[]{originPrintId.toString()}).getTable(0).getRows();
            for (Row cqrow : cqrows) {
                // Each open debt row is reversed with its nested flag false.
                reversePayment(cqrow.getUuid("id"),false);
            }

            // 不为父事务时独自提交事务，否则让父事务决定是否提交。
            if(!isParentTransaction){
                DbUtils.commitTransaction();
            }
            return 2;
        } catch (Exception e) {
            // A nested call leaves rollback to the caller and only rethrows.
            if(!isParentTransaction){
                DbUtils.rollbackTransaction();
            }
            throw e;
        }

    }



    /**
     * 根据条件获取发货计划列表
     *
     * @param year 计划年份
     * @param month 计划月份
     * @param xyId 协议ID
     * @return 发货计划表
     */
    public static Table getDeliveryPlans(int year, int month, UUID xyId)
    {
        String sql = "SELECT * FROM XY_FHJH WHERE XYID = ? AND year = ? AND month = ? and sfzf = '0'  ORDER BY LX ASC ";
        ResultSet resultSet = DbUtils.queryHelper(sql,
                new String[]{ xyId.toString(), String.valueOf(year), String.valueOf(month) });

        return resultSet.getTable(0);
    }

    /**
     * 根据ID和类型获取配置
     *
     * @return 配置表
     */
    public static Table getConfigByIds(String ids,int type)
    {
        // Each comma-separated id becomes its own bind parameter; surrounding single quotes are
        // stripped so quoted and bare lists give the same query.
        String[] parts = ids.split(",");
        String[] args = new String[parts.length + 1];
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1);
            }
            args[i] = part;
            marks.append(i == 0 ? "?" : ",?");
        }
        // The type is bound last, after the id placeholders, matching the order of the generated
        // SQL.
        args[parts.length] = String.valueOf(type);
        String sql = ValueHelper.concatThree("SELECT * FROM XT_MJCS WHERE id in (",marks.toString(),
                ") AND LX = ? and sfzf = 0 ");
        ResultSet resultSet = DbUtils.queryHelper(sql, args);

        return resultSet.getTable(0);
    }

    /**
     * Returns one row per outbound document, deposit, receipt or swipe payment, merged by UNION
     * ALL. The outer SELECT picks columns by name, so every branch must alias its columns to the
     * same seventeen names, and the branches must line up column by column.
     */
    public static Table queryOutbound(String tenantId, Date from, Date to, boolean includeRed, int type) {
        // All four LIKE parameters receive the same %tenantId% pattern. The ? = '%%' test matches
        // every row only when tenantId is empty.
        return DbUtils.queryHelper(
            "SELECT ID,RQ, HJJE, SJK, YSK, KHMC, KHLBMC, ML,KHBH,CKLXID,KHYE, KHID, HCDID, SKJE, SKFY,CKLXMC, ZJM  FROM ("
                // type 1 takes the amounts from the outbound header, otherwise from the outbound lines
                + (type == 1
                ? "SELECT DISTINCT A.ID ID, A.RQ RQ, A.HJJE HJJE, A.SJK SJK, A.YSK YSK, B.KHMC KHMC, D.KHLBMC KHLBMC, A.ML ML, B.KHBH KHBH, A.CKLXID CKLXID, A.KHYE KHYE, A.KHID KHID, A.HCDID HCDID, (CASE A.CKLXID WHEN '304' THEN -A.SKJE ELSE A.SKJE END) AS SKJE, A.SKFY SKFY, A.CKLXMC CKLXMC,B.ZJM ZJM  FROM XS_CKZB A INNER JOIN XS_CKCWB C ON C.CKZBID = A.ID "
                + "LEFT JOIN XS_KHDA B ON A.KHID = B.ID LEFT JOIN XS_KHLB D ON D.ID = B.KHLBID "
                + "WHERE (A.CKLXID = 303 OR A.CKLXID = 304 OR A.CKLXID = 312 OR A.CKLXID = 314 OR A.CKLXID = 315 OR A.CKLXID = 316 OR A.CKLXID = 309 or A.CKLXID = 317) "
                : "SELECT A.ID ID, A.RQ RQ, C.JE HJJE, A.SJK SJK, A.YSK YSK, B.KHMC KHMC, D.KHLBMC KHLBMC, A.ML ML, B.KHBH KHBH, A.CKLXID CKLXID, A.KHYE KHYE, A.KHID KHID, A.HCDID HCDID, A.SKJE SKJE, A.SKFY SKFY, A.CKLXMC CKLXMC,B.ZJM ZJM  FROM XS_CKZB A INNER JOIN XS_CKCB C ON C.CKZBID = A.ID "
                + "LEFT JOIN XS_KHDA B ON A.KHID = B.ID LEFT JOIN XS_KHLB D ON D.ID = B.KHLBID " +
                "WHERE (A.CKLXID = 303 OR A.CKLXID = 304 OR A.CKLXID = 312 OR A.CKLXID = 314 OR A.CKLXID = 315 OR A.CKLXID = 316 OR A.CKLXID = 309 or A.CKLXID = 317) ")
                +
                "UNION ALL SELECT A.ID ID, B.RQ RQ, A.HJJE HJJE, A.SJK SJK, 0 YSK,IFNULL(C.KHMC,'') KHMC, IFNULL(E.KHLBMC,'') KHLBMC, 0 ML,C.KHBH KHBH, D.LX CKLXID,0 KHYE, C.ID KHID, B.HCDID HCDID,(CASE B.CKLXID WHEN '304' THEN -A.SWIPEAMOUNT ELSE A.SWIPEAMOUNT END) AS SKJE, A.SWIPEFEE SKFY,D.MC CKLXMC,C.ZJM ZJM  FROM XS_CKCWB A INNER JOIN XS_CKZB B ON A.CKZBID = B.ID LEFT JOIN XS_KHDA C ON C.ID = B.KHID LEFT JOIN XS_KHLB E ON E.ID = C.KHLBID LEFT JOIN XT_MJCS D ON D.ID = A.MJID WHERE A.MJID IN ('2901','2902') "
                +
                " UNION ALL SELECT A.ID ID, A.RQ RQ, SUM(B.HJJE) HJJE, SUM(B.SJK) SJK, SUM(B.YSK) YSK, IFNULL(C.KHMC,'') || (CASE A.HCDID WHEN '00000000-0000-0000-0000-000000000000' THEN '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC, B.ML ML, IFNULL(C.KHBH,'') KHBH,1906 CKLXID, SUM(B.SYKHYE) KHYE,A.KHID KHID, A.HCDID HCDID, SUM(B.SWIPEAMOUNT) SKJE, SUM(B.SWIPEFEE) SKFY, '订还货'CKLXMC, C.ZJM ZJM  FROM XS_HHDD A INNER JOIN XS_CKCWB B ON A.ID = B.CKZBID LEFT JOIN XS_KHDA C ON C.ID = A.KHID LEFT JOIN XS_KHLB D ON D.ID = C.KHLBID WHERE B.YSKCBID = '00000000-0000-0000-0000-000000000000' GROUP BY A.ID "
                +
                "UNION ALL SELECT A.ID ID, B.RQ RQ, CASE A.KXLB WHEN 0 THEN -SUM(A.JE)ELSE SUM(A.JE+A.YHJE+A.SKJE+A.YiSK) END AS HJJE,CASE WHEN A.SFZWYSK = 1 THEN 0 WHEN A.KXLB = 0 THEN -SUM(A.JE) ELSE SUM(A.JE) END AS SJK, SUM(A.YiSK) YSK,IFNULL(C.KHMC,'') || (CASE WHEN A.HCDID = '00000000-0000-0000-0000-000000000000' then '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC,SUM(A.YHJE) ML, IFNULL(C.KHBH,'') KHBH, CASE A.KXLB  WHEN 1 THEN  1928 WHEN 2 THEN 1933 ELSE 1913 END AS CKLXID,0 KHYE,B.KHID KHID, A.hcdid HCDID, SUM(A.SKJE) SKJE,SUM(A.SKFY) SKFY, CASE A.KXLB  WHEN 1 THEN '收预收款' WHEN 2 THEN '收欠款' ELSE E.KMMC END || (CASE A.SFZWYSK WHEN 1 THEN '-转预收' ELSE '' END) AS CKLXMC,C.ZJM ZJM FROM CW_SFKCB A INNER JOIN CW_SFKZB B ON A.SFKZBID =  B.ID LEFT JOIN XS_KHDA C ON C.ID = B.KHID LEFT JOIN XS_KHLB D ON D.ID = C.KHLBID LEFT JOIN CW_KM E ON A.KMID = E.ID GROUP BY B.ID,A.KXLB,A.HCDID,A.KMID "
                +
                " UNION ALL SELECT ID, RQ, SUM(JE) JE,SUM(SJK) SJK,SUM(YSK) YSK,KHMC,KHLBMC,sum(ML) ml,KHBH,CKLXID,KHYE,KHID,HCDID,SUM(SKJE) SKJE,SUM(SKFY)SKFY,CKLXMC,ZJM FROM( SELECT A.[ID] ID, A.[CZRQ] RQ, CASE WHEN LX = '1913' THEN -A.[JE] ELSE A.[JE] END AS JE, CASE WHEN B.[SFZWYSK] = 1 THEN 0 WHEN A.[LX] = '1913' THEN -A.[SJJE] ELSE A.[SJJE] END AS SJK, CASE WHEN A.[LX] = '1913' THEN -A.[YSK] ELSE A.[YSK] END AS YSK, IFNULL(C.KHMC,'') || (CASE WHEN A.HCDID = '00000000-0000-0000-0000-000000000000' then '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC, CASE WHEN A.[LX] = '1913' THEN -A.[YHJE] ELSE A.[YHJE] END AS ML, IFNULL(C.KHBH,'') KHBH, A.[LX] CKLXID,0 KHYE,A.[WLDWID] KHID, A.[HCDID] HCDID, CASE WHEN A.[LX] = '1913' THEN -A.SKJE ELSE A.SKJE END AS SKJE,A.SKFY SKFY, CASE LX WHEN '1928' THEN '收预收款' WHEN '1933' THEN '收欠款' ELSE E.[KMMC] END || (CASE B.SFZWYSK WHEN 1 THEN '-转预收款' ELSE '' END) AS CKLXMC, C.ZJM ZJM, A.PRINTID PRINTID,A.LX LX,B.KMID,B.[SFZWYSK] FROM [CW_CQKDZB] A INNER JOIN [CW_CQKDCB] B ON A.[ID] = B.[ZBID] LEFT JOIN [XS_KHDA] C ON C.[ID] = A.[WLDWID] LEFT JOIN [XS_KHLB] D ON D.[ID] = C.[KHLBID] LEFT JOIN [CW_KM] E ON B.[KMID] = E.[ID] GROUP BY A.id ) a GROUP BY PRINTID,LX,KMID,sfzwysk, hcdid "
                +
                " UNION ALL SELECT A.ID ID, A.RQ RQ, A.YJJE HJJE, A.XJJE SJK, 0.00 YSK, IFNULL(C.KHMC,'') || (CASE B.HCDID WHEN '00000000-0000-0000-0000-000000000000' THEN '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC, 0.00 ML, IFNULL(C.KHBH,'') KHBH,1000 CKLXID, 0.00 KHYE, A.KHID KHID, B.HCDID, A.SKJE SKJE, A.SKFY SKFY, '客户押金' CKLXMC, C.ZJM ZJM  FROM XY_CLXY_CW A INNER JOIN XY_CLXY B ON B.ID = A.XYID LEFT JOIN XS_KHDA C ON C.ID = A.KHID LEFT JOIN XS_KHLB D ON D.ID = C.KHLBID "
                +
                " ) WHERE (? = '%%' OR KHMC LIKE ? OR ZJM LIKE ? OR KHBH LIKE ? ) AND RQ >= ? AND RQ <= ? " +
                (includeRed ? "" : "and hcdid = '00000000-0000-0000-0000-000000000000' ") +
                "ORDER BY RQ, (case cklxid when 1928 then 0 when 1933 then 1 else 2 end) ",
            new String[]{
                ValueHelper.concatThree("%", tenantId, "%"),
                ValueHelper.concatThree("%", tenantId, "%"),
                ValueHelper.concatThree("%", tenantId, "%"),
                ValueHelper.concatThree("%", tenantId, "%"),
                DateUtils.format2(from, "yyyy-MM-dd HH:mm:ss"),
                DateUtils.format2(to, "yyyy-MM-dd HH:mm:ss")
            }
        ).getTable(0);
    }

    public static Table queryProductsWithDiscount(
        String keyword,
        UUID customerId,
        double earliestProfitRate,
        double maxProfitRate,
        double rejectProfitRate,
        double rejectApplyRate,
        int saleType
    ) {
        // Delegates with an empty GUID in the second position. Every other argument is passed
        // through unchanged.
        return queryCustomersNearby(
            keyword,
            GuidHelper.emptyGuid(),
            customerId,
            earliestProfitRate,
            maxProfitRate,
            rejectProfitRate,
            rejectApplyRate,
            saleType);
    }

    /**
     * Lists the products on this customer's archived order lines that still have a quantity left.
     * The first branch matches a product directly. The second branch reaches products through
     * their zcpid parent when the ordered item has dkwlx 2202. Rows with no brand are excluded by
     * f.id is not null.
     */
    public static Table queryProductsForCustomer(String tenantId, UUID customerId, UUID warehouseId) {
        // The returned ids are pasted straight into two IN (...) lists in each branch, so they
        // must already be a comma-separated list that is valid SQL.
        StringBuilder productIds = findProductIdsByCode(tenantId);
        // With no ids the IN lists would be empty, which is an SQL syntax error, so an empty table
        // is returned instead of running the query.
        if (productIds.length() <= 0) {
            return new Table();
        }

        // Price is the remaining amount divided by the remaining quantity. For example, syje 30
        // and sysl 4 gives 7.5 once the value is cast to float. Without the cast, integer division
        // would give 7. The sysl > 0 filter keeps the divisor from being zero.
        String sql =
            "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(i.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sysl XSQuantity, (cast(g.syje as float) / g.sysl) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' ddcbid,'' ddzbid,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, 0 isnew,0 JF, 0 DSL, 0 XSL, (cast(g.syje as float) / g.sysl) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX, "
                + " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
                + "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n "
                + "from xs_hhddcbhis g Left JOIN XS_CPDA A on a.id = g.cpid  LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0   left JOIN XS_PP  F ON F.ID = E.PPID  left JOIN xs_kc  I ON G.cpid = i.cpid and i.ckid = ?  left join xs_hhddhis j on j.id = g.hhzbid  WHERE g.sysl > 0  and (a.dkwlx = 2201 or a.dkwlx = 2203)"
                + "AND ((A.ID IN ("
                + productIds
                + ")) or (a.zcpid in ("
                + productIds
                + ") and a.dkwlx = 2203)) and j.khid = ?  and f.id is not null "
                +

                "union all "
                + "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(i.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sysl XSQuantity, (g.syje / g.sysl*1.0) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' ddcbid,'' ddzbid,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, 0 isnew,0 JF, 0 DSL, 0 XSL, (g.syje / g.sysl*1.0) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh,  0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,K.YWYCBJ YWYCBJ,K.SPSX SPSX, "
                + " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
                + " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n "
                + "from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id Left JOIN XS_CPDA A on a.zcpid = k.id and a.dkwlx <> 2202  LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0   left JOIN XS_PP  F ON F.ID = E.PPID  left JOIN xs_kc  I ON G.cpid = i.cpid and i.ckid = ?  left join xs_hhddhis j on j.id = g.hhzbid  WHERE g.sysl > 0 AND ((A.ID IN ("
                + productIds
                + ")) or (a.zcpid in ("
                + productIds
                + ") and a.dkwlx = 2203))and j.khid = ?  and f.id is not null and k.dkwlx = 2202 ";

        // The order of these values must match the ? placeholders in the SQL text: customer,
        // customer and warehouse, then customer for the first branch, and the same four again for
        // the union branch. Adding or moving a placeholder shifts every later binding.
        String[] parameters = new String[]{
            customerId.toString(),
            customerId.toString(),
            warehouseId.toString(),
            customerId.toString(),
            customerId.toString(),
            customerId.toString(),
            warehouseId.toString(),
            customerId.toString()
        };

        // Products already sold to this customer come first when the setting is on
        boolean sortByHistorySale = AppConfig.isHistorySaleTopShow();
        // The ORDER BY is added after the UNION ALL, so it sorts the merged rows of both branches.
        // The lsxs column is 1 when this customer appears on a current or archived outbound line
        // for the product, so sorting it descending puts those products first.
        sql = sql
            + (sortByHistorySale
            ? " order by lsxs desc, productName COLLATE LOCALIZED asc"
            : " order by productName COLLATE LOCALIZED asc");

        // Only the first result table is used.
        return DbUtils.queryHelper(sql, parameters).getTable(0);
    }
    /**
     * Returns a customer list whose filter depends on lbid. AppConfig.uuidDelta filters by a
     * longitude/latitude box, AppConfig.uuidTheta selects rows with AliLat <= 0 and AliLng <= 0,
     * and any other value filters by category and search text. page is zero-based with 20 rows per
     * page, and -1 returns every row.
     */
    public static Table queryCustomersNearby(String searchText, UUID flbid, UUID lbid,
                                             double longitudearea1, double longitudearea2,
                                             double latitudearea1, double latitudearea2, int page) {
        String commandText;
        List<String> params = new ArrayList<>();

        // In this branch searchText, flbid and the category filter are ignored. Only the four box
        // bounds are bound.
        if (lbid.equals(AppConfig.uuidDelta)) //周边客户
        {
            // zhbfsj falls back to '2000-01-01' when a customer has no xs_ywykqcb row, so callers
            // always get a date. distance is a constant placeholder value and picpath is always
            // empty.
            commandText = "" +
                    " SELECT DISTINCT khda.id, khda.khmc, khda.khbh, khda.xxdz, khda.bfzq,\n" +
                    "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, \n" +
                    "KHDA.AliLat, KHDA.AliLng, KHDA.khlbid, KHDA.BMQYID, KHDA.dh, khda.zjm," +
                    "KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr, \n" +
                    " KHLB.KHLBMC, 999999.99 distance,'' picpath" +
                    " FROM [XS_KHDA] KHDA" +
                    " LEFT JOIN XS_KHLB KHLB" +
                    " ON KHDA.KHLBID = KHLB.ID" +
                    " WHERE KHDA.SFZF = 0 AND AliLng >= ? and AliLng <= ? and AliLat >= ? and AliLat <= ? and khda.id in  "
                    + buildCustomerIdSubquery();

            // These four are added in the same order as the placeholders: min longitude, max
            // longitude, min latitude, max latitude. Swapping a pair turns the range into an empty
            // box.
            params.add(String.valueOf(longitudearea1));
            params.add(String.valueOf(longitudearea2));
            params.add(String.valueOf(latitudearea1));
            params.add(String.valueOf(latitudearea2));

            commandText += " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc ";

            if (page > -1) //page传-1不分页
            {
                // Offset is page * 20, so page 0 gives offset 0 and page 3 gives offset 60.
                commandText = commandText + " limit " + 20 + " offset " + (page * 20) + " ";
            }
        } else if (lbid.equals(AppConfig.uuidTheta)) {
            // This branch binds no parameters. The coordinate condition is written into the SQL as
            // literals.
            String sqlPart1 = " SELECT DISTINCT KHDA.id, KHDA.khmc, KHDA.khbh, KHDA.xxdz, KHDA.bfzq," +
                    "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, " +
                    "KHDA.AliLat, KHDA.AliLng, KHDA.khlbid, KHDA.BMQYID, KHDA.dh, KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr, khda.zjm, " +
                    "KHLB.KHLBMC, 999999.99 distance,'' picpath" +
                    " FROM [XS_KHDA] KHDA" +
                    " LEFT JOIN XS_KHLB KHLB" +
                    " ON KHDA.KHLBID = KHLB.ID" +
                    " WHERE KHDA.SFZF = 0 AND AliLat <= 0 and AliLng <= 0 and khda.id in  "
                    + buildCustomerIdSubquery();

            commandText = sqlPart1 + " ORDER BY UPPER(ZJM), khmc COLLATE LOCALIZED asc ";

            if (page > -1) //page传-1不分页
            {
                commandText = commandText + " limit " + 20 + " offset " + (page * 20) + " ";
            }
        } else {
            // Each "col = ? or ? = zero-UUID" pair turns a filter off when the second value is the
            // all-zero UUID. The "'%%' = ?" test matches every row when the search text is empty,
            // because the pattern then becomes "%%".
            String sqlPart1 = " SELECT DISTINCT KHDA.id, KHDA.khmc, KHDA.khbh, KHDA.xxdz, KHDA.bfzq," +
                    "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, " +
                    "KHDA.AliLat, KHDA.AliLng, " +
                    " KHDA.khlbid, KHDA.BMQYID, KHDA.dh, KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr, khda.zjm, " +
                    " KHLB.KHLBMC, 999999.99 distance,'' picpath" +
                    " FROM [XS_KHDA] KHDA" +
                    " LEFT JOIN XS_KHLB KHLB" +
                    " ON KHDA.KHLBID = KHLB.ID" +
                    " WHERE ((KHLB.flbid = ? or ? ='00000000-0000-0000-0000-000000000000') and (KHDA.KHLBID = ? or ? ='00000000-0000-0000-0000-000000000000'))"
                    + "AND KHDA.SFZF = 0" +
                    " AND ('%%' = ?" +
                    " OR  [KHMC] LIKE ? " +
                    " OR  [KHBH] LIKE ? " +
                    " OR  [SPKH] LIKE ? " +
                    " OR  [DH]   LIKE ? " +
                    " OR  [LXR]  LIKE ? " +
                    " OR  [ZJM] LIKE ? ) " +
                    " and khda.id in  " + buildCustomerIdSubquery();
            // With non-empty search text, all three category placeholders and typeId get the zero
            // UUID, so the search covers every category. With empty search text, the flbid and
            // lbid filters apply instead. This gives 12 parameters in total: 4 category values,
            // then 8 patterns.
            String typeId;
            if (!searchText.equals("")) {
                typeId = "00000000-0000-0000-0000-000000000000";
                params.add("00000000-0000-0000-0000-000000000000");
                params.add("00000000-0000-0000-0000-000000000000");
                params.add("00000000-0000-0000-0000-000000000000");
            } else {
                typeId = lbid.toString();
                params.add(flbid.toString());
                params.add(flbid.toString());
                params.add(lbid.toString());
            }
            // typeId fills the fourth placeholder, which is the "? = zero-UUID" half of the
            // KHDA.KHLBID test.
            params.add(typeId);
            // Eight copies are needed: the first feeds the '%%' comparison and the other seven
            // feed the LIKE columns KHMC, KHBH, SPKH, DH, LXR and ZJM. searchText is wrapped in %
            // without escaping, so % or _ typed by the user acts as a wildcard.
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            commandText = sqlPart1 + " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc ";

            if (page > -1) //page传-1不分页
            {
                commandText = commandText + " limit " + 20 + " offset " + (page * 20) + " ";
            }
        }

        // Only field 0 of the helper's result is returned.
        return DbUtils.queryHelper(commandText, params.toArray(new String[0])).getTable(0);
    }

    //补充产品信息STS=0， 促销品信息STS=1
    public static Table queryProductsByType(String searchText, UUID flbid, UUID lbid, int sts) {
        // sts 1 reads from XS_JPCPDA with its category table XS_JPCPLB and no brand join, so
        // BrandId and BrandName are constant 0. sts 0 reads from XS_CPDA, joins the active brand
        // link, and also requires a.spsx = 0. Both exclude DKWLX 2202 and use GROUP BY A.ID, so
        // each product appears once.
        String commandText;
        if (sts == 1) {
            commandText =
                    "SELECT 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            " A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            " A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            " 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld, 0 BrandId, 0 BrandName," +
                            " a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid," +
                            " A.TM barcode," +
                            " 0 PdClm , 0 PdZt , 0 PDLX , '' bz  , '' PromotionID," +
                            "A.JPCPLBID CPLBID,JPCPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ" +
                            " FROM XS_JPCPDA A" +
                            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                            " LEFT JOIN XS_JPCPLB JPCPLB ON A.JPCPLBID = JPCPLB.ID" +
                            " WHERE A.SFZF = 0 AND A.DKWLX <> 2202 AND (A.JPCPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) " +
                            " and (JPCPLB.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                            " GROUP BY A.ID  order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";

        } else if (sts == 0) {
            commandText =
                    "SELECT 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            " A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            " A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            " 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName," +
                            " a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid," +
                            " A.TM barcode," +
                            " 0 PdClm , 0 PdZt , 0 PDLX , '' bz  , '' PromotionID," +
                            " A.CPLBID CPLBID, CPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ" +
                            " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID" +
                            " WHERE A.SFZF = 0 and a.spsx = 0 AND A.DKWLX <> 2202" +
                            " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) " +
                            " and  (cplb.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " GROUP BY A.ID  order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";
        } else {
            commandText = null;
        }

        // An empty searchText gives "%%", which satisfies the '%%' = ? test and disables the text
        // filter.
        String finalSearchText = "%" + searchText + "%";

        // There are 12 values, in placeholder order. First is lbid twice for the category test.
        // Next are 8 patterns: one for the '%%' test and seven for the LIKE columns ZJM, CPBH, TM,
        // CPMC, ZJTM, zdwtm and GGXH. Last is flbid twice for the parent-category test. Both SQL
        // variants share this order, so any edit to one variant's WHERE clause must keep it.
        // Passing the zero UUID for lbid or flbid disables that filter.
        List<String> params = Arrays.asList(
                lbid.toString(),
                lbid.toString(),
                finalSearchText, finalSearchText, finalSearchText, finalSearchText,
                finalSearchText, finalSearchText, finalSearchText, finalSearchText,
                flbid.toString(),
                flbid.toString()
        );

        return DbUtils.queryHelper(commandText, params.toArray(new String[0])).getTable(0);
    }

    /**
     * Lists up to 100 products for a customer. The lsxs column is 1 when the product appears in a
     * record in xs_ckzb/xs_ckcb, or in their history tables, for khid, and 0 otherwise.
     */
    public static Table queryProductsForCustomer(String searchText, UUID flbid, UUID cplbid, UUID khid) {
        String commandText;
        // The order follows the placeholders as they appear in the text. khid comes first twice,
        // because the lsxs subqueries sit in the select list before the WHERE clause. Then come
        // cplbid twice, flbid twice, and the two search patterns.
        List<String> params = Arrays.asList(
                khid.toString(),
                khid.toString(),
                cplbid.toString(),
                cplbid.toString(),
                flbid.toString(),
                flbid.toString(),
                "%" + searchText + "%",
                "%" + searchText + "%");

        // The two SQL texts differ only in ordering. When the flag is set, products with lsxs = 1
        // are sorted first.
        if (AppConfig.isHistorySaleTopShow()) {
            // The self-join on cpda matches a's zcpid product, or a itself when sffkwglkc = '1'.
            // The first search pattern is tested against that joined product's concatenated
            // fields. The second pattern checks a's own fields, but only when sffkwglkc = '0'.
            // Concatenating the columns means a match can span two adjacent fields, for example
            // the end of ZJM and the start of CPBH.
            commandText =
                    "SELECT distinct 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                            "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                            "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS," +
                            "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                            "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj," +
                            "A.ZJM ZJM, '' bz ,0 OldQuantity  ,a.clzdsj clzdsj ,a.clzgsj clzgsj," +
                            "a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq," +
                            "a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb," +
                            " '' dhcbid, '' hhbh,0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG," +
                            " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW," +
                            "A.YWYCBJ YWYCBJ, A.SPSX SPSX," +
                            " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else (case" +
                            " (select 1 from xs_ckzbhis where id in " +
                            "(select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else 0 end) end) as lsxs," +
                            " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                            " b.cplbmc as cplbmc, A.dybzq dybzq" +
                            " FROM XS_CPDA A" +
                            " INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id))" +
                            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
                            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
                            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
                            " left join xs_cplb b on b.id = a.cplbid" +
                            " WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')" +
                            " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (b.FLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " +
                            " order by lsxs desc, a.zcpid, a.dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc" +
                            " limit 0, 100";
        } else {
            commandText =
                    "SELECT distinct 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                            "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                            "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS," +
                            "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                            "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj," +
                            "A.ZJM ZJM, '' bz ,0 OldQuantity  ,a.clzdsj clzdsj ,a.clzgsj clzgsj," +
                            "a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq," +
                            "a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb," +
                            " '' dhcbid, '' hhbh,0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG," +
                            " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW," +
                            "A.YWYCBJ YWYCBJ, A.SPSX SPSX," +
                            " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else (case" +
                            " (select 1 from xs_ckzbhis where id in " +
                            "(select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else 0 end) end) as lsxs," +
                            " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                            " b.cplbmc as cplbmc, A.dybzq dybzq" +
                            " FROM XS_CPDA A" +
                            " INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id))" +
                            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
                            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
                            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
                            " left join xs_cplb b on b.id = a.cplbid" +
                            " WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')" +
                            " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (b.FLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " +
                            " order by  a.zcpid, a.dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc" +
                            " limit 0, 100";
        }


        return DbUtils.queryHelper(commandText, params.toArray(new String[0])).getTable(0);
    }

    /**
     * Returns at most 100 product rows matching queryText, with the stock of warehouseId, as the
     * first table of the query result. Every UUID argument is converted with toString(), so a null
     * id throws a NullPointerException before any query runs. The all-zero UUID means "no filter"
     * for mainCategoryId and parentCategoryId.
     */
    public static Table searchProducts(String queryText, UUID parentCategoryId, UUID mainCategoryId, UUID warehouseId, boolean historyMode, boolean parentOnly, UUID customerId, boolean includeAllOldRows) {
        // With includeAllOldRows, rows are not grouped, so a product can appear once per matching
        // XS_KC row, each with its own produce date. Without it, the product's stock rows are
        // merged into one row.
        if (includeAllOldRows) {
            // Placeholders are bound by position, in the order they appear in the text. Here that
            // is khid twice (in lsxs), CKID (in the KC join), CPLBID twice, the two LIKE patterns,
            // then FLBID twice. The params list below must follow that order exactly. kykc is the
            // available stock, for example ZRKC 10 + RKSL 5 - CKSL 3 + TZSL 0 - YCKSL 2 = 10. lsxs
            // is 1 when the customer appears on any matching XS_CKZB or XS_CKZBHIS record, and 0
            // otherwise.
            String sql = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel,"
                + "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId,D.JLDWMC AS ProductSmallUnitName,"
                + "A.ZLHSBL ProductConvertRate,ifnull(kc.scrq,'2000-01-01') ProduceDate,1201 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount,"
                + "A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup, 0 IsModel,"
                + "0 TeamNum, '' PromotionItemId, 0 PromotionType,A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,"
                + "0 JF, 0 DSL, 0 XSL, 0 XTDJ,"
                + "'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,"
                + "a.[zjldwid] zjldwid," +
                "ifnull(h.jldwmc,'') zjldw,"
                + "a.[zjhsbl] zjhsbl,"
                + "a.[zdsj] zdsj, A.ZJM ZJM, '' bz,"
                + "0 OldQuantity," +
                "a.clzdsj clzdsj," +
                "a.cplbid as cplbid," +
                "b.flbid as flbid, " +
                "'2000-01-01' hrscrq," +
                "'2000-01-01' dyyscrq," +
                "a.zjtm zjtm," +
                "a.zdwtm zdwtm," +
                "a.zcpid zcpid," +
                "0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb," +
                " '' dhcbid," +
                "'' hhbh, 0 zsl," +
                " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx ,(kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL- kc.ycksl) kykc, " +
                "a.zgsj zgsj, a.clzgsj clzgsj, a.sfxsnxgjg sfxsnxgjg,a.sfthnxgjg sfthnxgjg,a.mrxsdw mrxsdw, a.mrdydw mrdydw, a.spsx spsx," +
                "a.YWYCBJ YWYCBJ," +
                " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) " +
                "and khid = ? "+
                "limit 0,1) when 1 then" +
                " 1 else" +
                " (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) " +
                "and khid = ? "+
                "limit 0,1) when 1 then" +
                " 1 else" +
                " 0 end) end) as lsxs," +
                " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                " b.cplbmc cplbmc, A.dybzq dybzq, A.dkwlx dkwlx" +
                " From xs_cpda a "
                + "INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                + "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                + " INNER JOIN XS_PP F ON F.ID = E.PPID "
                + "LEFT JOIN XS_KC KC ON (case when a.sffkwglkc = '1' then KC.CPID = a.ID else KC.CPID = cpda.ID end ) AND KC.CKID = ? "
                + "left join xs_cplb b on b.id = a.cplbid"
                + " WHERE A.SFZF = 0 " +
                "AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') " +
                "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') and f.sfzf = 0 ";
            // Outside history mode, only products with positive available stock or SPSX = 1 are
            // kept. The filter is appended before any UNION, so it applies only to the first
            // SELECT.
            if (!historyMode) {
                sql = sql + "AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR a.SPSX = 1) ";
            }
            // The order here mirrors the placeholders in sql. Inserting a placeholder anywhere in
            // the text means inserting its value at the same position in this list.
            ArrayList<String> params = new ArrayList<String>();
            // This value and the next fill the two khid checks inside lsxs.
            params.add(customerId.toString());
            params.add(customerId.toString());
            params.add(warehouseId.toString());
            params.add(mainCategoryId.toString());
            params.add(mainCategoryId.toString());
            // The text is wrapped in '%' so it matches anywhere in the concatenated code, barcode,
            // name and model fields. Any '%' or '_' inside queryText also acts as a LIKE wildcard.
            params.add("%" + queryText + "%");
            params.add("%" + queryText + "%");
            params.add(parentCategoryId.toString());
            params.add(parentCategoryId.toString());
            // adds the products of promotions running today
            if (parentOnly) {
                // The second SELECT must list the same number of columns, in the same order, as
                // the first, because UNION ALL matches columns by position. It marks rows with
                // jgjb 5 and the promotion id. Its kykc comes from a correlated subquery, and
                // ifnull turns "no stock row" into 0.
                sql = sql +
                        "UNION ALL "
                        + "SELECT DISTINCT 0 RowID,A.ID ProductId, A.[CPMC] || '--' || I.CXMC ProductName, A.GGXH ProductModel, "
                        + "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId,"
                        + "D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, "
                        + "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 5 jgjb, 0 Amount, A.CPMC ProductNameOld,"
                        + "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, I.ID PromotionID, 0 PromotionGroup, 0 IsModel,"
                        + "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, "
                        + "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew, "
                        + "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.[zdsj] zdsj, A.ZJM ZJM, '' bz,0 OldQuantity"
                        + ",a.clzdsj clzdsj,a.cplbid as cplbid," +
                "b.flbid as flbid " +
                ", '2000-01-01' hrscrq," +
                "'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb "
                        + ", '' dhcbid,'' hhbh, 0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx ,"
                        + "(select ifnull(sum(kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL- kc.ycksl),0) kykc "
                        + "from xs_kc kc where kc.ckid = ? and kc.cpid = a.id) kykc," +
                "a.zgsj zgsj, a.clzgsj clzgsj, a.sfxsnxgjg sfxsnxgjg,a.sfthnxgjg sfthnxgjg,a.mrxsdw mrxsdw, a.mrdydw mrdydw, a.spsx spsx," +
                "A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) " +
                "and khid = ?  " +
                "limit 0,1) when 1 then" +
                " 1 else" +
                " (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) " +
                "and khid = ?  " +
                "limit 0,1) when 1 then" +
                " 1 else" +
                " 0 end) end) as lsxs," +
                " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc cplbmc, A.dybzq dybzq, A.dkwlx dkwlx "
                        + "FROM XS_CPDA A "
                        + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                        + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                        + "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                        + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                        + " INNER JOIN XS_PP F ON F.ID = E.PPID "
                        + "INNER JOIN XS_CXCB G ON A.ID = G.CPID "
                        + "INNER JOIN XS_CXZB I ON G.CXZBID = I.ID "
                        + "left join xs_cplb b on b.id = a.cplbid "
                        + "WHERE A.SFZF = 0 AND (I.KSRQ <= "
                        + "? AND I.JSRQ >= ?) "
                        + "AND NOT(A.DKWLX = 2202 AND A.SFFKWGLKC = '1') "
                        + "AND (cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ? or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)) and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";

                // Placeholders in the appended text come after all earlier ones. Here that is CKID
                // for the kykc subquery, khid twice, the promotion start and end dates, two LIKE
                // patterns, then FLBID twice.
                params.add(warehouseId.toString());
                params.add(customerId.toString());
                params.add(customerId.toString());
                // Today's date is compared against KSRQ and JSRQ as text, so it must share their
                // format for the <= and >= comparisons to hold.
                params.add(DateUtils.getTodayString());
                params.add(DateUtils.getTodayString());
                params.add("%" + queryText + "%");
                params.add("%" + queryText + "%");
                params.add(parentCategoryId.toString());
                params.add(parentCategoryId.toString());
            }
            // The ORDER BY and LIMIT follow the last SELECT, so they sort and cut the combined
            // result, not just the promotion rows. The sort keys name result columns, which both
            // SELECTs provide under the same aliases.
            String lastSort = " order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid asc, producedate asc, dkwlx asc limit 0, 100";
            // When the setting is on, products this customer has bought before (lsxs = 1) are
            // sorted to the top.
            if (AppConfig.isHistorySaleTopShow()) {
                lastSort = " order by lsxs desc, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc , zcpid asc, producedate asc, dkwlx asc limit 0, 100";
            }
            sql = sql + lastSort;
            // All values are passed as strings, including the UUIDs and dates. The comparisons in
            // sql therefore rely on those columns holding matching text.
            return DbUtils.queryHelper(sql, params.toArray(new String[0])).getTable(0);
        } else {
            // Same column list and placeholder order as the other branch. Here ProduceDate is
            // fixed, and kykc is the sum over all matching XS_KC rows, to go with the GROUP BY
            // below. With no stock row, that sum is NULL rather than 0.
            String sql = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, '2000-01-01'  ProduceDate, 1201 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,"
                        + "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, "
                        + "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,"
                        + "a.[zjldwid] zjldwid,"
                        + "ifnull(h.jldwmc,'') zjldw,"
                        + "a.[zjhsbl] zjhsbl,"
                        + "a.[zdsj] zdsj, A.[ZJM] ZJM, '' bz,"
                        + "0 OldQuantity " +
                        " ,a.clzdsj clzdsj," +
                        "a.cplbid as cplbid," +
                        "b.flbid as flbid " +
                        ", '2000-01-01' hrscrq," +
                        "'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb "
                        + ", '' dhcbid, '' hhbh,0 zsl, "
                        + "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, sum(kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL- kc.ycksl) kykc, " +
                        "a.zgsj zgsj, a.clzgsj clzgsj, a.sfxsnxgjg sfxsnxgjg,a.sfthnxgjg sfthnxgjg,a.mrxsdw mrxsdw, a.mrdydw mrdydw, a.spsx spsx," +
                        "A.YWYCBJ YWYCBJ," +
                        " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) " +
                        "and khid = ?  " +
                        "limit 0,1) when 1 then" +
                        " 1 else" +
                        " (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) " +
                        "and khid = ?  " +
                        "limit 0,1) when 1 then" +
                        " 1 else" +
                        " 0 end) end) as lsxs," +
                        " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                        " b.cplbmc cplbmc, A.dybzq dybzq, A.dkwlx dkwlx"
                        + " From xs_cpda a "
                        + "INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                        + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                        + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                        + "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                        + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                        + " INNER JOIN XS_PP F ON F.ID = E.PPID "
                        + "LEFT JOIN XS_KC KC ON (case when a.sffkwglkc = '1' then KC.CPID = a.ID else KC.CPID = cpda.ID end ) AND KC.CKID = ? "
                        + "left join xs_cplb b on b.id = a.cplbid"
                        + " WHERE A.SFZF = 0 "
                        + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                        + "AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') "
                        + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
            // This is a per-row condition checked before grouping. Only stock rows with a positive
            // balance, or any row when SPSX = 1, contribute to the summed kykc.
            if (!historyMode) {
                sql = sql + "AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR a.SPSX = 1) ";
            }
            // GROUP BY must come before the UNION text, so that it covers only the first SELECT.
            // Promotion rows are not grouped.
            sql += "GROUP BY A.ID ";
            // Same order as the first branch: khid twice, CKID, CPLBID twice, LIKE twice, FLBID
            // twice.
            ArrayList<String> params = new ArrayList<String>();
            params.add(customerId.toString());
            params.add(customerId.toString());
            params.add(warehouseId.toString());
            params.add(mainCategoryId.toString());
            params.add(mainCategoryId.toString());
            params.add("%" + queryText + "%");
            params.add("%" + queryText + "%");
            params.add(parentCategoryId.toString());
            params.add(parentCategoryId.toString());

            // adds the products of promotions running today
            if (parentOnly) {
                // In this branch, the promotion SELECT has a single LIKE placeholder, matched
                // against the product's own fields. Its parameters below therefore hold one
                // pattern, not two.
                sql = sql +
                        "UNION ALL "
                        + "SELECT DISTINCT 0 RowID,A.ID ProductId, A.[CPMC] || '--' || I.CXMC ProductName, A.GGXH ProductModel, "
                        + "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, "
                        + "D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, "
                        + "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 5 jgjb, 0 Amount, A.CPMC ProductNameOld,"
                        + "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, I.ID PromotionID, 0 PromotionGroup, 0 IsModel,"
                        + "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, "
                        + "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,"
                        + "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj, A.ZJM ZJM, '' bz,0 OldQuantity "
                        + " ,a.clzdsj clzdsj, " +
                        "a.cplbid as cplbid, " +
                        "b.flbid as flbid " +
                        ", '2000-01-01' hrscrq," +
                        "'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb"
                        + ", '' dhcbid ,'' hhbh, 0 zsl,"
                        + " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx ,"
                        + "(select ifnull(sum(kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL- kc.ycksl),0) kykc "
                        + "from xs_kc kc where kc.ckid = ? and kc.cpid = a.id) kykc, " +
                        "a.zgsj zgsj, a.clzgsj clzgsj, a.sfxsnxgjg sfxsnxgjg,a.sfthnxgjg sfthnxgjg,a.mrxsdw mrxsdw, a.mrdydw mrdydw, a.spsx spsx," +
                        "a.YWYCBJ YWYCBJ," +
                        " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                        " ) and khid = ? limit 0,1) when 1 then " +
                        "1 else " +
                        "(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                        " ) and khid = ? limit 0,1) when 1 then " +
                        "1 else 0 end) end) as lsxs," +
                        " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                        " b.cplbmc cplbmc, A.dybzq dybzq, A.dkwlx dkwlx "
                        + "FROM XS_CPDA A "
                        + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                        + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                        + "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                        + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                        + " INNER JOIN XS_PP F ON F.ID = E.PPID "
                        + "INNER JOIN XS_CXCB G ON A.ID = G.CPID "
                        + "INNER JOIN XS_CXZB I ON G.CXZBID = I.ID "
                        + "left join xs_cplb as b on b.id = a.cplbid "
                        + "WHERE A.SFZF = 0 AND (I.KSRQ <= "
                        + "? AND I.JSRQ >= ?) "
                        + "AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') "
                        + "AND (A.ZJM || A.CPBH || A.TM || A.CPMC || A.ZJTM || A.ZDWTM || A.GGXH) LIKE ? and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
                // The order is CKID, khid twice, the two dates, one LIKE pattern, then FLBID
                // twice. This is one value fewer than the other branch's promotion part.
                params.add(warehouseId.toString());
                params.add(customerId.toString());
                params.add(customerId.toString());
                params.add(DateUtils.getTodayString());
                params.add(DateUtils.getTodayString());
                params.add("%" + queryText + "%");
                params.add(parentCategoryId.toString());
                params.add(parentCategoryId.toString());

            }
            // LIMIT 100 applies after both parts are combined. Ordinary and promotion rows compete
            // for the same 100 slots.
            String lastSort = " order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid asc, producedate asc, dkwlx asc limit 0, 100";
            if (AppConfig.isHistorySaleTopShow()) {
                lastSort = " order by lsxs desc, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid asc, producedate asc, dkwlx asc limit 0, 100";
            }
            sql = sql + lastSort;
            return DbUtils.queryHelper(sql, params.toArray(new String[0])).getTable(0);
        }
    }
    /**
     * Parameters are positional. The two khid placeholders in the lsxs subquery come first, then
     * the pairs for kc.ckid, A.CPLBID, the two LIKE patterns and g.flbid. Any placeholder added or
     * moved here must be matched in the bind list of searchProducts. The promotion SELECT appended
     * to this must keep the same column count and order, because UNION ALL pairs columns by
     * position, not by alias.
     */
    public static final String SQL_SEARCH_PRODUCTS =
            "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, "
                    + "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,"
                    + "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,"
                    + "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType,"
                    + "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, "
                    + "A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName,'' PromotionID, "
                    + "0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,"
                    + "0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, 0 JF, 0 DSL, "
                    + "0 XSL, 0 XTDJ, '' BJLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,"
                    + "'' rkckid,a.zdsj zdsj,a.zgsj zgsj,"
                    + "A.TM barcode, A.ZJM ZJM, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,"
                    + "a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid ,k.id as flbid,k.cplbmc as cpdlbmc,a.zcpid zcpid ,'' dhcbid,'' hhbh, 0 zsl, "
                    + "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx," + "A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, "
                    + " ( case (select 1 from xs_ckzb ckzb\n" + "inner join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id\n" + "where ckzb.khid = ? and ckcb.cpid = a.id  \n   "
                    + "union all select 1 from xs_ckzbhis ckzb\n" + "inner join xs_ckcbhis ckcb on ckcb.ckzbid = ckzb.id\n" + "where ckzb.khid = ? and ckcb.cpid = a.id limit 0,1) when 1 then 1 else 0 end \n                ) as lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx,\n g.cplbmc as cplbmc, a.dkwlx dkwlx\n "
                    + "FROM XS_CPDA A " + "INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                    + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
                    + " left join xs_cplb g on g.id = a.cplbid "
                    + " left join xs_cplb k on g.flbid = k.id "
                    + "INNER JOIN XS_PP F ON F.ID = E.PPID " + "LEFT JOIN XS_KC KC ON KC.CPID = cpda.ID " + "WHERE A.SFZF = 0 "
                    + "AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') "
                    + "and (kc.ckid = ? or '00000000-0000-0000-0000-000000000000' = ?) "
                    + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                    + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " + " and (g.flbid = ? or '00000000-0000-0000-0000-000000000000' = ?) " + "" + "";

    /**
     * Searches products whose code, barcode, name or model contains barcode. Every UUID argument
     * is turned into a string, so passing null for any of them throws before the query runs. The
     * result is the first field of the query result.
     */
    public static Table searchProducts(String barcode, UUID customerId, UUID Warehouse, boolean isSupportPromotion, UUID ProductType, UUID propCplbid) {

        // Bind values are collected in one list in the order their placeholders are expected to
        // appear. The base query needs 10 values. With promotions the list grows to 19.
        List<String> list = new ArrayList<>();
        list.add(propCplbid.toString());
        list.add(propCplbid.toString());
        list.add(ProductType.toString());
        list.add(ProductType.toString());
        list.add(Warehouse.toString());
        list.add(Warehouse.toString());

        // The text is wrapped in % on both sides so LIKE matches it anywhere in the concatenated
        // columns. The pattern is added twice because the base query tests both the cpda row and
        // the product's own row.
        list.add("%" + barcode + "%");
        list.add("%" + barcode + "%");
        list.add(customerId.toString());
        list.add(customerId.toString());
        String SQL = SQL_SEARCH_PRODUCTS;
        // The promotion branch lists a product once per matching promotion, and its name is shown
        // as product name, "--", then the promotion name. It adds 9 placeholders: two khid,
        // kc.ckid twice, the two promotion dates, one LIKE and two for b.flbid.
        if (isSupportPromotion == true) {
            // This branch has only one LIKE, on the product's own columns, so only one pattern is
            // added for it below.
            SQL = ValueHelper.concat(SQL_SEARCH_PRODUCTS, "UNION ALL SELECT DISTINCT 0 RowId," + "A.[ID] ProductId," + "A.[CPMC] || '--' || I.CXMC ProductName,"
                    + "A.[GGXH] ProductModel," + "A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," + "A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,"
                    + "A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate," + "0 SaleType," + "0 Quantity," + "''XSQuantity,0 Price," + "A.BZQ ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,"
                    + "E.PPID BrandId," + "F.PPMC BrandName," + "I.ID PromotionID," + "0 PromotionGroup," + "0 IsModel," + "0 TeamNum," + "'' PromotionItemId," + "0 PromotionType,"
                    + " A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' BJLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,'' rkckid ,a.zdsj zdsj,a.zgsj zgsj,"
                    + "A.TM barcode, A.ZJM ZJM, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,"
                    + "a.cplbid as cplbid,k.id as flbid,k.cplbmc as cpdlbmc,a.zcpid zcpid ,'' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw,ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, "
                    + " ( case (select 1 from xs_ckzb ckzb\n" + "inner join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id\n" + "where ckzb.khid = ? and ckcb.cpid = a.id  \n   "
                    + "union all select 1 from xs_ckzbhis ckzb\n" + "inner join xs_ckcbhis ckcb on ckcb.ckzbid = ckzb.id\n" + "where ckzb.khid = ? and ckcb.cpid = a.id limit 0,1) when 1 then 1 else 0 end \n                ) as lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx,\n cplb.cplbmc as cplbmc, a.dkwlx dkwlx "
                    + "FROM [XS_CPDA] A " + "INNER JOIN XS_CPLB B ON A.CPLBID = B.ID " + " left join xs_cplb k on b.flbid = k.id " + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                    + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " + "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
                    + "INNER JOIN XS_PP F ON F.ID = E.PPID " + "INNER JOIN XS_CXCB G ON A.ID = G.CPID "
                    + "left join xs_cplb cplb on cplb.id = a.cplbid "
                    + "INNER JOIN XS_CXZB I ON G.CXZBID = I.ID " + "LEFT JOIN XS_KC KC ON KC.CPID = A.ID " + "WHERE A.SFZF = 0 "
                    + "and (kc.ckid = ? or '00000000-0000-0000-0000-000000000000' = ?) "
                    + "AND (I.KSRQ <= ? AND I.JSRQ >= ?) " + "AND (A.ZJM || A.CPBH || A.TM || A.CPMC || A.ZJTM || A.ZDWTM || A.GGXH) LIKE ? " + " and (b.flbid = ? or '00000000-0000-0000-0000-000000000000' = ?) ");
            list.add(propCplbid.toString());
            list.add(propCplbid.toString());
            list.add(ProductType.toString());
            list.add(ProductType.toString());
            // The same current date is bound to KSRQ <= ? and JSRQ >= ?. A promotion therefore
            // matches only if the current date falls inside its range, with both ends included.
            // This works as a string comparison, so stored dates need the same format as
            // DateUtils.currentDate().
            list.add(DateUtils.getTodayString());
            list.add(DateUtils.getTodayString());
            list.add("%" + barcode + "%");
            list.add(customerId.toString());
            list.add(customerId.toString());
        }
        // ORDER BY is appended after the UNION, so it sorts the combined rows. It refers to output
        // aliases such as lsxs and cplbmc, which both branches must keep. When the setting is on,
        // products with earlier sales to this customer (lsxs = 1) are listed first.
        if (AppConfig.isHistorySaleTopShow()) {
            SQL = ValueHelper.newBuilder(SQL).append(" order by lsxs desc, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc , zcpid, dkwlx ").toString();
        } else {
            SQL = ValueHelper.newBuilder(SQL).append(" order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc , zcpid, dkwlx ").toString();
        }
        // The array length must equal the total number of placeholders in SQL, whether or not the
        // promotion branch is included.
        String[] IDs = list.toArray(new String[list.size()]);
        return DbUtils.queryHelper(SQL.toString(), IDs).getTable(0);
    }

    public static final String SQL_QUERY_PRODUCTS_BY_IDS =
            "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,"
                    + "A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,"
                    + "A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,"
                    + "A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,"
                    + "0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,"
                    + "0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'"
                    + "' PromotionID,0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,"
                    + "0 isNew ,a.zjldwid zjldwid,"
                    + "ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,    "
                    + "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                    " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n" +
                    " FROM [XS_CPDA] A " + "INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                    + "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID " + "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID\n "
                    + "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " + "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID "

                    + "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " + "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
                    + "INNER JOIN XS_PP F ON F.ID = E.PPID "
                    + "WHERE A.SFZF = 0 "
                    + "AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') "
                    + "AND a.ID IN (";

    /**
     * Looks up products by ids resolved from a code. The query covers the products themselves and
     * the items that point to them through zcpid.
     */
    public static Table queryProductsByIds(String barcode, boolean isSupportPromotion, UUID customerID) {
        // An empty id list would leave "IN ()" in the SQL, so the method returns an empty Table
        // without querying.
        StringBuilder productIds = findProductIdsByCode(barcode);
        if (productIds.length() <= 0) {
            return new Table();
        }

        // Matches the products themselves and the items that point to them through zcpid
        String SQL = ValueHelper.appendTwice(productIds, ValueHelper.newBuilder(SQL_QUERY_PRODUCTS_BY_IDS), ") or (a.zcpid in (", ") and a.dkwlx = 2203) ");
        // The promotion branch ends with "A.ID IN (" just like the base constant. It is completed
        // from the same productIds, so both branches cover the same products. This branch also
        // requires category, parent category and both unit joins to exist (INNER JOIN), so
        // products lacking any of them appear only in the base rows.
        if (isSupportPromotion == true) {
            SQL = ValueHelper.appendTwice(productIds, ValueHelper.newBuilderWith(SQL,
                    "UNION ALL SELECT DISTINCT 0 RowId," + "A.[ID] ProductId," + "A.[CPMC] || '--' || I.CXMC ProductName," + "A.[GGXH] ProductModel, "
                            + "A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,"
                            + "A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,"
                            + "A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate," + "0 SaleType," + "0 Quantity, " + "''XSQuantity,0 Price," + "A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,"
                            + "0 ConsignmentType, E.PPID BrandId," + "F.PPMC BrandName,"
                            + "A.TM barcode,"
                            + "I.ID PromotionID,"
                            + "0 PromotionGroup,"
                            + "0 IsModel,"
                            + "0 TeamNum,"
                            + "'' PromotionItemId,"
                            + "0 PromotionType,"
                            + "A.SLJFXS SLJFXS,"
                            + "A.JEJFXS JEJFXS,"
                            + "0 JF, 0 DSL, 0 XSL,"
                            + "0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew ,"
                            + "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj, "
                            + "'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb "
                            + ",'' dhcbid,'' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG ,"
                            + " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,  (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                            " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n"
                            + "  FROM [XS_CPDA] A " + "INNER JOIN XS_CPLB B ON A.CPLBID = B.ID " + "INNER JOIN XS_CPLB dl ON b.flbid = dl.ID "
                            + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " + "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                            + "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " + "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
                            + "INNER JOIN XS_PP F ON F.ID = E.PPID "
                            + "INNER JOIN XS_CXCB G ON A.ID = G.CPID "
                            + "INNER JOIN XS_CXZB I ON G.CXZBID = I.ID " + "WHERE A.SFZF = 0 " + "AND A.DKWLX <> 2202 "
                            + "AND (I.KSRQ <= ? AND I.JSRQ >= ?) " + "AND A.ID IN ("),
                    ") or (a.zcpid in (", ") and a.dkwlx = 2203)");

        }

        // ORDER BY is appended after any UNION, so it sorts all rows. It depends on the lsxs and
        // productName aliases being present in each branch.
        if (AppConfig.isHistorySaleTopShow()) {
            SQL = ValueHelper.newBuilder(SQL).append(" order by lsxs desc, productName COLLATE LOCALIZED asc").toString();
        } else {
            SQL = ValueHelper.newBuilder(SQL).append(" order by productName COLLATE LOCALIZED asc").toString();
        }
        Table searchProductsResult;
        // Bind order follows placeholder order in the final text. Base lsxs takes customer twice,
        // promotion lsxs takes customer twice, then the promotion KSRQ and JSRQ take the current
        // date. That gives 6 values with promotions and 2 without.
        if (isSupportPromotion == true) {
            searchProductsResult = DbUtils.queryHelper(SQL, new String[]{customerID.toString(), customerID.toString(), customerID.toString(), customerID.toString(), DateUtils.getTodayString(), DateUtils.currentDate()}).getTable(0);
        } else {
            searchProductsResult = DbUtils.queryHelper(SQL, new String[]{customerID.toString(), customerID.toString()}).getTable(0);
        }

        return searchProductsResult;
    }
    public static Table queryStockReport(String productIds, boolean filterByProducts, boolean includeZero) {
        ArrayList<String> params = new ArrayList<String>();
        // Today's date is the first parameter and binds to A.RQ, so product ids must be appended
        // after it, in the order of their placeholders.
        params.add(DateUtils.getTodayString());

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 0 rowId, A.CPID ,SUM(A.zrkc + A.RKSL - A.CKSL + A.TZSL) jrkc, SUM(A.zrkc + A.RKSL - A.CKSL +A.TZSL - A.YCKSL) KYKC, ");
        sql.append("B.CPMC,B.GGXH,C.CKMC,D.JLDWMC ZJJLDWMC,E.JLDWMC LSJLDWMC,B.ZLHSBL,'' XSKYKC,");
        sql.append("'' XSYCKSL,F.JLDWMC zjldw,B.zjhsbl, 0 TYPE , DY.ppid , SUM(A.YCKSL) AS YCKSL , '' xsdj , '' jgjb , '' XSKYKCJE ,  '' XSYCKSLJE, '' XSJRKC \n");
        sql.append("FROM XS_KC A inner join xs_cpda B ON B.ID = A.CPID ");
        sql.append("LEFT JOIN XS_CK C ON C.ID = A.CKID ");
        sql.append("LEFT JOIN XS_JLDW D ON D.ID = B.ZJJLDWID ");
        sql.append("LEFT JOIN XS_JLDW E ON E.ID = B.LSJLDWID ");
        sql.append("LEFT JOIN XS_JLDW F ON F.ID = B.ZJLDWID ");
        sql.append("left JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0 ");
        sql.append("WHERE A.RQ = ? ");
        sql.append("   AND C.SFZCK = '1' ");

        String sqlStr = sql.toString();
        if (filterByProducts && productIds != null && productIds.length() > 0) {
            StringBuilder placeholders = new StringBuilder();
            for (String id : productIds.split(",")) {
                String value = id.trim();
                // Ids may arrive quoted or bare, so "'a', 'b'" and "a,b" bind the same values. A
                // lone "'" is shorter than 2 and is kept as is.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                params.add(value);
            }
            // One "?" is added per id, so the placeholder count always equals the number of ids
            // pushed onto params.
            sqlStr = String.format("%1$s and B.zcpid in (%2$s) ", sqlStr, placeholders.toString());
        }
        if (!includeZero) {
            // This filter is appended before GROUP BY, so it restricts rows rather than groups.
            sqlStr += " and kykc <> 0 ";
        }

        sqlStr += " GROUP BY B.CPMC,B.GGXH,C.CKMC,D.JLDWMC,E.JLDWMC,F.JLDWMC,B.ZLHSBL,B.ZJHSBL order by C.CKMC COLLATE LOCALIZED asc ";

        // Parameter order follows placeholder order: the date first, then the product ids.
        Table dt = DbUtils.queryHelper(sqlStr, params.toArray(new String[]{})).getTable(0);
        return dt;
    }

    public static Table querySignInOutRecords(Date targetDate, int locationType) {
        String sql = "";
        String startTime = DateUtils.toDateTimeString(targetDate);
        // The window is the day from targetDate to targetDate plus one, with both ends excluded by
        // the strict comparisons below.
        String endTime = DateUtils.toDateTimeString(DateUtils.addDays(targetDate, 1));

        if (locationType == 0) {
            // cari waktu dan lokasi-lokasi signint in nya
            sql += " select * from (select ID ,0 LX,'签到' LXMC,'0' KHID,'签到' KHMC,QDSJ SJ,QDSJ DDSJ,QDSJ LDSJ, ADDR,AliLat,AliLng, 0 SFTD,'' tdyyid from XS_YWYKQZB ";

            // cari waktu lokasi-lokasi signint out nya
            sql += "  union all ";
            sql += "  select ID ID,1 LX,'签退' LXMC,'1' KHID,'签退' KHMC,QTSJ SJ,QTSJ DDSJ,QTSJ LDSJ,QTAddr ADDR,QTLatitude AliLat,QTLongitude AliLng,0 SFTD,'' tdyyid from XS_YWYKQZB ";

            // cari lokasi-lokasi kunjungan beserta registered coordinatenya
            sql += "  union all ";
            sql += "  select A.ID ID,2 LX,'客户' LXMC,A.KHID KHID,B.KHMC KHMC,A.DDSJ SJ,A.DDSJ DDSJ,A.LDSJ LDSJ,B.XXDZ ADDR,B.AliLat AliLat,B.AliLng AliLng, A.SFTD SFTD, A.tdyyid tdyyid ";
            sql += "  from XS_YWYKQCB A inner join XS_KHDA B on A.KHID = B.ID)";
            // SJ is the shared time column across all three unions, so a single range applies to
            // sign-in, sign-out and visit rows alike.
            sql += " where SJ >? and SJ < ? ";
            sql += "  order by SJ ";
        } else {
            // This branch returns fewer columns than the first one, because SFTD and tdyyid are
            // absent. It also keeps only rows with positive coordinates.
            sql += " select * from (select ID ID,0 LX,'签到' LXMC,'0' KHID,'签到' KHMC,QDSJ SJ,QDSJ DDSJ,QDSJ LDSJ,ADDR ADDR,AliLat AliLat,AliLng AliLng from XS_YWYKQZB ";

            // cari lokasi-lokasi signin out nya
            sql += "  union all ";
            sql += "  select ID ID,1 LX,'签退' LXMC,'1' KHID,'签退' KHMC,QTSJ SJ,QTSJ DDSJ,QTSJ LDSJ,QTAddr ADDR,QTLatitude AliLat,QTLongitude AliLng from XS_YWYKQZB ";

            // cari lokasi kunjungan-lokasi kunjungan
            sql += " union all";
            sql += "  select A.ID ID,2 LX,'客户' LXMC,A.KHID KHID,B.KHMC KHMC,A.DDSJ SJ,A.DDSJ DDSJ,A.LDSJ LDSJ,B.XXDZ ADDR,B.AliLat AliLat,B.AliLng AliLng";
            sql += "  from XS_YWYKQCB A inner join XS_KHDA B on A.KHID = B.ID)";
            sql += " where SJ > ? and SJ < ? and AliLat>0 and AliLng>0";
            sql += " order by SJ ";
        }
        String[] args = new String[]{startTime, endTime};
        Table dt = DbUtils.queryHelper(sql, args).getTable(0);

        return dt;
    }

    public static Table queryStockCheckList(Date startDate, Date endDate, UUID warehouseId) {
        String sql = "SELECT ID, RQ, PDR FROM XS_PDZB WHERE CKID = ? AND RQ >= ? AND RQ < ? ";

        // RQ runs from startDate included up to endDate excluded. warehouseId must not be null.
        Table dt = DbUtils.queryHelper(sql, new String[]{warehouseId.toString(), DateUtils.formatDateTime(startDate), DateUtils.toDateTimeString(endDate)}).getTable(0);
        return dt;
    }

    public static Table queryReceiptOrders(Date startDate, Date endDate, UUID customerId, String searchValue) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.ID,A.KHID,A.YWYID,B.KHMC,B.DH,A.ZJE HJJE,A.HCBZ,A.RQ, B.BMQYID, A.BZ, 0 type, 0 rowId,");
        sql.append("A.HCDID HCDID, SUM(C.SJK) SJK, SUM(C.YSK) YSK, SUM(C.SYKHYE) KHYE, SUM(C.ML) ML, SUM(C.SWIPEAMOUNT) SKJE ");
        sql.append("FROM XS_HHDD A INNER JOIN XS_KHDA B ON A.KHID = B.ID ");
        sql.append("LEFT JOIN XS_CKCWB C ON C.CKZBID = A.ID ");
        // Each "?" is bound positionally. The customer id fills the first two, then the empty
        // GUID, then the search pattern five times. If customerId equals the empty GUID, the
        // customer condition holds for every row.
        sql.append("WHERE (B.ID = ? or ? = ?) AND ('%%' = ? OR B.KHMC LIKE ? OR B.KHBH LIKE ? OR B.ZJM LIKE ? OR B.LXR LIKE ?) AND C.YSKCBID = '00000000-0000-0000-0000-000000000000' ");
        if (startDate != null && endDate != null) {
            sql.append("AND A.RQ >= ? ");
            sql.append(" AND A.RQ < ? ");
        }
        sql.append("GROUP BY A.ID order by a.rq desc");

        // An empty searchValue gives "%%", which matches the '%%' = ? test, so the name filter is
        // skipped. A null value becomes "%null%".
        String customerCode = "%" + searchValue + "%";

        String[] params;
        // The date pair is appended only when both dates are set, which keeps the array length
        // equal to the placeholder count: 10 with dates, 8 without.
        if (startDate != null && endDate != null) {
            params = new String[]{customerId.toString(), customerId.toString(), GuidHelper.emptyGuid().toString(), customerCode, customerCode, customerCode, customerCode, customerCode, DateUtils.toDateTimeString(startDate), DateUtils.toDateTimeString(endDate)};
        } else {
            params = new String[]{customerId.toString(), customerId.toString(), GuidHelper.emptyGuid().toString(), customerCode, customerCode, customerCode, customerCode, customerCode};
        }
        Table dt = DbUtils.queryHelper(sql.toString(), params).getTable(0);

        return dt;
    }

    /**
     * The date bounds are formatted as "yyyy-MM-dd HH:mm:ss", for example 2000-01-01 00:00:00, and
     * compared as text against RQ.
     */
    public static Table querySalesSummaryByCustomer(Date startDate, Date endDate, boolean includeReversed) {
        // Without includeReversed only orders that have no reversal document are counted.
        Table dt = DbUtils.queryHelper(ValueHelper.concatStrings(
                !includeReversed ? ValueHelper.concatStrings("select B.KHMC,sum(C.HJJE) hjje,sum(c.sykhye) sykhye,sum(c.sjk) sjk,sum(c.ysk) ysk, sum(c.ml) yhje,sum(c.swipeamount) skje, sum(c.swipeFee) skfy from XS_HHDD A inner join XS_KHDA B on A.KHID=B.ID inner join xs_ckcwb c on c.ckzbid = a.id where RQ >= ? and RQ < ? and yskcbid = '00000000-0000-0000-0000-000000000000' ",
                        "AND A.HCDID = '00000000-0000-0000-0000-000000000000' ") :
                        "select B.KHMC,sum(C.HJJE) hjje,sum(c.sykhye) sykhye,sum(c.sjk) sjk,sum(c.ysk) ysk, sum(c.ml) yhje,sum(c.swipeamount) skje, sum(c.swipeFee) skfy from XS_HHDD A inner join XS_KHDA B on A.KHID=B.ID inner join xs_ckcwb c on c.ckzbid = a.id where RQ >= ? and RQ < ? and yskcbid = '00000000-0000-0000-0000-000000000000' ",
                " group by a.id "
        ), new String[]{DateUtils.format2(startDate, "yyyy-MM-dd HH:mm:ss"), DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss")}).getTable(0);
        return dt;
    }

    public static Table queryOrderFeeDetails(List<UUID> orderIds) {
        StringBuilder sb = new StringBuilder();
        for (UUID uuid : orderIds) {
            sb.append(String.format("'%1$s',", uuid.toString()));
        }
        // orderIds must not be empty: with no ids the builder is empty and deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException. This removes only the trailing comma, so two ids give
        // "'a','b'".
        sb.deleteCharAt(sb.length() - 1);
        return DbUtils.query("SELECT A.ID,A.DDZBID,A.LX,A.MC,A.SFSR,A.JE,A.BZ,B.DDBH,'0' XJ,'0'SK,'' ckzbid FROM XS_DDFSCWB A INNER JOIN XS_DDZB B ON A.DDZBID = B.ID WHERE DDZBID IN ( " + sb.toString() + " ) AND A.SFZF = 0 ORDER BY B.DDBH ").getTable(0);
    }

    public static Table queryCustomerPlanList(UUID workerGuid, Date start, Date end, String customerName, UUID customerId) {
        // Unlike the other queries, the upper date bound here is inclusive (<=).
        String sql = " select a.id,a.khid,b.khmc,a.bz,a.rq,0 type,0 rowid, a.hcdid hcdid from XS_KHPDZB a inner join XS_KHDA b on a.khid=b.id where a.ywyid=? and a.rq >= ? and a.rq <=? and b.khmc like ? and ( b.id = ? or ? =? ) order by a.rq desc, hcdid ";
        String khbh = "%" + customerName + "%";
        // Argument order matches the placeholders: worker, the two dates, the name pattern, then
        // the customer id twice and the empty GUID.
        String[] args = new String[]{workerGuid.toString(), DateUtils.toDateTimeString(start), DateUtils.toDateTimeString(end), khbh, customerId.toString(), customerId.toString(), GuidHelper.emptyGuid().toString()};
        return DbUtils.queryHelper(sql, args).getTable(0);
    }

    public static Table queryRecentSalePrices(UUID cpId, UUID khId, int xsType) {
        // Current and history tables are unioned. History rows are dropped when their header ID is
        // still in XS_CKZB, so a document appears only once.
        String sql = ValueHelper.newBuilder("SELECT A.DJ,A.SL,B.RQ,jgjb FROM (SELECT DJ, SL, CKZBID, XSLX, JGJB, cxzbid,cpid FROM XS_CKCB UNION ALL SELECT DJ,SL,CKZBID,XSLX, JGJB,cxzbid,cpid FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB)) A INNER JOIN (SELECT ID, KHID,CKLXID, HCDID, RQ FROM XS_CKZB UNION ALL SELECT ID, KHID,CKLXID, HCDID, RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB)) B ON A.CKZBID = B.ID WHERE CXZBID = ? AND B.KHID = ? AND A.CPID = ? ")
                .append(xsType == 317 ? "" : "AND A.XSLX = 1201 ").append("AND B.CKLXID = ? AND B.HCDID = '00000000-0000-0000-0000-000000000000' AND A.JGJB <> 4 ")
                .append("ORDER BY B.RQ DESC ").toString();
        // This order must match the placeholders: CXZBID, then KHID, then CPID, then CKLXID.
        String[] args = new String[]{ConvertUtils.emptyUuid.toString(), khId.toString(), cpId.toString(), String.valueOf(xsType)};
        Table dt = DbUtils.queryHelper(sql, args).getTable(0);

        return dt;
    }

    public static Table queryCustomerProductSales(UUID clientId, UUID warehouseId, int documentType, UUID categoryId, Date beginDate, Date endDate) {
        StringBuilder sql = new StringBuilder();
        // The first placeholder, XSQuantity, is filled with documentType, so the parameter list
        // starts with that value before the WHERE arguments.
        sql.append("SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,  C.ZLHSBL ProductConvertRate, '2000-01-01' ProduceDate, 0 SaleType,0 Quantity,? XSQuantity,0 Price, C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,  DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,c.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, \n");
        sql.append("'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, c.dybzq dybzq, c.dkwlx\n");
        sql.append("  FROM ");
        // This is the same current plus history union as the recent-price query, so a row kept in
        // both tables is counted once.
        sql.append("(SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A ");
        sql.append(" INNER JOIN ");
        sql.append("(SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID ");
        sql.append(" inner join xs_cpda C ON A.CPID = C.ID ");
        sql.append(" INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0 ");
        sql.append("  INNER JOIN XS_PP D ON D.ID = DY.PPID ");
        sql.append(" LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID");
        sql.append(" LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID");
        sql.append(" LEFT JOIN ");
        sql.append(" XS_JLDW h ON H.ID = c.zjldwid");
        sql.append(" left join xs_cplb g on g.id = c.cplbid");
        sql.append(" left join xs_kc kc on a.cpid = kc.cpid\n");
        sql.append(" WHERE ");
        sql.append("B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? ");
        sql.append("AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') \n");
        // A product is listed either when the given warehouse has positive available stock or when
        // SPSX is '1', whatever its stock.
        sql.append("and ((KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR c.SPSX = '1') ");
        sql.append(" order by ");
        sql.append(" g.cplbmc COLLATE LOCALIZED asc , zcpid, dkwlx, productName COLLATE LOCALIZED asc ");

        Table resultTable = DbUtils.queryHelper(sql.toString(), new String[]{
                String.valueOf(documentType),//1. XS_QUANTITY
                clientId.toString(),//2. B.KHID
                String.valueOf(documentType),//3. B.CKLXID
                DateUtils.toDateTimeString(beginDate),//4. B.RQ > start date
                DateUtils.toDateTimeString(endDate),//5. B.RQ < end date
                categoryId.toString(),//6. C.CPLBID
                categoryId.toString(),//7. C.CPLBID
                warehouseId.toString()//8. KC.CKID
        }).getTable(0);

        return resultTable;
    }
	/**
	 * 获取有效商品产品
	 * @param storeID 商品类别ID
	 * @param categoryID 新品/主打筛选标识
	 * @param strFilter 搜索条件
	 * @return 查询结果
	 */
	public static Table queryProducts(UUID storeID, UUID categoryID, String strFilter)
	{
		// An empty strFilter yields the pattern "%%", which equals the literal '%%' test in the
		// WHERE clause, so the LIKE checks are skipped and every valid product is returned. The
		// constant columns shape each row like the other product queries so callers can read any
		// of them the same way.
		String sql = "SELECT 0 RowID," +
					 "A.ID ProductId," +
					 " A.CPMC ProductName," +
					 " A.GGXH ProductModel," +
					 " A.ZJJLDWID ProductBigUnitId," +
					 //默认大件单位 - 大件单位名称
					 " C.JLDWMC AS ProductBigUnitName," +
					 " A.LSJLDWID ProductSmallUnitId," +
					 //默认零售单位 - 零售单位名称
					 " D.JLDWMC AS ProductSmallUnitName," +
					 //零售单位- 转换比例
					 " A.ZLHSBL ProductConvertRate," +
					 //生产日期
					 "'2000-01-01' ProduceDate," +
					 " 0 SaleType," +
					 "0 Quantity," +
					 "'' XSQuantity," +
					 " 0 Price," +
					 " A.BZQ ShelfLife," +
					 " 0 jgjb," +
					 " 0 Amount," +
					 " A.CPMC ProductNameOld," +
					 " F.ID BrandId," +
					 " F.PPMC BrandName," +
					 //产品默认计量单位ID
					 //产品默认计量单位因数
					 "a.zjldwid," +
					 "ifnull(h.jldwmc,'') zjldw," +
					 "a.zjhsbl," +
					 "'' rkckid," +
					 //条码
					 " A.TM barcode," +
					 //盘点数量
					 " 0 PdClm," +
					 //是否赠品是否已匹配(是否已被产品组合规则匹配过)
					 " 0 PdZt," +
					 //产品类型（用于标记赠品）
					 " 0 PDLX ," +
					 "'' bz," +
					 //商家促销活动项次ID
					 " '' PromotionID," +
					 //类别
					 "A.CPLBID CPLBID,CPLB.FLBID FLBID," +
					 "0 DSL, 0 XSL,0 ZSL," +                                      
					 "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, " +          
					 "0 XTDJ " +
				"FROM XS_CPDA A " +
				//默认大件单位 - 大件单位名称
				"INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +                   
				//默认零售单位 - 零售单位名称
				"INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
				"LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
				//品牌与产品对应 
				"INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +   
				//品牌
				"INNER JOIN XS_PP F ON F.ID = E.PPID " +
				//商品类别-类别
				"LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID " +  
				//有效
				"WHERE A.SFZF = 0 and a.spsx = 0 AND A.DKWLX <> 2202 " +
							"AND (CPLB.ID = ? OR ? = ? ) " +
							"AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) ";
		// Only one of these flags is ever added; a categoryID that matches none of the three
		// configured IDs adds no new or featured condition. These conditions are appended after
		// the bound placeholders, so the parameter order stays the same.
		if(categoryID.equals(AppConfig.uuidKeyThree))
		{
			sql += "AND A.SFXP = 1 ";
		}
		else if(categoryID.equals(AppConfig.uuidKeyFour))
		{
			sql += "AND A.SFZD = 1 ";
		}
		else if(categoryID.equals(AppConfig.uuidKeyOne))
		{
			sql += "AND (A.SFXP =1 OR A.SFZD = 1 ) ";
		}
		// GROUP BY A.ID folds rows multiplied by the brand join back to one row per product.
		sql += "GROUP BY A.ID " +
								 " order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";
		// Bind values fill the placeholders in text order: one for CPLB.ID, then storeID against
		// the empty GUID, which disables the category filter when storeID is the empty GUID, then
		// the filter pattern eight times, once for the '%%' test and once for each of the seven
		// LIKE columns. The count and order must match the SQL.
		ResultSet table = DbUtils.queryHelper(sql, new String[]
			{
				storeID.toString(),          //CPLB.ID = ?
				storeID.toString(), GuidHelper.emptyGuid().toString(),
				"%" + strFilter + "%", 
				"%" + strFilter + "%",
				"%" + strFilter + "%", 
				"%" + strFilter + "%",
				"%" + strFilter + "%",
				"%" + strFilter + "%",
				"%" + strFilter + "%",
				"%" + strFilter + "%",
			});
		// Only the first table of the result is returned to the caller.
		return table.getTable(0);
	}

	/**
	 * 不限类别查询
	 * 
	 * @param categoryID
	 * @param storeID
	 * @param itemType
	 * @param strFilter 搜索条件
	 * @return 查询结果
	 */
	public static Table findOrderProducts(UUID categoryID, UUID storeID,
			UUID itemType, String strFilter)
	{
		// Passes empty GUIDs as the first two arguments to the six-argument overload; what those
		// arguments select is decided there.
		return findOrderProducts(GuidHelper.emptyGuid(),
				GuidHelper.emptyGuid(), categoryID, storeID,
				itemType, strFilter);
	}

	/**
	 * 搜索条件为空
	 * 
	 * @param categoryID 大类ID
	 * @param storeID 类别ID
	 * @param itemType 订单ID
	 * @param warehouseID 客户ID
	 * @return 查询结果
	 */
	public static Table queryStockProducts(UUID categoryID, UUID storeID,
			UUID itemType, UUID warehouseID)
	{
		// An empty filter becomes the "%%" pattern, so the search condition matches every row.
		return queryStockProducts(categoryID, storeID,
				itemType, warehouseID, "");
	}

	/**
	 * 按搜索条件查询
	 * 
	 * @param categoryID 大类ID
	 * @param storeID 类别ID
	 * @param itemType 订单ID
	 * @param warehouseID 客户ID
	 * @param strFilter 搜索条件
	 * @return 查询结果
	 */
	public static Table queryStockProducts(UUID categoryID, UUID storeID,
			UUID itemType, UUID warehouseID, String strFilter)
	{
		// First half: returnable order lines whose product is 2201 or 2203. Price and XTDJ divide
		// remaining amount by remaining quantity; the sysl > 0 condition keeps the divisor
		// nonzero, so an amount of 30 over a quantity of 4 gives a price of 7.5. The cast to float
		// stops integer division from truncating.
		String selectFormat1="SELECT 0 RowID,A.ID ProductId, a.cpmc ProductName, "
				+ "A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, "
				+ "C.JLDWMC AS ProductBigUnitName,"
				+ "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, "
				+ "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, "
				+ "g.xslx SaleType,"
				+ "0 Quantity,"
				+ "g.sysl XSQuantity,"
				+ "g.syje syje,"
				+ "g.bz djbz, "
				+ "(cast(g.syje as float) / g.sysl) Price, "
				+ "A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, "
				+ "F.ID BrandId, F.PPMC BrandName,"
				+ "A.TM barcode,'' ddcbid,'' ddzbid ,'' PromotionID, 0 PromotionGroup, "
				+ "0 IsModel,0 TeamNum, '' PromotionItemId, "
				+ "0 PromotionType, "
				+ "A.SLJFXS sljfxs, "
				+ "A.JEJFXS jejfxs, "
				+ "0 isnew,"
				+ "0 JF, "
				+ "0 DSL, "
				+ "0 XSL, "
				+ "(cast(g.syje as float) / g.sysl) XTDJ,"
				+ "'' CKCKID, "
				+ "'' BJLX,"
				+ "2 XSLX,'' oldID,"
				+ "a.zjldwid zjldwid,"
				+ "ifnull(h.jldwmc,'') zjldw,"
				+ "a.zjhsbl zjhsbl,"
				+ "a.zdsj zdsj,a.zgsj zgsj,"
				+ "'' rkckid, '' bz,"
				+ "0 OldQuantity  ,"
				+ "a.clzdsj clzdsj,a.clzgsj clzgsj,"
				+ "a.cplbid as cplbid ,b.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,"
				+ "a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, "
				+ "0 sccjdj, 0 sccjjgjb, g.id dhcbid ,j.hhbh hhbh, "
				+ "0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, "
				+ "D.jldwmc xdw, 0 xsdwlx, a.dkwlx DKWLX,"
				+ "A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, "
				+ "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,"
				+ "A.YWYCBJ YWYCBJ, "
				+ "   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
				+ "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, "
				+ "b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n"
				+ "from xs_hhddcbhis g Left JOIN XS_CPDA A on a.id = g.cpid  "
				+ "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  "
				+ "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  "
				+ "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  "
				+ "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  "
				+ "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  "
				+ "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 "
				+ "  left JOIN XS_PP  F ON F.ID = E.PPID  "
				+ "left join xs_hhddhis j on j.id = g.hhzbid  "
				+ "left join xt_mjcs m on m.id = g.xslx  "
				+ "WHERE g.sysl > 0 and (g.hhzbid = ? or ? = '"
				+ GuidHelper.emptyGuid()
				+ "') "
				+ "and j.khid = ?  "
				+ "and ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPBH] LIKE ? OR A.[GGXH] LIKE ?) "
				+ "and f.id is not null  and (a.dkwlx = 2201 or a.dkwlx = 2203) "
				+ " and ('00000000-0000-0000-0000-000000000000' = ? or b.flbid = ?) "
				+ "and ('00000000-0000-0000-0000-000000000000' = ? or b.id = ?) ";				

		// Second half: order lines whose product k is matched to products A through a.zcpid, so
		// prices and the SFXSNXGJG, MRXSDW and dybzq flags come from k while names and units come
		// from A. This half has no float cast, so its price follows the column types.
		String resultSql = "union all SELECT 0 RowID,A.ID ProductId, a.cpmc ProductName, A.GGXH ProductModel, "
				+ "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,"
				+ "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, "
				+ "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType, "
				+ "0 Quantity,g.sysl XSQuantity,g.syje syje,g.bz djbz, "
				+ "(g.syje / g.sysl) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, "
				+ "A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,"
				+ "A.TM barcode, '' ddcbid,'' ddzbid ,'' PromotionID, 0 PromotionGroup, "
				+ "0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, "
				+ "A.SLJFXS sljfxs, A.JEJFXS jejfxs, 0 isnew,0 JF, 0 DSL, 0 XSL, "
				+ "(g.syje / g.sysl) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,"
				+ "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,"
				+ "a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,"
				+ "a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid,"
				+ "'2000-01-01' hrscrq,'2000-01-01' dyyscrq,"
				+ "a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , "
				+ "g.id dhcbid ,j.hhbh hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, "
				+ "D.jldwmc xdw, 0 xsdwlx, a.dkwlx DKWLX,k.SFXSNXGJG SFXSNXGJG, k.SFTHNXGJG SFTHNXGJG, "
				+ "K.MRXSDW MRXSDW, K.MRDYDW MRDYDW, A.SPSX SPSX,a.YWYCBJ YWYCBJ, "
				+ "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
				+ "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, "
				+ "dl.cplbmc as cpdlbmc, k.dybzq dybzq \n"
				+ " from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id "
				+ "Left JOIN XS_CPDA A on a.zcpid = k.id   LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  "
				+ "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  "
				+ "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  "
				+ "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  "
				+ "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  "
				+ "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
				+ "left JOIN XS_PP  F ON F.ID = E.PPID  "
				+ "left join xs_hhddhis j on j.id = g.hhzbid  "
				+ "left join xt_mjcs m on m.id = g.xslx  "
				+ "WHERE g.sysl > 0 and (g.hhzbid = ? or ? = '"
				+ GuidHelper.emptyGuid()
				+ "') "
				+ "and j.khid = ?  "
				+ "and ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPBH] LIKE ? OR A.[GGXH] LIKE ?) "
				+ "and f.id is not null  and ((k.DKWLX = '2202' and k.sffkwglkc = '0') or (a.dkwlx = '2203' and a.sffkwglkc = '1' ) ) "
				+ " and ('00000000-0000-0000-0000-000000000000' = ? or b.flbid = ?)  "
				+ "and ('00000000-0000-0000-0000-000000000000' = ? or b.id = ?) ";				

		String resultSql1 = selectFormat1 + resultSql;
		String resultsql2="";
		// lsxs is 1 when this customer has any current or history outbound record for the product.
		// When the config flag is set, lsxs sorts first so those products rise to the top.
		if (AppConfig.isHistorySaleTopShow())
		{
			// Both orderings keep only the first 100 rows of the combined union.
			resultsql2=" order by lsxs desc, zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc limit 0, 100 ";
		} 
		else
		{
			resultsql2=" order by zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc limit 0, 100 ";
		}
		// The parameter array covers both halves of the UNION ALL, with 17 values each, in the
		// order their placeholders appear: warehouseID twice for the lsxs subqueries, itemType
		// twice for the order test, warehouseID for j.khid, the filter pattern eight times, then
		// categoryID twice and storeID twice. Adding a placeholder to either half means adding a
		// value here in the same position.
		ResultSet table = DbUtils.queryHelper(resultSql1 + resultsql2,
				new String[]
						{
						warehouseID.toString() , warehouseID.toString() ,itemType.toString(),itemType.toString(), warehouseID.toString() ,
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						categoryID.toString(), categoryID.toString(),
						storeID.toString(), storeID.toString(),
						warehouseID.toString() ,warehouseID.toString() , 
						itemType.toString(), itemType.toString(),
						warehouseID.toString() ,
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						categoryID.toString(), categoryID.toString(),
						storeID.toString(), storeID.toString()
						
				});
		return table.getTable(0);
	}
    public static Table findStockedProducts(UUID classId, UUID subClassId, UUID warehouseId, boolean stockMode) {
        Table table = null;
        String sql_where = "";
        String sql_select = "";

        // All three UUID arguments must be non-null, since equals is called on each. The empty
        // GUID means "no warehouse", and then xs_kc is not joined at all.
        if (!warehouseId.equals(GuidHelper.emptyGuid())) {
            sql_select = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, " +
                    "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, a.jg Price,0 Amount, A.CPMC ProductNameOld," +
                    "A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , '2000-01-01' producedate, 0 xtdj, 0 jgjb," +
                    "A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm,A.BZQ ShelfLife,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj," +
                    "0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX spsx\n" +
                    " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                    " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                    " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                    " INNER JOIN XS_PP F ON F.ID = E.PPID" +
                    " LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ";
            // This join appends to the FROM text, so it must stay in sql_select, ahead of the
            // WHERE in sql_where. The stock conditions added later refer to kc and only run when
            // this join exists.
            sql_select += " left join xs_kc kc on kc.cpid = a.id and kc.ckid = '" + warehouseId.toString() + "' \n";
            sql_where += "WHERE A.SFZF = 0 ";
            sql_where += "and not (a.dkwlx = 2202 and a.sffkwglkc = '1')";
        } else {
            sql_select = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, " +
                    "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, a.jg Price,0 Amount, A.CPMC ProductNameOld," +
                    "A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , '2000-01-01' producedate, 0 xtdj, 0 jgjb," +
                    "A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm,A.BZQ ShelfLife,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj," +
                    "0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX spsx\n" +
                    " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                    " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                    " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                    " INNER JOIN XS_PP F ON F.ID = E.PPID" +
                    " LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ";
            sql_where += "WHERE A.SFZF = 0 ";
            sql_where += "and not (a.dkwlx = 2202 and a.sffkwglkc = '1')";
        }


        // An empty GUID skips the category filter. subClassId matches the product's own category,
        // and classId matches that category's parent through cplb.flbid.
        if(!subClassId.equals(GuidHelper.emptyGuid())){
            sql_where+=" and a.cplbid = '"+subClassId.toString()+"'";
        }
        if(!classId.equals(GuidHelper.emptyGuid())){
            sql_where+=" and cplb.flbid = '"+classId.toString()+"'";
        }


        // This block is appended after the category filters and before GROUP BY, because the final
        // text is built in that order.
        if (!warehouseId.equals(GuidHelper.emptyGuid())) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(sql_where);
            if (stockMode) {
                // In stock mode a product is kept when its computed stock in this warehouse is
                // above zero, or when spsx = '1', or when the dkwlx and sffkwglkc test holds. For
                // example, ZRKC 10 + RKSL 5 - CKSL 8 + TZSL 0 - ycksl 2 = 5, so the product is
                // kept.
                stringBuilder.append(" and (((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL- KC.ycksl) > 0 " +
                        "AND KC.CKID = '").append(warehouseId.toString()).append("') or a.spsx = '1' or (a.dkwlx = 2203 and a.sffkwglkc = '0')) \n");
            } else {
                // Outside stock mode, products with a stock row for this warehouse are kept, and
                // so are products with no stock row at all (kc.id is null).
                stringBuilder.append(" and (kc.ckid = '").append(warehouseId.toString()).append("' or kc.id is null) \n");
            }
            sql_where = stringBuilder.toString();
        }

        // Grouping by A.ID leaves one row per product even when several brand or stock rows join
        // to it.
        sql_where += " GROUP BY A.ID  " ;
        sql_where += "ORDER BY CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, a.zcpid, a.dkwlx ";

        // Only the first result table is returned.
        ResultSet rawData = DbUtils.query(sql_select + sql_where);
        table = rawData.getTable(0);
        return table;
    }


/**
 * This overload passes false for the two extra flags of the full overload.
 */
public static Table findProductsFiltered(UUID paraClass,UUID paraSubClass,UUID stockID,boolean stockMode,boolean showDisableProduct,int noStockShowType, String keyWord){
    return loadStockReport(paraClass,paraSubClass,stockID,stockMode,showDisableProduct,noStockShowType, keyWord,false, false);
}



    public static Table findProductsByArea(UUID areaId,UUID subClassId,boolean refreshAreaPrice,UUID customerId) {
        Table table = null;
        // The produce date comes from the xs_kc join only when refreshAreaPrice is true. Otherwise
        // it is the fixed '2000-01-01'. The LEFT JOIN on XS_KC has no warehouse condition, so a
        // product can appear once per stock row before DISTINCT.
        String sql = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, "+
        "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,"+(refreshAreaPrice?" ifnull(kc.scrq,'2000-01-01') ":" '2000-01-01' ")+
        "ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,"
    +"0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,'' rkckid,a.zdsj zdsj,a.zgsj zgsj,A.TM barcode, A.ZJM ZJM, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid ,k.id as flbid,k.cplbmc as cpdlbmc, '' zcpid ,'' dhcbid,'' hhbh, 0 zsl, "
    +"C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,  A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, "
        +"(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, "
        +"'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc"+
        " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
        +"INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID"
        +" LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid"
        +" INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 "
        +" left join xs_cplb g on g.id = a.cplbid "
        +"LEFT JOIN XS_CPLB K ON g.FLBID = K.ID "
        +"INNER JOIN XS_PP F ON F.ID = E.PPID "
        +"LEFT JOIN XS_KC KC ON KC.CPID = A.ID "
        +"inner join XS_CPBMQYDY M on M.CPID=A.ID WHERE A.SFZF = 0 "
        +"AND not(A.dkwlx = 2202 and A.sffkwglkc = '1') "
        +" and M.QYID=? and (cplbid=? or ? = ? )" ;
        boolean history  = AppConfig.isHistorySaleTopShow();
        if(history)
        {
            // The history setting only adds lsxs descending in front of the same ordering, so
            // products this customer bought before come first.
            sql += " order by lsxs desc, a.zcpid, a.dkwlx, g.cplbmc COLLATE LOCALIZED asc , productName collate localized asc";
        }else {
            sql += " order by a.zcpid, a.dkwlx, g.cplbmc COLLATE LOCALIZED asc , productName collate localized asc";
        }


        // Values follow the placeholders in order: customerId twice for lsxs, areaId for M.QYID,
        // and subClassId, subClassId, empty GUID for "(cplbid=? or ? = ?)". An empty subClassId
        // makes the last comparison true and returns every category.
        ResultSet rawData = DbUtils.queryHelper(sql, new String[]{customerId.toString(),customerId.toString(),areaId.toString(),subClassId.toString(),subClassId.toString(),GuidHelper.emptyGuid().toString()});
        table = rawData.getTable(0);
        return table;
    }


    public static Table findOrderProducts(UUID classId,UUID subClassId,UUID orderId,UUID customerId,UUID warehouseId,String keyWord) {

        Table table=null;

        // Each of the two SELECTs must return the same number of columns in the same order, or
        // UNION ALL fails. The first half joins A on g.cpid, and the second joins A on a.zcpid =
        // k.id, so it lists products whose zcpid points at the ordered product.
        String sql= "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," + "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate," +
                "ifnull(i.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sysl XSQuantity, (cast(g.syje as float) / g.sysl) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,"+
                "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode,'' ddcbid,'' ddzbid,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 isnew,0 JF, 0 DSL, 0 XSL, (cast(g.syje as float) / g.sysl) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,"+
                "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid "
                +",'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb,0 sccjdj,0 sccjjgjb,g.id dhcbid,g.bz djbz,j.hhbh hhbh,0 zsl,"
               +"C.JLDWMC ddw,ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG,A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, "+
                "  (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq, a.dkwlx \n from xs_hhddcbhis g " +
                "Left JOIN XS_CPDA A on a.id = g.cpid " +
                " LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID " +
                " left join XS_CPLB dl on b.flbid = dl.id " +
                " LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                " LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
                " left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                " left JOIN XS_PP  F ON F.ID = E.PPID " +
                " left JOIN xs_kc  I ON G.cpid = i.cpid and i.ckid = ? " +
                " left join xs_hhddhis j on j.id = g.hhzbid " +
                " WHERE g.sysl > 0 and (g.hhzbid = ? or ? = '" + GuidHelper.emptyGuid() + "') and j.khid = ? " + //没有换货单的时候会为空 包含
                " and ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ? " +
                " OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPBH] LIKE ? " +
                "OR A.[GGXH] LIKE ?) and f.id is not null and (a.dkwlx = 2201 or a.dkwlx = 2203) " +
                " AND (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') and (b.id = ? or ? = '00000000-0000-0000-0000-000000000000')" +
                "union all " +
                "SELECT 0 RowID,A.ID ProductId," +
                "A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," + "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate," +
                "ifnull(i.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sysl XSQuantity, (g.syje / g.sysl) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount,A.CPMC ProductNameOld," +
                "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' ddcbid,'' ddzbid,'' PromotionID, 0 PromotionGroup, 0 IsModel," +
                "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 isnew,0 JF, 0 DSL, 0 XSL, (g.syje / g.sysl) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID," +
                "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid " +
                ",'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid,g.bz djbz,j.hhbh hhbh, 0 zsl, " +
                " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,K.SFXSNXGJG SFXSNXGJG, K.SFTHNXGJG SFTHNXGJG, K.MRXSDW MRXSDW, K.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ,  " +
                "  (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq, a.dkwlx \n from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id " +
                "Left JOIN XS_CPDA A on a.zcpid = k.id  " +
                " LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID " +
                " left join XS_CPLB dl on b.flbid = dl.id " +
                " LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                " LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
                " left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                " left JOIN XS_PP  F ON F.ID = E.PPID " +
                " left JOIN xs_kc  I ON k.id = i.cpid and i.ckid = ? " +
                " left join xs_hhddhis j on j.id = g.hhzbid " +
                " WHERE g.sysl > 0 and (g.hhzbid = ? or ? = '" + GuidHelper.emptyGuid() + "') and j.khid = ? " + //没有换货单的时候会为空 包含
                " and ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ? " +
                " OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPBH] LIKE ? " +
                "OR A.[GGXH] LIKE ?) and f.id is not null " +
                " and ((k.DKWLX = '2202' and k.sffkwglkc = '0') or (a.dkwlx = '2203' and a.sffkwglkc = '1' ) ) " +
                " AND (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') and (b.id = ? or ? = '00000000-0000-0000-0000-000000000000')";


        // The 36 values must match the ? placeholders in text order, 18 per half of the UNION ALL:
        // customerId twice for the two lsxs subqueries, warehouseId for the xs_kc join, orderId
        // twice, customerId for j.khid, eight keyword patterns, classId twice and subClassId
        // twice. Adding or moving a placeholder in either half shifts every later value.
        String[] paras = new String[]{customerId.toString(),customerId.toString(),warehouseId.toString(),orderId.toString(),orderId.toString(),customerId.toString(),
                ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),
                ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),
                classId.toString(),classId.toString(),subClassId.toString(),subClassId.toString(),
                customerId.toString(),customerId.toString(),warehouseId.toString(),orderId.toString(),orderId.toString(),customerId.toString(),
                ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),
                ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),ValueHelper.concatThree("%",keyWord,"%"),
                classId.toString(),classId.toString(),subClassId.toString(),subClassId.toString()};

        boolean history  = AppConfig.isHistorySaleTopShow();
        if(history)
        {
            // The ORDER BY and LIMIT come after the UNION, so they sort and cap the combined
            // result at 100 rows, not each half. They must use output column names such as cplbmc
            // and zcpid, not table aliases.
            sql+= " order by lsxs desc, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid asc, producedate asc, dkwlx asc limit 0,100 ";
        }else {
            sql+= " order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid asc, producedate asc, dkwlx asc limit 0,100";
        }
        ResultSet rawData = DbUtils.queryHelper(sql,paras);

        return rawData.getTable(0);
    }

    // Products of the area and category, those in stock in the warehouse first, then the rest
    public static Table queryProducts(UUID categoryId, UUID warehouseId,
                                      boolean alternativeRecords, UUID areaId,
                                      UUID customerId, boolean flag) {
        // Every UUID argument is turned into a string with toString(), so a null id throws a
        // NullPointerException before any SQL runs. A category id of all zeros matches every
        // category.
        ResultSet resultSet;
        // The flag branch always puts historically sold products first. The other branch does so
        // only when AppConfig.isHistorySaleTopShow() is set.
        if (flag) {
            // The first six bindings fill the placeholders of the in-stock SELECT in text order:
            // khid, khid, QYID, CPLBID, the all-zero category check, then CKID.
            List<String> args = new ArrayList<>();
            args.add(customerId.toString());
            args.add(customerId.toString());
            args.add(areaId.toString());
            // Category is bound twice: once for A.CPLBID = ? and once for "? = all-zero UUID",
            // which turns the category filter off when the zero id is passed.
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            args.add(warehouseId.toString());
            StringBuilder sqlBuilder1;
            String unionSql;
            // alternativeRecords changes only the second SELECT. When it is false, that half also
            // requires A.SPSX = 1. When it is true, out-of-stock products are listed whatever
            // their SPSX.
            if (alternativeRecords) {
                // In-stock half. It starts from stock rows of the given warehouse with a positive
                // balance ZRKC + RKSL - CKSL + TZSL - YCKSL. For example, 10 + 5 - 8 + 0 - 2 = 4
                // qualifies, and 10 + 0 - 10 + 0 - 0 = 0 does not. It then lists the products
                // whose zcpid points at the stocked product. The produce date falls back to
                // 2000-01-01 when the stock row has none.
                sqlBuilder1 = ValueHelper.newBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                        "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate,ifnull(kc.scrq, '2000-01-01') ProduceDate, 0 SaleType," +
                        "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount,A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode,'' PromotionID, " +
                        "0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF,0 DSL,0 XSL, 0 XTDJ,'' CKCKID," +
                        " '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj," +
                        "a.cplbid as cplbid,b.flbid as flbid, '2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 xsdwlx," +
                        "A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1)" +
                        " when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs," +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx , b.cplbmc as cplbmc, a.dybzq dybzq \n" +
                        " FROM xs_kc kc inner join xs_cpda zcp on kc.cpid = zcp.id left join xs_cpda a on zcp.id = a.zcpid INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  " +
                        "INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=a.ID " +
                        "WHERE A.SFZF = 0  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND KC.CKID = ? AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0 ");
                // Out-of-stock half. The NOT IN subquery drops every product with a positive
                // balance in the warehouse, using the same formula as the first half. Because
                // UNION ALL does not remove duplicates, this exclusion is what keeps most products
                // from appearing in both halves. Products with DKWLX 2202 and sffkwglkc '1' are
                // left out of this half only.
                String query = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                        "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, " +
                        "A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, " +
                        "0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                        "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj," +
                        "a.cplbid as cplbid,b.flbid as flbid, '2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,A.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid , '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw," +
                        "D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in " +
                        "(select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from " +
                        "xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx , b.cplbmc as cplbmc, A.dybzq dybzq,a.dkwlx \n" +
                        " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  " +
                        "INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=A.ID WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                        "AND A.ID NOT IN (SELECT DISTINCT CPID FROM XS_KC WHERE (ZRKC + RKSL - CKSL + TZSL- ycksl) > 0 AND CKID = ?) ";
                // The second half's text starts with "UNION ALL", so it must be appended after the
                // first SELECT and never used on its own.
                unionSql = sqlBuilder1.append(query).toString();
            } else {
                // Same as the alternativeRecords branch, except that the out-of-stock half below
                // adds A.SPSX = 1.
                sqlBuilder1 = ValueHelper.newBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, " +
                        "D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate,ifnull(kc.scrq, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                        "0 jgjb, 0 Amount,A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId," +
                        "0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF,0 DSL,0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid," +
                        "ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid, " +
                        "'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, " +
                        "0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs," +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx , b.cplbmc as cplbmc, a.dybzq dybzq \n" +
                        " FROM xs_kc kc inner join xs_cpda zcp on kc.cpid = zcp.id left join xs_cpda a on zcp.id = a.zcpid INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=a.ID " +
                        "WHERE A.SFZF = 0  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND KC.CKID = ? AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0 ");
                String query = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel,A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType, " +
                        "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, " +
                        "0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw," +
                        "a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid, " +
                        "'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,A.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh,0 zsl,C.JLDWMC ddw, " +
                        "ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                        "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else " +
                        "(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx , b.cplbmc as cplbmc, A.dybzq dybzq, a.dkwlx \n" +
                        " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=A.ID WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1') AND A.SPSX = 1  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND A.ID NOT IN (SELECT DISTINCT CPID FROM XS_KC WHERE (ZRKC + RKSL - CKSL + TZSL- ycksl) > 0 AND CKID = ?) ";
                unionSql = sqlBuilder1.append(query).toString();
            }
            // The second set of six bindings is for the second SELECT, in the same order as the
            // first. The total must stay 12 to match the placeholders across the union.
            String sql = unionSql;
            args.add(customerId.toString());
            args.add(customerId.toString());
            args.add(areaId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            args.add(warehouseId.toString());
            // An ORDER BY placed after UNION ALL sorts the combined rows. lsxs desc puts products
            // this customer has records for, in xs_ckzb or xs_ckzbhis, ahead of the rest. Rows are
            // then grouped by zcpid and dkwlx, and names are sorted with SQLite's LOCALIZED
            // collation. This ordering does not keep in-stock rows ahead of out-of-stock rows.
            String orderedSql = ValueHelper.appendTwoReturn(new StringBuilder(), sql,
                    "ORDER BY  lsxs desc, zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc");
            // Bindings are passed in list order, so any added or reordered placeholder in either
            // SELECT must be mirrored in both halves of args.
            resultSet = DbUtils.queryHelper(orderedSql, args.toArray(new String[0]));
        } else {
            // This branch binds the same twelve values in the same order as the flag branch. Only
            // the output columns and the final ordering differ.
            List<String> args = new ArrayList<>();
            args.add(customerId.toString());
            args.add(customerId.toString());
            args.add(areaId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            args.add(warehouseId.toString());
            StringBuilder sqlBuilder2;
            String unionSql;
            if (alternativeRecords) {
                // In-stock half with a fixed produce date of 2000-01-01 instead of the stock row's
                // date. Otherwise it filters by area, category, warehouse and positive balance
                // exactly as the flag branch does.
                sqlBuilder2 = ValueHelper.newBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                        "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate, '2000-01-01' ProduceDate,0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld," +
                        "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF, 0 DSL," +
                        " 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, " +
                        "'' bz,0 OldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh," +
                        "0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ ,    " +
                        "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  )" +
                        " and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, a.dybzq dybzq, a.dkwlx \n" +

                        " FROM xs_kc kc inner join xs_cpda zcp on kc.cpid = zcp.id left join xs_cpda a on zcp.id = a.zcpid INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                        "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=a.ID WHERE A.SFZF = 0  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND KC.CKID = ? AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - KC.YCKSL) > 0 ");
                // Out-of-stock half, which lists every product of the area and category not in
                // stock in the warehouse, regardless of SPSX.
                String table = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                        "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, " +
                        "'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'')" +
                        "zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz ,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,A.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, " +
                        "0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                        "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  )" +
                        " and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, A.dybzq dybzq, A.dkwlx \n" +
                        " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=A.ID WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND A.ID NOT IN (SELECT DISTINCT CPID FROM XS_KC WHERE (ZRKC + RKSL - CKSL + TZSL- ycksl) > 0 AND CKID = ?) ";
                unionSql = sqlBuilder2.append(table).toString();
            } else {
                // Same as the alternativeRecords case above, with A.SPSX = 1 applied to the
                // out-of-stock half further down.
                sqlBuilder2 = ValueHelper.newBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, " +
                        "D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate, '2000-01-01' ProduceDate,0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, " +
                        "0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, " +
                        "0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw," +
                        "a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz,0 OldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, " +
                        "'' hhbh,0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ ,    " +
                        "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else " +
                        "(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, a.dybzq dybzq, a.dkwlx \n" +
                        " FROM xs_kc kc inner join xs_cpda zcp on kc.cpid = zcp.id left join xs_cpda a on zcp.id = a.zcpid INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=a.ID " +
                        "WHERE A.SFZF = 0  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND KC.CKID = ? AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - KC.YCKSL) > 0 ");
                String table = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, " +
                        "D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb," +
                        " 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 " +
                        "PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj," +
                        "a.zgsj zgsj,A.ZJM ZJM, '' bz ,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,A.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, " +
                        "0 xsdwlx,A.SFXSNXGJG SFXSNXGJG,A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in " +
                        "(select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in " +
                        "(select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, A.dybzq dybzq, A.dkwlx \n" +
                        " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                        "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid inner join XS_CPBMQYDY M on M.CPID=A.ID WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')  and M.QYID=? AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                        "AND A.SPSX = 1 AND A.ID NOT IN (SELECT DISTINCT CPID FROM XS_KC WHERE (ZRKC + RKSL - CKSL + TZSL- ycksl) > 0 AND CKID = ?) ";
                unionSql = sqlBuilder2.append(table).toString();
            }
            String str = unionSql;
            // Bindings for the second SELECT. Both halves use the same six values, so each must be
            // added twice.
            args.add(customerId.toString());
            args.add(customerId.toString());
            args.add(areaId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            args.add(warehouseId.toString());
            String sqlText;
            // With history-first off, lsxs is left out of the sort. Previously sold products then
            // fall into zcpid and name order like any other product.
            if (AppConfig.isHistorySaleTopShow()) {
                StringBuilder orderedBuilder = ValueHelper.newBuilder(str);
                // The leading space keeps ORDER BY from running into the final "?)" of the union
                // text.
                sqlText = " ORDER BY lsxs desc, zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc";
                orderedBuilder.append(sqlText);
                sqlText = orderedBuilder.toString();
                resultSet = DbUtils.queryHelper(sqlText, args.toArray(new String[0]));
            } else {
                StringBuilder orderedBuilder = ValueHelper.newBuilder(str);
                sqlText = " ORDER BY  zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc";
                orderedBuilder.append(sqlText);
                sqlText = orderedBuilder.toString();
                resultSet = DbUtils.queryHelper(sqlText, args.toArray(new String[0]));
            }
        }
        // Only the first table of the result set is returned. An empty match still yields a table
        // with no rows rather than null, provided DbUtils.queryHelper returns one.
        return resultSet.getTable(0);
    }

    /**
     * Builds every line of one sales voucher (XS_CKCB rows under the given CKZBID), joined to
     * product, unit, category and brand data. Column aliases are the names that callers read from
     * the Table, so renaming one changes the contract.
     */
    public static Table queryVoucherLines(UUID salesVoucherId, boolean defective, int modelQuantity) {
        boolean showDefectiveLines = defective;
        String GetGoodsLinesSql;
        // When modelQuantity is 0, YWYCBJ comes from the product record (B). Otherwise it comes
        // from the stored voucher line (A).
        String detailSql = (modelQuantity == 0) ? "B.YWYCBJ " : "A.YWYCBJ ";
        GetGoodsLinesSql = "SELECT A.ROWID, A.CPID ProductID,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, "+
                ""+"B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,A.SCRQ ProduceDate,A.XSLX SaleType,"+
                "A.SL Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,A.jgjb jgjb,A.JE Amount,B.CPMC ProductNameOld,A.SaleType ConsignmentType,"+
                "A.PPID BrandId,E.PPMC BrandName,B.TM barCode, A.CXZBID PromotionID,A.PromotionGroup,0 IsModel,A.CXZH TeamNum,'' PromotionItemId,"+
                "0 PromotionType,B.SLJFXS,B.JEJFXS,A.JF,A.DSL,A.XSL,A.XTDJ,A.CKCKID,A.BJLX,A.SaleType XSLX,A.DDZBID,A.DDCBID,A.ISNEW,b.zjldwid,ifnull(h.jldwmc,'') zjldw,"+"" +
                "b.zjhsbl,b.zdsj,b.zgsj, a.bz,b.clzdsj,b.clzgsj,a.hrscrq,a.dyyscrq,b.zjtm zjtm,b.zdwtm zdwtm,B.cplbid cplbid,CPLB.FLBID,'' zcpid,"+"" +
                "a.dhcbid,a.xtdjjgjb,a.sccjdj,a.sccjjgjb,'' hhbh, A.zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, A.xsdwlx, B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW, B.ZJM ZJM," + "" +
                "B.SPSX SPSX, 0 isjrthh, " + detailSql + "YWYCBJ, 1 lsxs, a.fhjhid fhjhid, (case when a.fhjhid != '00000000-0000-0000-0000-000000000000' then 3 else 0 end) fhlx, B.dybzq dybzq " + "" +
                "FROM XS_CKCB A inner join xs_cpda B ON B.ID = A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid " + "" +
                "LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID LEFT JOIN XS_PP E ON E.ID = A.PPID WHERE A.CKZBID = ? ";
        // Without showDefectiveLines, promotion lines (non-empty CXZBID) with XSLX 1202 are
        // dropped. Lines outside any promotion (empty CXZBID) are always kept.
        if (!showDefectiveLines) {
            GetGoodsLinesSql = ValueHelper.concatStrings(GetGoodsLinesSql, " AND ((A.CXZBID <> '00000000-0000-0000-0000-000000000000' AND A.XSLX <> 1202) OR A.CXZBID= '00000000-0000-0000-0000-000000000000')");
        }
        // The voucher id is the only bound parameter, and it fills A.CKZBID.
        return DbUtils.queryHelper(GetGoodsLinesSql,new String[]{salesVoucherId.toString()}).getTable(0);
    }



    /**
     * 按大、中、小三级单位拆分数量
     */
    public static String formatQuantityThreeUnits(int quantity, int displayRate, int smallRate, String bigUnit, String middleUnit,String smallUnit) {
        // This throws only when both rates are zero. The split below divides by displayRate.
        if (displayRate == 0 && smallRate == 0) {
            throw new ArithmeticException("整零换算比率不能为0。");
        }
        //三级单位处理
        if (smallRate > 0 && middleUnit.isEmpty()) {
            smallRate = 0;
        }
        int a = quantity / displayRate;
        int b = 0;
        if (smallRate>0) {
            b = ValueHelper.differenceQuotient(a,displayRate,quantity,smallRate);
        }
        // c is whatever is left after the big and middle parts. It is expressed in the small unit.
        int c = quantity - displayRate * a - b * smallRate;

        String qtyStr = "";
        if (a != 0) {
            qtyStr = ValueHelper.concatIntString(a, bigUnit);
        }
        if (b != 0 && !middleUnit.isEmpty()) {
            qtyStr = ValueHelper.concatStringIntString(qtyStr, b, middleUnit);
        }
        if (c != 0) {
            qtyStr = ValueHelper.concatStringIntString(qtyStr, c, smallUnit);
        }
        // When every part is zero, the output is "0" plus the big unit. If the small unit differs,
        // "0" plus the small unit follows, so zero quantities still show both units.
        if (qtyStr.isEmpty()) {
            qtyStr = ValueHelper.concatStrings("0", bigUnit);
            if (!bigUnit.equals(smallUnit))
            {
                qtyStr = ValueHelper.concatThree(qtyStr, "0", smallUnit);
            }
        }
        return qtyStr;
    }

    public static String formatQuantity(int quantity, int displayRate, int smallRate, String bigUnit, String middleUnit, String smallUnit) {
        return formatQuantityThreeUnits(quantity, displayRate, smallRate, bigUnit, middleUnit, smallUnit);
    }

    /**
     * 返回值：整零拆分数量
     *
     * @param quantity  换算前数量
     * @param rate      换算比率
     * @param bigUnit   大单位名称
     * @param smallUnit 小单位名称
     * */

    public static String formatQuantityTwoUnits(int quantity, int rate, String bigUnit, String smallUnit) {
        if (rate == 0) {
            throw new ArithmeticException("整零换算比率不能为0。");
        }
        // Integer split. For example, quantity 25 at rate 12 gives 2 big and 1 small. A negative
        // quantity truncates toward zero, so -25 gives -2 and -1.
        int i = quantity / rate;
        int j = quantity % rate;

        String qtyStr = "";
        if (i != 0) {
            qtyStr = ValueHelper.concatIntString(i, bigUnit);
        }
        if (j != 0) {
            qtyStr = ValueHelper.concatStringIntString(qtyStr, j, smallUnit);
        }
        // An all-zero result falls back to "0"+bigUnit, plus "0"+smallUnit when the two names
        // differ.
        if (qtyStr.isEmpty()) {
            qtyStr = ValueHelper.concatStrings("0", bigUnit);
            if (!bigUnit.equals(smallUnit))
            {
                qtyStr = ValueHelper.concatThree(qtyStr, "0", smallUnit);
            }
        }
        return qtyStr;
    }

    /**
     * @param quantity   换算前数量
     * @param rate       大单位换算比率
     * @param bigUnit    大单位名称
     * @param middleUnit 余数所用的单位名称
     * @param smallRate2 中比率
     * @param smallUnit  中单位名称
     *
     * 强制转为数量拆分
     * */
    public static String formatLongQuantityThreeUnits(long quantity, int rate, String bigUnit, String middleUnit, int smallRate2,String smallUnit) {
        // A zero quantity returns early as "0" in the remainder unit. A rate of 0 with a nonzero
        // quantity throws ArithmeticException on the long division.
        if (quantity == 0) {
            return ValueHelper.concatStrings("0", middleUnit);
        }
        // If there is no middle unit name, the middle level is skipped and its share stays in C.
        if (smallRate2>0 && smallUnit.isEmpty()) {
            smallRate2 = 0;
        }
        //三级单位处理
        long A = quantity / rate;
        long B = 0;
        if (smallRate2 > 0) {
           B = (quantity - A * rate) / smallRate2;
        }

        long C = quantity - rate * A - B * smallRate2;

        String qtyStr = "";
        if (A != 0) {
            qtyStr = A + bigUnit;
        }
        if (B != 0 && !smallUnit.isEmpty()) {
            qtyStr = qtyStr + (B) + smallUnit;
        }
        if (C != 0) {
            qtyStr = qtyStr + C + middleUnit;
        }
        // Unlike the int versions, this has no zero fallback past the early return. Only nonzero
        // parts are written.
        return qtyStr;
    }

    public static String formatQuantity(long quantity, int rate, String bigUnit, String middleUnit, int smallRate2, String smallUnit) {
        return formatLongQuantityThreeUnits(quantity, rate, bigUnit, middleUnit, smallRate2, smallUnit);
    }

    /**
     * 生成“每包价格/单位”样式文本
     *
     * @param price  商品单位零售价，按小单位传入
     * @param rate   小单位转为大单位数量比率
     * @param junit  小单位名
     * @param bjunit 大单位名
     */
    public static String formatAmountPerPackage(BigDecimal price, int rate, String bjunit, String junit) {
        // A null price is shown as "--".
        if (price == null) {
            return "--";
        } else {

            String format = "";
            // The per-package part is written only when rate is not 1. For example, price 1.25 at
            // rate 12 gives "15.00/bjunit  " before the unit price. Both amounts are rounded
            // half-up to 2 decimals.
            if (rate != 1) {
                BigDecimal bd = price.multiply(BigDecimal.valueOf(rate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                format = ValueHelper.newBuilder("")
                        .append(bd.toPlainString()).append("/")
                        .append(bjunit).append("  ")
                        .toString();
            }

            StringBuilder sf = ValueHelper.newBuilder(format);
            ValueHelper.appendScaled(price, 2, BigDecimal.ROUND_HALF_UP, sf,"/");
            return sf.append(junit).toString();
        }
    }

    /**
     * The id is bound as its decimal text.
     */
    public static BigDecimal queryMasterPrice(int wyzj) {
        return DbUtils.queryDecimal("select jgb from XT_MJCS where id = ? ", new String[]{ValueHelper.concatIntString(wyzj,"")});
    }

    /**
     * The empty GUID means "no customer filter": the sum covers every customer's receipts for that
     * day.
     */
    public static BigDecimal queryDailyReceivable(Date today) {
        UUID id = GuidHelper.emptyGuid();
        return queryDailyReceivableForCustomer(today, id);
    }

    public static BigDecimal queryDailyReceivableForCustomer(Date dateCZRQ, UUID customerID) {
        String sql;
        // A non-empty customer id adds the WLDWID filter and a third bound parameter. The empty
        // GUID keeps only the two date parameters.
        boolean eKH = customerID.compareTo(GuidHelper.emptyGuid()) != 0;
        // The day is the half-open range [date, date+1). Rows with LX 1913 count negatively,
        // unless sfzwysk is '1', in which case they count 0.
        sql = "SELECT SUM(CASE a.LX WHEN 1913 THEN ( case b.sfzwysk when '1' then 0 else - b.JE end) ELSE b.JE END)AS JE FROM CW_CQKDZB a left join cw_cqkdcb b on a.id = b.zbid WHERE a.CZRQ >= ? AND a.CZRQ < ? ";
        String[] param2;
        if (eKH) {
            sql = ValueHelper.concatStrings(sql, "AND a.WLDWID = ? ");
            param2 = new String[]{DateUtils.formatDate(dateCZRQ), DateUtils.formatDate(DateUtils.addDays(dateCZRQ, 1)), customerID.toString()};
        } else {
            param2 = new String[]{DateUtils.formatDate(dateCZRQ), DateUtils.formatDate(DateUtils.addDays(dateCZRQ, 1))};
        }
        return DbUtils.queryDecimal(sql, param2);
    }

    public static BigDecimal querySalesAmountByCustomer(Date currentData, UUID customerID, String str) {
        BigDecimal zje = BigDecimal.ZERO;
        String sql;
        UUID gId = GuidHelper.emptyGuid();
        // The search text is wrapped as %str%. An empty str yields '%%', which the first OR branch
        // matches, so all customers pass the text filter.
        String searchKey = ValueHelper.concatThree("%", str, "%");

        // "? = ?" compares customerID with the empty GUID, so passing the empty GUID disables the
        // customer filter. The bound order must match the ten placeholders exactly.
        sql = "SELECT SUM(A.ZJE) JE FROM XS_HHDD A INNER JOIN XS_KHDA B ON A.KHID=B.ID WHERE A.RQ >= ? AND A.RQ < ?  AND (B.ID = ? or ? = ?)  AND ('%%' = ? OR B.KHMC LIKE ? OR B.KHBH LIKE ? OR B.ZJM LIKE ? OR B.LXR LIKE ?) ";
        zje = DbUtils.queryDecimal(sql, new String[]{DateUtils.formatDate(currentData), DateUtils.formatDate(DateUtils.addDays(currentData, 1)),
                customerID.toString(), customerID.toString(), gId.toString(), searchKey, searchKey, searchKey, searchKey, searchKey});
        return zje;
    }

    public static BigDecimal queryCustomerPrice(UUID khid, UUID ppid, UUID cpid, int xstype) {
        final String sql = "select dj from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and xslx = ? ";
        final String[] selectionArgs = {khid.toString(), ppid.toString(), cpid.toString(), String.valueOf(xstype)};
        BigDecimal dj = DbUtils.queryDecimal(sql, selectionArgs);
        // Any nonzero price is returned as queried. Otherwise the result is BigDecimal.ZERO.
        if (dj.compareTo(BigDecimal.ZERO) != 0) {
            return dj;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public static void updateAttachment(UUID id, ContentValues values) {
        DbUtils.update2("Attachment", values, " id = ? ", new String[]{id.toString()});
    }

    public static void saveSignatureImage(UUID voucherId, Bitmap bm, boolean isSc) {
        byte[] imageByte = JsonUtil.bitmapToBytes(bm);
        String signatureStr =ImageUtil2.encodeImage(imageByte);
        String sql = "insert into XS_DZQMTP (ZBID,RQ,TPNR,SFSC) values (?,?,?,?)";
        // The signature is stored as encoded image text, stamped with the current date-time and
        // the isSc flag.
        DbUtils.executeStatement(sql, new String[]{voucherId.toString(),DateUtils.getNowDateTime(),signatureStr,ConvertUtils.boolToString(isSc)});
    }

    /**
     *
     * @param id 客户ID
     */
    public static void saveCustomer(UUID id, String khjc, UUID category, String namePY, String ssbid_khbh,
                       UUID route, UUID region, String khlxr, String dZ, String lxdh,
                       String latitude, String longitude, double jfxs, String bz, UUID khlx, boolean sfwzc,
                       int khJCBZQ, int khKABZQ, boolean isSC ) {

        String sqls;
        sqls =  "update XS_KHDA \nset KHMC =?, LXR =?, DH=?, alilat=?, alilng=?, XXDZ=?, BZ=?, BFZQ=?,khbh = ?, spkh = ? \n" +
                "where ID= ? ";


        // The main customer row is always updated first, by ID. The temp table is then updated or
        // inserted, so it mirrors the same values.
        DbUtils.executeStatement(sqls, new String[]{khjc, khlxr, lxdh, latitude, longitude, dZ, bz, String.valueOf(khJCBZQ), ssbid_khbh, namePY, id.toString()});

        Table tblTemp = DbUtils.queryHelper("select * from XS_KHDATemp where ID =? ", new String[]{id.toString()}).getTable(0);
        if (tblTemp != null && tblTemp.getRowCount() > 0) {
            // An existing temp row gets the coordinates written to both Latitude/Longitude and
            // alilat/alilng.
            sqls = "update XS_KHDATemp \nset KHMC = ?,LXR =?,DH=?,Latitude=?,Longitude=?, alilat = ?, alilng = ? ," +
                    "XXDZ=?, BZ=?, BFZQ=?, SFSC = ?, khbh = ?, spkh = ?\n" +
                    "where ID= ? ";
            DbUtils.executeStatement(sqls, new String[]{khjc, khlxr, lxdh,
                    latitude, longitude, latitude, longitude, dZ, bz, String.valueOf(khJCBZQ), ConvertUtils.boolToString(isSC), ssbid_khbh, namePY, id.toString()});
        } else {
            // A new temp row is inserted with zt fixed to 1, and with fresh GUIDs for xldyid and
            // qykhhfid. Its parameter list must stay in column order.
            sqls = "insert into XS_KHDATemp (ID,KHLBID,QYID,XLID,KHBH,KHMC,LXR,XXDZ,DH,KHJFXS,BZ,SPKH,Latitude,Longitude, alilat, alilng," +
                    "KHLXID,zcsj,sfscyh,SKLBID,xldyid,qykhhfid,BFZQ,zt, sfsc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?,1, ?) ";
            DbUtils.executeStatement(sqls, new String[]{id.toString(), category.toString(), region.toString(), route.toString(),
                    ssbid_khbh, khjc, khlxr, dZ, lxdh, String.valueOf(jfxs), bz, namePY, latitude, longitude, latitude, longitude,
                    khlx.toString(), DateUtils.getNowDateTime(), ConvertUtils.boolToString(sfwzc), String.valueOf(khKABZQ),
                    GuidHelper.generateGuidNow().toString(), GuidHelper.generateGuidNow().toString(), String.valueOf(khJCBZQ), ConvertUtils.boolToString(isSC)});
        }
    }

    public static void adjustStock(UUID ZBID, UUID ckID, UUID cpID, Date scrq, double outSl, double inSl) {
        // Stock rows are keyed by product, production date, warehouse and today's date. Each day
        // gets its own row per batch.
        String sql = "SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ?  AND CKID = ? AND RQ = ?";

        final String[] selectionArgs = {cpID.toString(), DateUtils.formatDate(scrq), ckID.toString(), DateUtils.getTodayString()};

        try {
            String id = DbUtils.queryStringArgs(sql, selectionArgs);
            // If a row exists, outSl and inSl are added to CKSL and RKSL. If not, a new row starts
            // with these amounts as its totals.
            if (!id.equals("")) {
                String sql2 = "UPDATE XS_KC SET CKSL = CKSL + ?,RKSL = RKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";
                String[] aArgs2 = {String.valueOf(outSl), String.valueOf(inSl), cpID.toString(), DateUtils.formatDate(scrq), ckID.toString(), DateUtils.getTodayString()};
                DbUtils.executeStatement(sql2, aArgs2);
            } else {
                ContentValues updateSpData = new ContentValues();
                updateSpData.put("id", GuidHelper.generateGuidNow().toString());
                updateSpData.put("RQ", DateUtils.getTodayString());
                updateSpData.put("GSID", ZBID.toString());
                updateSpData.put("CKID", ckID.toString());
                updateSpData.put("CPID", cpID.toString());
                updateSpData.put("scrq", DateUtils.formatDate(scrq));
                updateSpData.put("CKSL", outSl);
                updateSpData.put("rksl", inSl);
                DbUtils.insert("XS_KC", updateSpData);
            }
        } catch (final RuntimeException e) {
            // Runtime failures are rethrown with a Chinese prefix plus the original message. The
            // original exception is not attached as the cause.
            throw new RuntimeException(ValueHelper.newBuilder("冲减库存失败，错误信息：").append(e.getMessage().toString()).toString());
        }
    }

    /**
     * 判断客户是否有超期欠款，有则提示用户
     *
     * @param act    showMessage需要的当前Activity
     * @param khid   调用此法下单操作者的选择的客户id
     * @param khName 拼入提示“不允许进行…”中的文字
     * @return 有超期欠款时返回true，此时不继续操作且已提示用户
     */
    public static boolean checkOverdueDebt(Activity act, UUID khid, String khName) {
        //找到khid的父id
        UUID pId = getRootCustomerId(khid);
        //穷举判断pId的过期数
        int guoqiCount = countOverdueReceivables(pId);
        boolean checkFailed = guoqiCount > 0;
        if (checkFailed) {
            // The message template is first assembled around khName. %1$s then takes the overdue
            // count and %2$s takes the safety days.
            String desc = String.format(ValueHelper.concatThree("当前客户超期欠款【%1$s条】，超过了后台设定的安全欠款天数【%2$s天】，不允许进行",khName,"！请先收欠款。"), guoqiCount,
                    getSafetyCreditDays(pId));
            UiHelper.showMessage(act, desc, new Object[0]);
        }
        return checkFailed;
    }

    /**
     * A limit of zero or less means no limit. Otherwise the order is over the limit only when
     * orderAmt is strictly greater.
     */
    public static boolean isOverCreditLimit(UUID ctmId, BigDecimal orderAmt) {
        BigDecimal creditAmt = getSafetyCreditAmount(ctmId);
        //最低欠款额度：保存欠款后不得超出最低欠款额度
        return creditAmt.compareTo(BigDecimal.ZERO) > 0 && orderAmt.compareTo(creditAmt) > 0;
    }

    /**
     * 获取商品信息*/
    public static Table queryProductById(UUID id) {
        String sql = "" +
                " SELECT A.*,C.JLDWMC AS ZJJLDWMC, D.JLDWMC AS LSJLDWMC, E.PPID, F.PPMC, F.PPMC || ' ' || A.CPMC || ' ' || A.GGXH ProductName FROM [XS_CPDA] A " +
                "inner JOIN XS_JLDW C ON C.ID = A.ZJJLDWID inner JOIN XS_JLDW D ON D.ID = A.LSJLDWID INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                "INNER JOIN XS_PP  F ON F.ID = E.PPID WHERE  A.SFZF = ? AND  A.ID = ? ";
        // Only non-voided products (SFZF false) with a non-voided brand mapping are returned. If
        // the product has several valid brand mappings, there is one row per brand.
        return DbUtils.queryHelper(sql, new String[]{ConvertUtils.boolToString(false), id.toString()}).getTable(0);
    }

    /**
     * 返回商品在仓库中的可用库存合计，另加上传入的数量
     *
     * @param kcZBID 商品id
     * @param ckid   仓库id
     */
    public static int queryAvailableStock(UUID kcZBID, UUID ckid, int DDCBYKSL) {
        // DDCBYKSL is added inside SUM, so it counts once for each matching stock row. The sum
        // spans all dates and batches for the product in that warehouse.
        String sql = " SELECT SUM(ZRKC+RKSL-CKSL+TZSL- YCKSL + ?) KYKC FROM  XS_KC A WHERE CPID = ? AND CKID = ? ";
        return DbUtils.queryInt(sql, new String[]{String.valueOf(DDCBYKSL), kcZBID.toString(), ckid.toString()});
    }

    /**
     * 返回当天的库存数量
     *
     * @param kcZBID 订单商品id
     * @param ckid   订单仓库id
     * @param scrq   订单商品生产日期
     */

    public static int queryDailyStock(UUID kcZBID, UUID ckid, Date scrq) {
        // The result is today's available stock for one production batch: opening stock plus in,
        // minus out, plus adjustment, minus pre-out.
        String sql = " SELECT ZRKC + RKSL - CKSL + TZSL -ycksl FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND SCRQ = ? ";
        return DbUtils.queryInt(sql, new String[]{kcZBID.toString(), ckid.toString(), DateUtils.getTodayString(), DateUtils.format2(scrq, "yyyy-MM-dd")});
    }

    public static int queryCustomerQuantity(UUID customerId, UUID pinPaiId1, UUID spId1, int selectedXslx) {
        // A sales type of 0 matches every xslx, which is why the value is bound twice.
        String sql = "select sl from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and (xslx = ? or ? = '0')";
        final String[] param2 = {customerId.toString(), pinPaiId1.toString(), spId1.toString(), String.valueOf(selectedXslx), String.valueOf(selectedXslx)};
        return DbUtils.queryInt(sql, param2);
    }

    /**
     * Repay (订还货) remaining of a multi-flavor parent product for a customer: the parent's own
     * remaining plus that of every flavor child (zcpid = parent), over all brands and sale types.
     */
    public static int getFlavorRepayRemaining(UUID customerId, UUID parentId) {
        String sql = "select ifnull(sum(a.sl), 0) from xs_khdhkc a inner join xs_cpda b on b.id = a.cpid where a.khid = ? and (a.cpid = ? or b.zcpid = ?)";
        return DbUtils.queryInt(sql, new String[]{customerId.toString(), parentId.toString(), parentId.toString()});
    }

    /**
     * Whether the promotion still stands: its XS_CXZB record is not void and has not ended before
     * today. Lines of an expired promotion may not exceed the quantities first ordered.
     */
    public static boolean isPromotionValid(UUID promotionId) {
        String sql = "select count(1) from xs_cxzb where id = ? and sfzf = 0 and jsrq >= ?";
        return DbUtils.queryInt(sql, new String[]{promotionId.toString(), DateUtils.getTodayString()}) > 0;
    }

    public static int setUploadFlag(UUID ywykqzbid, boolean b) {
        ContentValues values = new ContentValues();
        // The flag is stored as text "1" or "0".
        values.put("isUpload", b ? "1" : "0");
        return DbUtils.update2("XS_YWYKQZB", values, " id = ?", new String[]{ywykqzbid.toString()});
    }

    /**
     * 按编码查找客户订货商品
     */
    public static Table queryProductsBySearch(String searchKey, UUID customerID) {
        StringBuilder billCodeIdsInWhere;
        billCodeIdsInWhere = findProductIdsByCode(searchKey);
        // An empty id list returns an empty Table without querying, so the SQL never gets an empty
        // IN ().
        if (billCodeIdsInWhere.length() > 0) {
            // The search matches products by id, or child products (dkwlx 2203) whose zcpid is in
            // the list. Results are restricted to products in the customer's order list
            // (xs_khDhkc). lsxs is 1 when the customer appears in current or history vouchers
            // containing the product.
            String sql = "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                    "A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,0 SaleType,0 Quantity, " +
                    "G.SL XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode," +
                    "'' PromotionID,0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType,A.SLJFXS,A.JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX," +
                    "0 XSLX,'' " + //oldID
                    "oldID,'' ddzbid,'' ddcbid,0 isNew ,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz  ," +
                    "0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid," +
                    "'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(h.jldwmc,'') zdw, D.JLDWMC xdw, 0 xsdwlx," +
                    "A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG , " +
                    "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,  " +

                    " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1" +
                    " then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                    " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n FROM [XS_CPDA] A LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID" +
                    "\n LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
                    "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                    "INNER JOIN XS_PP F ON F.ID = E.PPID inner join xs_khDhkc G on G.PPID = E.PPID AND G.CPID = A.ID " +
                    "WHERE A.SFZF = ? AND ((A.ID IN (" +
                    billCodeIdsInWhere.toString() +
                    ")) or (a.zcpid in (" + billCodeIdsInWhere.toString() + ") and a.dkwlx = 2203) ) AND G.KHID = ? ";

            //是否显示历史购买品前置
            boolean historyTop = AppConfig.isHistorySaleTopShow();
            // With the history-first setting, previously sold products come first. Both orders
            // then sort by name using localized collation.
            sql = ValueHelper.newBuilder(sql)
                    .append(historyTop ? " ORDER BY lsxs desc, productName COLLATE LOCALIZED asc"
                            : " ORDER BY productName COLLATE LOCALIZED asc")
                    .toString();

            // Parameters are given in placeholder order: the customer id for the two lsxs
            // subqueries, then SFZF false, then G.KHID.
            Table tb = DbUtils.queryHelper(sql, new String[]{customerID.toString(),customerID.toString(), ConvertUtils.boolToString(false), customerID.toString()}).getTable(0);
            return tb;
        } else {
            return new Table();
        }
    }
  /**
   * 搜索在库商品资料
   *
   * @param text       搜索文本
   * @param psid       上级类别ID
   * @param id         产品类别ID
   * @param uuidStock  仓库ID
   * @param inStock    是否同时列出无库存的商品
   * @return 资料表
   */
  public static Table queryStockProducts(String text, UUID psid, UUID id, UUID uuidStock, boolean inStock) {
    // 类别为 uuidPsi 时改用空GUID
    UUID kindId = id.equals(AppConfig.uuidPsi) ? GuidHelper.zeroGuid() : id;

    // Every SELECT in this union must keep the same column list in the same order, since UNION ALL
    // matches columns by position. The balance expression ZRKC + RKSL - CKSL + TZSL - YCKSL must
    // match the one in the NOT IN subquery below, or products can be listed twice or dropped.
    String sqlSearch =
      "SELECT * FROM (" +
        "SELECT 0 RowID," +
        "A.ID ProductId," +
        " A.CPMC ProductName," +
        " A.GGXH ProductModel," +
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        " A.ZLHSBL ProductConvertRate," +
        "ifnull(kc.scrq, '2000-01-01') ProduceDate," +
        " 0 SaleType," +        // 销售方式
        " 0 Quantity," +
        "'' XSQuantity,"+
        " A.CPMC ProductNameOld," +
        " 0 ConsignmentType," +
        " F.ID BrandId," +
        " F.PPMC BrandName," +  // 品牌名称
        " '' PromotionID,"+
        " A.cplbid as cplbid," +
        " '' bz," +      // 备注
        " a.zjldwid," +  // 中级单位ID
        " ifnull(h.jldwmc,'') zjldw," +  // 中级单位名称
        " a.zjhsbl," +   // 中级_转化比例
        " 0 sfpd," +
        " 0 DSL," +      //单品数量
        " 0 ZSL," +      //组合数量
        " 0 XSL," +      //销售数量
        " b.flbid as flbid, b.cplbmc as cplbmc" +
      " FROM xs_kc kc inner join xs_cpda a on kc.cpid = a.id" +
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
            " INNER JOIN XS_PP F ON F.ID = E.PPID " +
            " left join xs_cplb b on b.id = a.cplbid" +
        " WHERE A.SFZF = 0 " +
            " AND (A.CPLBID = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000')" +
            " AND KC.CKID = ?" +
            " AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0" +
            " AND A.SPSX = 0" +
            " AND (\'%%\' = ?" +
                " OR A.ZJM LIKE ?" +
                " OR A.CPBH LIKE ?" +
                " OR A.TM LIKE ?" +
                " OR A.CPMC LIKE ?" +
                " OR A.ZJTM LIKE ?" +
                " OR A.zdwtm LIKE ?" +
                " OR A.GGXH LIKE ? )" +
            " and (b.flbid = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000') " +
        "";

    // 追加没有库存的商品资料
    if (inStock && !id.equals(AppConfig.uuidPsi)) {
      // The stock test here is the exact negation of the first branch (NOT IN the set with
      // positive balance for this warehouse), so a product never appears in both halves of the
      // UNION ALL. ProduceDate is a fixed literal because these rows have no stock record.
      sqlSearch += " UNION ALL " +
        "SELECT 0 RowID," +
        "A.ID ProductId," +
        " A.CPMC ProductName," +
        " A.GGXH ProductModel," +
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        " A.ZLHSBL ProductConvertRate," +
        "'2000-01-01' ProduceDate," +    // 生产日期
        " 0 SaleType," +  // 销售方式
        " 0 Quantity," +
        "'' XSQuantity,"+
        " A.CPMC ProductNameOld," +  //产品名称
        " 0 ConsignmentType," +
        " F.ID BrandId," +
        " F.PPMC BrandName," +
        " '' PromotionID,"+
        " A.cplbid as cplbid," +
        " '' bz," +      // 备注
        " a.zjldwid," +  // 中级单位ID
        " ifnull(h.jldwmc,'') zjldw," +  // 中级单位名称
        " a.zjhsbl," +   // 中级_转化比例
        " 0 sfpd," +
        " 0 DSL," +      //单品数量
        " 0 ZSL," +      //组合数量
        " 0 XSL," +      //销售数量
        " b.flbid as flbid, b.cplbmc as cplbmc" +
        " FROM XS_CPDA A" +    // 产品档案表
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
            " INNER JOIN XS_PP F ON F.ID = E.PPID " +
            " left join xs_cplb b on b.id = a.cplbid" +
        " WHERE A.SFZF = 0 " +
            " AND A.SPSX = 0 " +
            " AND NOT(A.DKWLX = 2202 AND A.SFFKWGLKC ='1') " +
            " AND NOT(A.DKWLX = 2203 AND A.SFFKWGLKC ='0')" +
            " AND (A.CPLBID = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000') " +
            " AND A.ID NOT IN (" +
            " SELECT DISTINCT CPID FROM XS_KC WHERE (ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 AND CKID = ?)" +
            " AND (\'%%\' = ?" +
                " OR A.ZJM LIKE ?" +
                " OR A.CPBH LIKE ?" +
                " OR A.TM LIKE ?" +
                " OR A.CPMC LIKE ?" +
                " OR A.ZJTM LIKE ?" +
                " OR A.zdwtm LIKE ?" +
                " OR A.GGXH LIKE ? ) " +
            " and  (b.flbid = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000') " +
            "";
    }

    // The wrapping SELECT * FROM (...) lets one ORDER BY sort both branches together by the output
    // names cplbmc and productName.
    String sql = sqlSearch +
      ") order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";

    // 设置参数
    List<String> params = new ArrayList<>();

    // Binding order mirrors the first SELECT: category twice, stock, eight LIKE patterns, parent
    // category twice, giving 13 values. The first of the eight patterns is compared to the literal
    // '%%', so an empty text yields "%%" and disables every LIKE filter at once.
    params.add(kindId.toString());
    params.add(kindId.toString());
    params.add(uuidStock.toString());
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add(psid.toString());
    params.add(psid.toString());

    // 无库存商品部分的参数
    if (inStock && !id.equals(AppConfig.uuidPsi)) {
      // The second branch takes the same 13 values in the same order, so the total is 26 when it
      // is appended and 13 otherwise. This guard must stay identical to the one that appends the
      // SQL, or the placeholder count and value count diverge.
      params.add(kindId.toString());
      params.add(kindId.toString());
      params.add(uuidStock.toString());
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add(psid.toString());
      params.add(psid.toString());
    }
    // Only the first result table is returned; an empty match yields an empty table.
    return DbUtils.query(sql, params.toArray(new String[0])).getTable(0);
  }

  /**
   * 按客户搜索商品资料
   *
   * @param text      搜索文本
   * @param psid      上级类别ID
   * @param cplbid    产品类别ID
   * @param tj        是否同时查询促销商品
   * @param uuidStock 仓库ID
   * @param uuidKind  客户ID
   * @return 资料表
   */
  public static Table queryCustomerProducts(String text, UUID psid, UUID cplbid, boolean tj, UUID uuidStock, UUID uuidKind) {
    // Placeholders are positional, so this list must follow the order of the ? marks in sqlSearch:
    // customer ID twice for the lsxs subqueries, stock twice, category twice, search pattern
    // twice, then parent category twice. Reordering either side silently binds values to the wrong
    // columns.
    List<String> params = new ArrayList<>();
    params.add(uuidKind.toString());
    params.add(uuidKind.toString());
    params.add(uuidStock.toString());
    params.add(uuidStock.toString());
    params.add(cplbid.toString());
    params.add(cplbid.toString());
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add(psid.toString());
    params.add(psid.toString());

    // DISTINCT is needed because the LEFT JOIN to XS_KC can return one row per stock record, and
    // the join on cpda matches either the main product (zcpid) or the product itself when
    // sffkwglkc = '1'. The search uses one LIKE over the concatenated code fields, so a pattern
    // can also match across the boundary between two adjacent fields.
    String sqlSearch = "SELECT" +
        " distinct 0 RowID," +                   //填充列标识
        "A.ID ProductId," +                                //商品ID
        " A.CPMC ProductName," +                           //商品名称
        " A.GGXH ProductModel," +                          //商品型号
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        " A.ZLHSBL ProductConvertRate," +                  //件转换瓶
        "ifnull(kc.scrq,'2000-01-01') ProduceDate," +                 //生产日期
        " 0 SaleType," +                                   //销售方式
        " 0 Quantity," +                                   //商品数量
        "'' XSQuantity,"+
        " 0 Price," +                                      //零售单价
        " A.BZQ ShelfLife," +                              //商品保质期
        " 0 jgjb," +                                       //价格级别
        " 0 Amount," +                                     //金额
        " A.CPMC ProductNameOld," +                        //原始商品名称
        " F.ID BrandId," +                                  //品牌ID
        " F.PPMC BrandName," +                             //品牌名称
        " '' PromotionID," +                               //促销ID
        " 0 PromotionGroup," +                             //促销组序
        " 0 IsModel," +                                    //是否模板
        " 0 TeamNum," +                                    //活动数量
        " '' PromotionItemId," +                           // PromotionItemId
        " 0 PromotionType," +                              //促销类别
        " A.SLJFXS SLJFXS," +                              // 数量积分系数
        " A.JEJFXS JEJFXS," +                              //  金额积分系数
        " 0 JF," +
        " 0 DSL," +                                        //单品数量
        " 0 XSL," +                                        //销售数量
        " 0 XTDJ," +  //单品的系统价
        " '' BJLX," +  //报价类型
        " '' oldID," +
        " a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw, a.zjhsbl zjhsbl,'' rkckid,a.zdsj zdsj,a.zgsj zgsj," +
        "A.TM barcode" +
      " ,A.ZJM ZJM," +
      " '' bz," +         //备注
      " 0 OldQuantity," +
      " a.clzdsj clzdsj,a.clzgsj clzgsj," +
      " '2000-01-01' hrscrq," +
      " '2000-01-01' dyyscrq," +
      " a.zjtm zjtm," +
      " a.zdwtm zdwtm," +
      " a.cplbid as cplbid ," +
      " k.id as flbid, k.cplbmc as cpdlbmc," +
      " a.zcpid zcpid," +
      " '' dhcbid," +
      " '' hhbh," +
      " 0 zsl," +                                                             // 主产品的数量
      " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw," +
      " 0 xsdwlx," +                                                          // 销售单位类型
      " A.SFXSNXGJG SFXSNXGJG," + // 销售最新价格
      " A.SFTHNXGJG SFTHNXGJG," + // 退货最新价格
      " A.MRXSDW MRXSDW," +
      " A.MRDYDW MRDYDW," +
      " A.SPSX SPSX," +
      " A.YWYCBJ YWYCBJ," +  // 业务员成本价
      " ( case (select 1 from xs_ckzb ckzb\n" +
      "INNER join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id  \n" +
      "   union all select 1 from xs_ckzbhis ckzb\n" +
      "INNER join xs_ckcbhis ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id limit 0,1) when 1 then 1 else 0 end \n" +
      "                ) as lsxs," +
      " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc,a.dkwlx \n" +
      " FROM XS_CPDA A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id))" +
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0" +
            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
            " left join xs_cplb cplb on cplb.id = a.cplbid " +
            " left join xs_cplb k on cplb.flbid = k.id" +
            " LEFT JOIN XS_KC KC ON KC.CPID = cpda.ID" +
        " WHERE A.SFZF = 0" +
        " AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1')" +
        " and (kc.ckid = ? or '00000000-0000-0000-0000-000000000000' = ?)" +
        " AND (A.CPLBID = ?" +
        "   OR ? = '00000000-0000-0000-0000-000000000000')" +
            " AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?)" +
            " or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))" +
            " and (cplb.flbid = ? or '00000000-0000-0000-0000-000000000000' = ?) ";

    // Sorting by zcpid then producedate groups rows of the same main product together and lists
    // older production dates first within each group.
    String sqlOrder = " order by zcpid, producedate asc, a.dkwlx, cplb.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";

    // 如果需要存在促销信息, 则再查找活动
    if (tj) {
      // Promotion rows reuse the same column order as the first SELECT, with the promotion name
      // appended to ProductName and I.ID as PromotionID. Only promotions whose KSRQ..JSRQ window
      // contains today are included, and the string comparison relies on DateUtils.getTodayString
      // using the same date format as those columns.
      sqlSearch += " UNION ALL " +
        "SELECT DISTINCT" +
        " 0 RowId," +             //填充列标识
        "A.[ID] ProductId," +                           //商品ID
        "A.[CPMC] || '--' || I.CXMC ProductName," +
        "A.[GGXH] ProductModel," +                      //商品型号
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        "A.[ZLHSBL] ProductConvertRate," +              //件转换瓶
        "ifnull(kc.scrq,'2000-01-01') ProduceDate," +                 //生产日期
        "0 SaleType," +                                 //销售方式
        "0 Quantity," +                                 //商品数量
        "'' XSQuantity,"+
        "0 Price," +                                    //零售单价
        "A.[BZQ] ShelfLife," +                           //商品保质期
        "0 jgjb," +                                     //价格级别
        "0 Amount," +                                   //金额
        "A.CPMC ProductNameOld," +                        //原始商品名称
        "E.PPID BrandId," +                               //品牌ID
        "F.PPMC BrandName," +                            //品牌名称
        "I.ID PromotionID," +                           //促销ID
        "0 PromotionGroup," +                           //促销组序
        "0 IsModel," +                                  //是否模板
        " 0 TeamNum," +                                    //活动数量
        "'' PromotionItemId," +                            //促销选取的商品信息
        " 0 PromotionType," +                              //促销类别
        " A.SLJFXS SLJFXS," +                              // 数量积分系数
        " A.JEJFXS JEJFXS," +                              //  金额积分系数
        " 0 JF," +
        " 0 DSL," +                                        //单品数量
        " 0 XSL," +                                        //销售数量
        " 0 XTDJ," +  //单品的系统价
        " '' BJLX," +  //报价类型
        " '' oldID," +
        " a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw," +  // 中级单位ID
        " a.zjhsbl zjhsbl," +              // 中级_转化比例
        " '' rkckid," +   // 入库出库单号
        "a.zdsj zdsj,a.zgsj zgsj" +
      "" +  // 最大单价和最高单价
      ",A.TM barcode" +
      "" +    //商品编码
      ",A.ZJM ZJM," +
      " '' bz," +      // 备注
      " 0 OldQuantity," +
      " a.clzdsj clzdsj,a.clzgsj clzgsj," +
      " '2000-01-01' hrscrq," +
      " '2000-01-01' dyyscrq," +
      " a.zjtm zjtm," +
      " a.zdwtm zdwtm," +
      " a.cplbid as cplbid," +
      " k.id as flbid, k.cplbmc as cpdlbmc," +
      " a.zcpid," +
      " '' dhcbid," +
      " '' hhbh," +
      " 0 zsl," +
      " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw," +
      " 0 xsdwlx," +
      " A.SFXSNXGJG SFXSNXGJG," +
      " A.SFTHNXGJG SFTHNXGJG," +
      " A.MRXSDW MRXSDW," +
      " A.MRDYDW MRDYDW," +
      " A.SPSX SPSX," +
      " A.YWYCBJ YWYCBJ," + // 业务员成本价
      " ( case (select 1 from xs_ckzb ckzb\n" +
      "INNER join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id  \n" +
      "   union all select 1 from xs_ckzbhis ckzb\n" +
      "INNER join xs_ckcbhis ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id limit 0,1) when 1 then 1 else 0 end \n" +
      "                ) as lsxs," +
      " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, a.dkwlx\n" +
      " FROM [XS_CPDA] A INNER JOIN XS_CPLB B ON A.CPLBID = B.ID " +
            " left join xs_cplb k on b.flbid = k.id" +
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
            " INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 " +
            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
            " INNER JOIN XS_CXCB G ON A.ID = G.CPID" +
            " left join xs_cplb cplb on cplb.id = a.cplbid" +
            " INNER JOIN XS_CXZB I ON G.CXZBID = I.ID" +
            " LEFT JOIN XS_KC KC ON KC.CPID = A.ID" +
            " WHERE A.SFZF = 0 " +
                 " and (kc.ckid = ?" +
                 " or '00000000-0000-0000-0000-000000000000' = ?)" +
                 " AND (I.KSRQ <= ?" +
                 " AND I.JSRQ >= ?)" +
                 " AND (A.ZJM || A.CPBH || A.TM || A.CPMC || A.ZJTM || A.ZDWTM || A.GGXH) LIKE ?" +
                 " and (cplb.flbid = ? or '00000000-0000-0000-0000-000000000000' = ?) ";

      // 促销部分的参数
      params.add(uuidKind.toString());
      // The promotion branch repeats the same kind of bindings in its own order: customer twice
      // for lsxs, stock twice, today twice for the KSRQ/JSRQ window, one search pattern, then
      // parent category twice. These must be appended after the first branch's ten values because
      // the UNION ALL text follows it.
      params.add(uuidKind.toString());
      params.add(uuidStock.toString());
      params.add(uuidStock.toString());
      params.add(DateUtils.getTodayString());
      params.add(DateUtils.getTodayString());
      params.add("%" + text + "%");
      params.add(psid.toString());
      params.add(psid.toString());
    }

    // sql is assigned exactly once on each branch of the setting below.
    final String sql;
    // The alternative order puts lsxs desc first, so products the customer has bought before (lsxs
    // = 1 from either the current or the history tables) come to the top. It then uses the same
    // sort keys as sqlOrder.
    if (AppConfig.isHistorySaleTopShow()) {
      // 是否置顶历史商品
      sql = new StringBuilder(sqlSearch).append(" order by lsxs desc, zcpid, producedate asc, a.dkwlx, cplb.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ").toString();
    } else {
      sql = new StringBuilder(sqlSearch).append(sqlOrder).toString();
    }

    return DbUtils.query(sql, params.toArray(new String[0])).getTable(0);
  }
    /**
     * Returns the products this customer has bought under the given sale type within the date
     * range, as rows of a sale-entry grid. The literal columns are placeholders that the entry
     * screen fills in later.
     */
    public static Table getSaleProductList(UUID customer_id, UUID stockId, int SaleType, UUID categoryId, Date beginDate, Date endDate) {
        // Detail and header rows come from both the live tables and the history tables. History
        // rows whose header is still live are excluded, so the same line is not listed twice. The
        // date bounds are exclusive on both ends.
        String sql = "SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName, "
                + " C.ZLHSBL ProductConvertRate, ifnull(kc.scrq, '2000-01-01') ProduceDate, 0 SaleType,"
                + "0 Quantity,? XSQuantity,0 Price, C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType, "
                + " DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,"
                + "c.zjhsbl,c.zdsj,c.zgsj,'' bz ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,c.zcpid zcpid,"
                + "0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , " + "'' hhbh,  0 zsl,  E.JLDWMC ddw, " + "ifnull(H.jldwmc, '') zdw, "
                + "F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,"
                + "C.YWYCBJ YWYCBJ, 1 lsxs, \n" + "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, c.dybzq dybzq, c.dkwlx \n"
                + "  FROM (SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A "
                + " INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID "
                + " inner join xs_cpda C ON A.CPID = C.ID "
                + " INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0  "
                + " INNER JOIN XS_PP D ON D.ID = DY.PPID "
                + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid left join xs_cplb g on g.id = c.cplbid left join xs_kc kc on a.cpid = kc.cpid\n"
                + " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') \n"
                + "and ((KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR c.SPSX = '1') "
                + " order by  g.cplbmc COLLATE LOCALIZED asc , zcpid, dkwlx, productName COLLATE LOCALIZED asc ";
        // The argument order follows the placeholders in the SQL text. The first SaleType fills
        // the XSQuantity column. The next values fill customer, sale type and the two date bounds.
        // The category goes in twice, because passing the all-zero GUID disables the category
        // filter. The warehouse id comes last.
        return DbUtils.queryHelper(sql,
                new String[]{SaleType + "", customer_id.toString(), SaleType + "", DateUtils.formatDate(beginDate),
                        DateUtils.formatDate(endDate), categoryId.toString(),categoryId.toString(), stockId.toString()}).getTable(0);
    }

    /**
     * Passes all-zero GUIDs for the two leading filters, which the overload takes as "no filter".
     */
    public static Table queryProductsWithDefaults(UUID firstId, UUID secondId, String text) {
        return queryStockProducts(GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), firstId, secondId, text);
    }

    public static Table getProductsByBrand(UUID firstId, UUID secondId, UUID thirdId, UUID fourthId) {
        return findOrderProducts(firstId, secondId, GuidHelper.emptyGuid(), thirdId, fourthId, "");
    }

    /**
     * The category group filter is always applied. The category filter is skipped when categoryId
     * is the all-zero GUID.
     */
    public static Table getProductsByCategory(UUID categoryGroupId, UUID categoryId, UUID stockId, boolean inStockOnly) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder builder;
        String stockJoin;
        // Stock rows are joined for the given warehouse only when one is given
        if (!stockId.equals(GuidHelper.emptyGuid())) {
            // The warehouse id is written into the join condition, so the ON clause only matches
            // stock rows of that warehouse. The closing quote is appended as stockJoin.
            builder = ValueHelper.builderOf("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , ifnull(kc.scrq, '2000-01-01') producedate, 0 xtdj, 0 jgjb,A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX spsx  FROM XS_CPDA a left join xs_cpda zcp on (zcp.id = a.zcpid or (a.sffkwglkc = '1' and zcp.id = a.id)) INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ",
                    "LEFT JOIN XS_KC KC ON KC.CPID = zcp.ID and kc.ckid = '");
            builder.append(stockId.toString());
            stockJoin = "'";
        } else {
            builder = ValueHelper.newBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , ifnull(kc.scrq, '2000-01-01') producedate, 0 xtdj, 0 jgjb,A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX spsx  FROM XS_CPDA a left join xs_cpda zcp on (zcp.id = a.zcpid or (a.sffkwglkc = '1' and zcp.id = a.id)) INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ");
            // With no warehouse given, stock rows of every warehouse are joined. That can repeat a
            // product per warehouse, and DISTINCT only merges rows whose values match.
            stockJoin = "LEFT JOIN XS_KC KC ON KC.CPID = zcp.ID ";
        }
        // Stock is joined through zcp, the parent product. A product flagged sffkwglkc = '1' uses
        // its own row instead, so child products share their parent's stock.
        String sql = ValueHelper.concatStrings(builder.append(stockJoin).toString(),
                "WHERE A.SFZF = 0 and not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')  and cplb.flbid = ? ");
        args.add(categoryId.toString());
        args.add(categoryId.toString());
        args.add(categoryGroupId.toString());
        // inStockOnly keeps products with positive computed stock in the warehouse, or those with
        // spsx = '1'. Otherwise products with no stock row are kept as well.
        if (!stockId.equals(GuidHelper.emptyGuid())) {
            sql = new StringBuilder().append(sql)
                    .append(inStockOnly
                    ? " and (((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL- KC.ycksl) > 0 AND KC.CKID = ?) or a.spsx = '1') \n"
                    : " and (kc.ckid = ? or kc.id is null) \n").toString();
            args.add(stockId.toString());
        }
        return DbUtils.queryHelper(ValueHelper.concatStrings(sql,
                " ORDER BY CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, a.zcpid, a.dkwlx"),
                args.toArray(new String[0])).getTable(0);
    }

    public static String getSystemRemark(int id) {
        return DbUtils.queryString(" SELECT bz FROM XT_MJCS WHERE ID = ? ", new String[]{String.valueOf(id)});
    }

    /**
     * Splits a quantity counted in the smallest unit into big, middle and small parts. For
     * example, quantity 25 with bigToMid 12 and midToSmall 0 gives 2 big and 1 small.
     */
    public static String formatQuantityWithUnits(int quantity, int bigToMid, int midToSmall, String bigUnit,
                                                 String midUnit, String smallUnit) {
        // Throws only when both rates are zero. A zero bigToMid on its own still reaches the
        // division below.
        if (bigToMid == 0 && midToSmall == 0) {
        throw new ArithmeticException("整零换算比率不能为0。");
    }
        // A middle rate without a middle unit name is ignored, so that remainder goes to the small
        // unit.
        if (midToSmall > 0 && midUnit.isEmpty()) {
            midToSmall = 0;
        }
        int bigAmount = quantity / bigToMid;
        int midAmount = midToSmall > 0 ? ValueHelper.differenceQuotient(bigAmount, bigToMid, quantity, midToSmall) : 0;
        int smallAmount = quantity - bigAmount * bigToMid - midAmount * midToSmall;
        String result = (bigAmount != 0) ? formatOrDash(bigAmount) + bigUnit : "";
        if (midAmount != 0 && !midUnit.isEmpty()) {
        result = ValueHelper.newBuilder(result).append(formatOrDash(midAmount)).append(midUnit).toString();
    }
        if (smallAmount != 0) {
        result = ValueHelper.newBuilder(result).append(formatOrDash(smallAmount)).append(smallUnit).toString();
    }
        // A zero quantity yields dashes, such as "--box--bottle", or a single "--box" when the big
        // and small units share a name.
        if (result.isEmpty()) {
        result = ValueHelper.concatStrings("--", bigUnit);
        if (!bigUnit.equals(smallUnit)) {
            result = ValueHelper.concatThree(result, "--", smallUnit);
        }
    }

        return result;
}

    /**
     * Looks up the customer's area price. It first matches by the given brand, then by the
     * product's own brand. Unlike the first lookup, the second one does not filter on SFZF.
     */
    public static BigDecimal getLastSalePrice(UUID customerId, UUID productId, UUID unit_ppid) {
        UUID qyidid = DbUtils.queryUuid("SELECT QYID FROM XS_QYKHHF WHERE KHID = ? AND SFZF = '0' AND PPID = ?",
                new String[]{customerId.toString(), unit_ppid.toString()});
        if(qyidid == null){
            UUID ppid = DbUtils.queryUuid("SELECT PPID FROM XS_PPCPDY WHERE CPID = ? AND SFZF = 0 ",
                    new String[]{productId.toString()});
            qyidid = DbUtils.queryUuid("SELECT QYID FROM XS_QYKHHF WHERE KHID = ? AND PPID = ?",
                    new String[]{customerId.toString(), ppid.toString()});
        }
        BigDecimal price = DbUtils.queryDecimal("SELECT JYLSJ FROM XS_QYJG WHERE QYID = ? AND CPID = ?",
                new String[]{qyidid.toString(), productId.toString()});
        // A zero area price means no usable price was found, so the product's default price is
        // used.
        if(price.compareTo(BigDecimal.ZERO) == 0){
            price = DbUtils.queryDecimal("SELECT JYLSJ FROM XS_CPDA WHERE ID = ?", new String[]{productId.toString()});

        }
        return price;
    }

    public static void updateCustomerVisitTime(UUID customerId, Date date){
        DbUtils.executeStatement("update xs_khda set zhbfsj = ? where id = ?",
                new String[]{DateUtils.formatDateTime(date), customerId.toString()});
    }

    /**
     * Returns true after showing a blocking message when the balance exceeds the customer's credit
     * limit. The caller should then stop the operation. Both amounts are shown rounded half-up to
     * 2 decimals.
     */
    public static boolean checkCustomerArrears(Activity context, UUID customerId, String customerName){
        BigDecimal folwAmount = getCustomerBalance(customerId);
        if(isOverCreditLimit(customerId, folwAmount))
        {
            BigDecimal zeroAmount = getSafetyCreditAmount(customerId);
            String text = ValueHelper.concatThree("当前客户欠款金额为【%1$s】超过了后台设定的安全欠款限额【%2$s】，不允许进行",
                    customerName, "！请先收欠款。");
            UiHelper.showMessage(context, String.format(text, folwAmount.setScale(2, BigDecimal.ROUND_HALF_UP), zeroAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
            return true;
        }
        else
            return false;
    }

    /**
     * Sets the sfsc flag on the row with the given id. Returns true if at least one row was
     * updated.
     */
    public static boolean setRecordDeleteFlag(String tablename, UUID id, int recordStatus) {
        ContentValues update = new ContentValues();
        update.put("sfsc", recordStatus);
        return DbUtils.update2(tablename, update, " id = ? ", new String[] {id.toString()}) >= 1;
    }

    /**
     * Sums customer-held stock for the product and brand. A SaleType of 0 matches every sale type.
     * The query groups by name, model and xslx, so it can return several rows.
     */
    public static int getCustomerStockSum(UUID customerId, UUID productId, UUID unit_ppid, int SaleType) {
        String sql = " SELECT SUM(A.SL) FROM XS_KHDHKC A INNER JOIN XS_CPDA B ON A.CPID = B.ID"
                + " INNER JOIN XS_JLDW C ON B.ZJJLDWID = C.ID" + " INNER JOIN XS_JLDW D ON B.LSJLDWID = D.ID"
                + " WHERE A.KHID = ? AND A.CPID = ? AND PPID = ? AND (A.XSLX = ? OR ? = '0')" +
                "GROUP BY B.CPMC,B.GGXH, A.xslx  ";
        return DbUtils.queryInt(sql, new String[]{customerId.toString(), productId.toString(), unit_ppid.toString(), SaleType + "", SaleType + ""});
    }
    public static Table getSystemConfig(int cspzid) {
        String sql = " SELECT * FROM XT_MJCS WHERE ID = ? ";
        return DbUtils.queryHelper(sql, new String[]{cspzid + ""}).getTable(0);
    }

	public static String[] values;

	/**
	 * Lists non-voided products with stock above zero for the given customer that match the
	 * keyword on name, codes, barcodes or model. It returns the first table of the result.
	 */
	public static Table findProductsByKeyword(String keywords, UUID customerId) {
		StringBuilder sb = null;
		// Both branches select the same columns and take the same parameters. When the setting is
		// on, products this customer has bought before (lsxs = 1, from current or history outbound
		// records) sort first. Otherwise the list sorts by name only.
		if(AppConfig.isHistorySaleTopShow()){
			sb = ValueHelper.newBuilder(
					"SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType, 0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, 0 zsl , "+
							"C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx , A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n" +
									" FROM [XS_CPDA] A LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID left join xs_cplb cplb on cplb.id = a.cplbid left join xs_cplb dlb on dlb.id = cplb.flbid inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = ? AND G.KHID = ?  AND A.DKWLX <> 2202 AND G.SL > 0 "
				+ " order by lsxs desc, productName COLLATE LOCALIZED asc ");
				}else{
					sb = ValueHelper.newBuilder(
					"SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType, 0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, 0 zsl , "+
							"C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx , A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n" +
									" FROM [XS_CPDA] A LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID left join xs_cplb cplb on cplb.id = a.cplbid left join xs_cplb dlb on dlb.id = cplb.flbid inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = ? AND G.KHID = ?  AND A.DKWLX <> 2202 AND G.SL > 0 "
				+ " order by productName COLLATE LOCALIZED asc ");
				}
		// Placeholder order must follow the SQL text: two customer ids for the lsxs subqueries in
		// the select list, then eight keyword patterns, then the SFZF flag, then KHID. Both query
		// variants share this order, so adding a placeholder to one means editing this array for
		// both.
		return DbUtils.queryHelper(sb.toString(),
				new String[] { customerId.toString() ,customerId.toString(),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ConvertUtils.boolToString(false), customerId.toString()}).getTable(0);
	}

	/**
	 * The range is half-open, from the formatted date up to but not including the formatted next
	 * day. For example, passing 5 March queries rq >= formatDate(5 March) and rq < formatDate(6
	 * March).
	 */
	public static Table findSalesRecordsByDate(Date date) {
		ResultSet rs = DbUtils.queryHelper(
				"select * from xs_djnr where rq >= ? and rq < ?",
				new String[] { DateUtils.formatDate(date), DateUtils.formatDate(DateUtils.addDays(date, 1)) });
		// Callers must handle null, which is returned when the query yields no table.
		if (rs.getTableCount() > 0) {
			return rs.getTable(0);
		} else {
			return null;
		}
	}

	public static Table findBrandProducts(UUID customerId, UUID brandId) {
		return queryRecentSalePrices(customerId, brandId, 303);
	}

    /**
     * Builds and runs the product list query for one customer and warehouse. orderCategoryId
     * selects which product flag filter applies, and cplbid is read only when orderCategoryId
     * matches none of the known keys. Every branch uses the same column list and joins, so a
     * column added to one copy must be added to all six to keep the result shape identical.
     */
    public static Table queryProducts(UUID orderCategoryId, UUID cplbid, UUID warehouseId, UUID hospitialId) {
        // sql holds the filtered query without ORDER BY, and mbdz is the final text that is run.
        String sql = "", mbdz = "";
        // 参数顺序：两个 khid，之后是 KC.CKID
        List<String> params = new ArrayList<String>();
        // Bind values must follow the order of the ? marks in the SQL text: the two khid marks in
        // the lsxs subqueries, then KC.CKID in the stock join, then a.cplbid where a branch adds
        // it. A null hospitialId or warehouseId throws here, before any SQL is built.
        params.add(hospitialId.toString());
        params.add(hospitialId.toString());
        params.add(warehouseId.toString());

        // compareTo returns 0 only for an equal UUID, so this branch runs when orderCategoryId is
        // the empty GUID. A null orderCategoryId throws here.
        int _compare = orderCategoryId.compareTo(GuidHelper.emptyGuid());
        if (_compare == 0) {
            // The stock join keeps only XS_KC rows whose balance ZRKC + RKSL - CKSL + TZSL - YCKSL
            // is non-zero. For example, 10 + 5 - 12 + 0 - 3 = 0, so that row is dropped and
            // ProduceDate falls back to '2000-01-01'. lsxs is 1 when the customer has a row in
            // xs_ckzb for this product, otherwise 1 when it has one in xs_ckzbhis, otherwise 0.
            // The INNER JOIN to XS_PPCPDY and XS_PP drops products with no live brand link. A
            // product with several brand links or several matching stock rows appears once per
            // match.
            sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                    "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                    "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                    "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                    "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                    "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                    "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                    "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                    ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                    "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                    "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                            "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                    "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +

                    " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                        " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +

                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                    "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                    "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                    "ON E.CPID = A.ID AND E.SFZF = 0 " +
                " INNER JOIN XS_PP F " +
                "ON F.ID = E.PPID " +
                " LEFT JOIN XS_KC kc " +
                "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
            // The empty GUID branch keeps products with any of the three flags set, which combines
            // the single-flag filters of the next three branches. The leading "and" relies on the
            // base string ending in a space.
            sql += "and (a.sfxp = '1' or a.sfzd = '1' or a.spsx = '1')";
        }
        else if (orderCategoryId.compareTo(AppConfig.uuidKeyThree) == 0) {
            // A.sfxp
            sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                    "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                    "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                    "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                    "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                    "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                    "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                    "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                    ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                    "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                    "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                    "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                    "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +

                    " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                    " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                    " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +

                    "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                    "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                    "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                    "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                    "ON E.CPID = A.ID AND E.SFZF = 0 " +
                    " INNER JOIN XS_PP F " +
                    "ON F.ID = E.PPID " +
                    " LEFT JOIN XS_KC kc " +
                    "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                    "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
            // Only products flagged sfxp = '1'.
            sql += " and a.sfxp = '1' ";
        }
        else if (orderCategoryId.compareTo(AppConfig.uuidKeyFour) == 0) {
            // A.sfzd
            sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                    "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                    "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                    "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                    "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                    "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                    "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                    "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                    ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                    "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                    "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                    "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                    "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +

                    " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                    " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                    " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +

                    "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                    "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                    "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                    "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                    "ON E.CPID = A.ID AND E.SFZF = 0 " +
                    " INNER JOIN XS_PP F " +
                    "ON F.ID = E.PPID " +
                    " LEFT JOIN XS_KC kc " +
                    "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                    "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
            // Only products flagged sfzd = '1'.
            sql += "and a.sfzd = '1' ";

        }

        else if (orderCategoryId.compareTo(AppConfig.uuidKeySeven) == 0) {
            // A.spsx
            sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                    "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                    "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                    "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                    "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                    "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                    "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                    "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                    ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                    "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                    "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                    "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                    "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                    " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                    " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                    " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +
                    "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                    "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                    "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                    "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                    "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                    "ON E.CPID = A.ID AND E.SFZF = 0 " +
                    " INNER JOIN XS_PP F " +
                    "ON F.ID = E.PPID " +
                    " LEFT JOIN XS_KC kc " +
                    "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                    "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
            // Only products flagged spsx = '1'.
            sql += "and a.spsx = '1' ";
        }
        else {
            // Reached only when orderCategoryId is none of the empty GUID, uuidKeyThree,
            // uuidKeyFour or uuidKeySeven. A null cplbid throws here and not in the earlier
            // branches.
            if (cplbid.compareTo(AppConfig.uuidKeyThree) == 0) { // A.sfxp，按商品类别筛选
                sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                        "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                        "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                        "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                        "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                        "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                        "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                        "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                        ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                        "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                        "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                        "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                        "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                        " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                         " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +

                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                        "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                        "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                        "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                        "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                        "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                        "ON E.CPID = A.ID AND E.SFZF = 0 " +
                        " INNER JOIN XS_PP F " +
                        "ON F.ID = E.PPID " +
                        " LEFT JOIN XS_KC kc " +
                        "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                        "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
                // This branch adds one more ? mark after KC.CKID, so exactly one extra value must
                // follow the three already bound.
                sql += "and a.sfxp = '1' and a.cplbid = ? ";
                // The value bound to a.cplbid is orderCategoryId, not cplbid, because cplbid was
                // only used to choose this branch.
                params.add(orderCategoryId.toString());
            }
            else if (cplbid.compareTo(AppConfig.uuidKeyFour) == 0) { // A.sfzd，按商品类别筛选
                sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                        "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                        "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                        "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                        "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                        "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                        "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                        "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                        ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                        "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                        "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                        "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                        "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                        " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                        " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                        "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                        "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                        "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                        "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                        "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                        "ON E.CPID = A.ID AND E.SFZF = 0 " +
                        " INNER JOIN XS_PP F " +
                        "ON F.ID = E.PPID " +
                        " LEFT JOIN XS_KC kc " +
                        "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                        "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
                // Same shape as the sfxp category branch: one extra ? mark bound after KC.CKID.
                sql += "and a.sfzd = '1' and a.cplbid = ? ";
                // As in the sfxp branch, the value bound to a.cplbid is orderCategoryId.
                params.add(orderCategoryId.toString());
            }
            else {
                // 不追加筛选条件
                sql = "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                        "C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                        "A.ZLHSBL ProductConvertRate,IFNULL(KC.SCRQ, '2000-01-01') ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, " +
                        "0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                        "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                        "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS," +
                        "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, '' oldid,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                        "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, '' rkckid, a.zdsj,a.zgsj, '' bz,0 OldQuantity  " +
                        ",a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm," +
                        "A.CPLBID CPLBID , k.ID FLBID,'0000000001' cpdlbmc,'' zcpid,0 xtdjjgjb, " +
                        "0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, " +
                        "0 xsdwlx, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG," +
                        "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, 0 sfbs, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                        " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id " +
                        " ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id " +
                " ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n" +
                        "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc , A.dybzq dybzq\n" +
                        "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
                        "INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
                        "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid " +
                        "LEFT JOIN  XS_CPLB CPLB ON A.CPLBID = CPLB.FLBID " +
                        "  left join xs_cplb k on cplb.flbid = k.id INNER JOIN XS_PPCPDY E " +
                        "ON E.CPID = A.ID AND E.SFZF = 0 " +
                        " INNER JOIN XS_PP F " +
                        "ON F.ID = E.PPID " +
                        " LEFT JOIN XS_KC kc " +
                        "ON KC.CPID = A.ID AND KC.CKID = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 " +
                        "WHERE A.SFZF = 0 and not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') ";
            }
        }

        // When history-first display is on, lsxs desc puts products the customer has bought before
        // ahead of the rest. Ties then sort by the same keys used in the other order. productName
        // resolves to the ProductName alias, so both orders end with a locale-aware name sort.
        if (AppConfig.isHistorySaleTopShow()) {
            mbdz = sql + " order by lsxs desc, a.zcpid, a.dkwlx, cplb.cplbmc COLLATE LOCALIZED asc " +
                    ", productName COLLATE LOCALIZED asc ";
        } else {
            // Same ordering without the lsxs key, so previous purchases get no priority.
            mbdz = sql + " order by a.zcpid, a.dkwlx, cplb.cplbmc COLLATE LOCALIZED asc " +
                    ", productName COLLATE LOCALIZED asc ";
        }

        // The array is sized to the bind list: three values, or four in the two category branches.
        String[] temp = new String[params.size()];

        // The values are passed in list order, which must match the ? marks in mbdz.
        return DbUtils.queryHelper(mbdz, params.toArray(temp)).getTable(0);
    }

	/**
	 * Splits a total count of small units into big, middle and small parts joined by "|". Example:
	 * aiTot 25, aiBr 12, aiSr 0 gives 2 big units, no middle part and 1 small unit, so the text
	 * starts with "2" + asBUnit + "|" and then the helper appends the 1 small unit.
	 */
	public static String format(int aiTot, int aiBr, int aiSr, String asBUnit, String asSUnit, String asUnit) {
		//aiTot：总数 aiBr：大单位换算比率 aiSr：中单位换算比率 asBUnit，asSUnit，asUnit：大中小单位

		String lsRtn = "";

		// A zero total short-circuits before any division, so zero ratios are allowed when aiTot
		// is 0.
		if (aiTot == 0) {
			// 零 返回 “|"
			lsRtn = "|";
		} else if (aiBr == 0 && aiSr == 0) {
			// 换算比率全为零 抛出异常
			throw new ArithmeticException("\u6574\u96f6\u6362\u7b97\u6bd4\u7387\u4e0d\u80fd\u4e3a0\u3002");
		} else {
			// aiBr is always the divisor below, so aiBr of zero with a nonzero aiSr still ends in
			// Java's integer division ArithmeticException.
			int liBQ = 0, liSQ = 0, liQ = 0;

			// 如无“中”单位，则认为“中”单位数视同为零
			if (aiSr > 0 && asSUnit.isEmpty())
				aiSr = 0;

			// 大单位数
			liBQ = aiTot / aiBr;
			// 中单位数
			if (aiSr > 0)
				liSQ = ValueHelper.differenceQuotient(liBQ, aiBr, aiTot, aiSr);
			// 小单位数
			liQ = aiTot - liBQ * aiBr - liSQ * aiSr;
			// 拼接显示
			if (liBQ != 0)
				lsRtn = liBQ + asBUnit + "|";
			else
				lsRtn = "|";
			// The middle part is written only when there is a count and a unit name for it;
			// otherwise the text goes straight to the small part.
			if (!(liSQ == 0 || asSUnit.isEmpty())) {
				lsRtn = lsRtn + liSQ + asSUnit + "|";
			}
			// A zero small part adds nothing, so an exact multiple of big units ends with the "|"
			// separator.
			if (liQ != 0) {
				lsRtn = ValueHelper.concatStringIntString(lsRtn, liQ, asUnit);
			}
		}

		return lsRtn;
	}

	public static void updateSfsc(UUID pmID, boolean sfsc)
	{
		// The flag is written as the string form from ConvertUtils, the same form the queries here
		// bind for SFZF and SFSC.
		DbUtils.executeStatement("update attachment set sfsc = ? where id = ?",
				new String[]{ConvertUtils.boolToString(sfsc), pmID.toString()});
	}

	public static Table getStockLines(UUID aCXRId) {

		return DbUtils.query(
				" SELECT CPDA.ID AS CPID," +
						"CPDA.CPMC, " +
						"CPDA.GGXH, " +
						"JLDW.JLDWMC AS ZJJLDWMC," +
						"LSJLDW.JLDWMC AS LSJLDWMC," +
						" CPDA.ZLHSBL," +
						" CKCB.DJ," +
						" CKCB.SL," +
						" CKCB.SCRQ," +
						" CKCB.DYYSCRQ," +
						" CKCB.Id AS CKCBID," +
						" CKCB.XSLX," +
						"CKCB.JE Amount, CPDA.zjhsbl, ifnull(h.jldwmc, '') zjldw, cxzbid ,CPDA.TM,CPDA.ZJTM,CPDA.ZDWTM,ppcpdy.ppid ppid," +
						"ckcb.xsdwlx,ckcb.dsl,ckcb.zsl,ckcb.xsl,ckcb.ddw,ckcb.zdw,ckcb.xdw,CKCB.BZ AS BZ,CKCB.JGJB JGJB,ckcb.cxzbid PromotionID,CKCB.YWYCBJ YWYCBJ, FHJHID" +
						" FROM XS_CKCB CKCB LEFT JOIN XS_CPDA CPDA ON CKCB.CPID = CPDA.ID" +
						" LEFT JOIN XS_JLDW JLDW ON CPDA.ZJJLDWID = JLDW.ID" +
						" LEFT JOIN XS_JLDW LSJLDW ON CPDA.LSJLDWID = LSJLDW.ID" +
						" LEFT JOIN XS_JLDW h ON H.ID = CPDA.zjldwid" +
						" INNER JOIN XS_CKZB CKZB ON CKZB.ID = CKCB.CKZBID" +
						" LEFT JOIN XT_MJCS MJ ON MJ.ID = CKCB.XSLX" +
						" left join xs_ppcpdy ppcpdy on ppcpdy.cpid = cpda.id and ppcpdy.SFZF = 0 " +
						" WHERE " +
						"CKZB.ID = ? ", new String[]{aCXRId.toString()}).getTable(0);
	}

	public static Table searchProducts(String asProductNameKey, UUID aCustomerId) {
		StringBuilder lsSQL = new StringBuilder();
		String lsCustomer = aCustomerId.toString();
		//是否把历史销售产品排到最前显示
		if(AppConfig.isHistorySaleTopShow()){
			// Same query as the else branch; only the ORDER BY differs, putting products this
			// customer has bought (lsxs = 1) first.
			lsSQL.append("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, ")
					.append("A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,")
					.append("ifnull(kc.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sl XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,")
					.append("0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,")
					.append("'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,")
					.append("a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, ")
					.append("0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, ")
					.append("A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, ")
					.append("(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n ")
					.append("FROM [XS_CPDA] A ")
					.append("LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ")
					.append("LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ")
					.append("LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ")
					.append("INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 ")
					.append(" INNER JOIN XS_PP  F ON F.ID = E.PPID ")
					.append("inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID  ")
					.append("left join xs_kc kc on a.id = kc.cpid ")
					.append("left join xs_ck ck on kc.ckid = ck.id and ck.sfzck = 1 ")
					.append("left join xs_cplb cplb on cplb.id = a.cplbid ")
					.append("left join xs_cplb dlb on cplb.flbid = dlb.id ")
					.append("WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  ")
					.append("OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) ")
					.append("AND A.SFZF = ? AND G.KHID = ? ")
					.append(" AND A.DKWLX <> 2202 ")
					.append("AND G.SL > 0 ")
					.append(" and (ck.sfzck = 1 or ck.sfzck is null) ");

			// lsxs is 1 when the product appears on a current or archived sales document for this
			// customer, else 0, so descending order lists those first.
			lsSQL.append(" order by lsxs desc, productName COLLATE LOCALIZED asc ");
			// Parameter order must follow the placeholders: the two customer ids in the lsxs
			// subqueries, then eight LIKE patterns, then the SFZF flag, then the customer for
			// G.KHID. The first pattern is compared with '%%', so an empty key matches every
			// product.
			return DbUtils.query(lsSQL.toString(), new String[]{
					lsCustomer,
					lsCustomer,
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ConvertUtils.boolToString(false),
					lsCustomer
			}
			).getTable(0);
		}else{
			lsSQL.append("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, ")
					.append("A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,")
					.append("ifnull(kc.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sl XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,")
					.append("0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,")
					.append("'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,")
					.append("a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, ")
					.append("0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, ")
					.append("A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, ")
					.append("(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n ")
					.append("FROM [XS_CPDA] A ")
					.append("LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ")
					.append("LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ")
					.append("LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ")
					.append("INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 ")
					.append(" INNER JOIN XS_PP  F ON F.ID = E.PPID ")
					.append("inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID  ")
					.append("left join xs_kc kc on a.id = kc.cpid ")
					.append("left join xs_ck ck on kc.ckid = ck.id and ck.sfzck = 1 ")
					.append("left join xs_cplb cplb on cplb.id = a.cplbid ")
					.append("left join xs_cplb dlb on cplb.flbid = dlb.id ")
					.append("WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  ")
					.append("OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) ")
					.append("AND A.SFZF = ? AND G.KHID = ? ")
					.append(" AND A.DKWLX <> 2202 ")
					.append("AND G.SL > 0 ")
					.append(" and (ck.sfzck = 1 or ck.sfzck is null) ");
			// Alphabetical only; lsxs is still selected but not used for ordering here.
			lsSQL.append(" order by  productName COLLATE LOCALIZED asc ");
			return DbUtils.query(lsSQL.toString(), new String[]{
					lsCustomer,
					lsCustomer,
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ConvertUtils.boolToString(false),
					lsCustomer
			}
			).getTable(0);
		}

	}

	public static Table searchProductsByScope(String aProductTypeKey, UUID aProductTypeId, UUID aProductSubTypeId, UUID aAreaID) {
		String lsSelect =
				"SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId," +
						"A.SFXSNXGJG SFXSNXGJG, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, " +
						"0 SaleType, 0 Quantity,'' XSQuantity, 0 Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, " +
						"F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,a.zdsj,a.zgsj, " +
						"'' bz , '2000-01-01' producedate, 0 xtdj, 0 jgjb,A.cplbid,cplb.flbid flbid,A.zjm,A.zjtm,A.zdwtm, 0 xslx,0 DSL,0 ZSL,0 XSL,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,  D.jldwmc xdw , a.spsx spsx " +
						"FROM XS_CPDA A " +
						"INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) " +
						"INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
						"INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
						"LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
						"INNER JOIN XS_PPCPDY E ON E.CPID = A.ID  " +
						"INNER JOIN XS_PP F ON F.ID = E.PPID " +
						"LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ";
		// An empty area id selects the branch without the area join; that branch is also the only
		// one that filters on aProductTypeKey.
		return (
				aAreaID.compareTo(GuidHelper.emptyGuid()) != 0 ? DbUtils.query(
						lsSelect +
								" inner join XS_CPBMQYDY M on M.CPID=A.ID " +
								" WHERE " +
								"A.SFZF = 0 " +
								" and M.QYID=? " +
								" AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								"AND (CPLB.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								"  " +
								"AND E.SFZF = 0 " +
								" GROUP BY A.ID " +
								" ORDER BY " +
								"A.ZCPID, A.DKWLX, ProductNameOld,GGXH,productName COLLATE LOCALIZED asc ", new String[]{
								aAreaID.toString(),
								aProductSubTypeId.toString(),
								aProductSubTypeId.toString(),
								aProductTypeId.toString(),
								aProductTypeId.toString()
						}
				) : DbUtils.query(
						lsSelect +
								"  WHERE " +
								"A.SFZF = 0 " +
								"AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								"AND (CPLB.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								" AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or" +
								" (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " +
								" AND E.SFZF = 0 " +
								" GROUP BY A.ID " +
								" ORDER BY " +
								"CPLB.cplbmc COLLATE LOCALIZED asc ,A.ZCPID, A.DKWLX,  productName COLLATE LOCALIZED asc ", new String[]{
								aProductSubTypeId.toString(),
								aProductSubTypeId.toString(),
								aProductTypeId.toString(),
								aProductTypeId.toString(),
								ValueHelper.concatThree("%", aProductTypeKey, "%"),
								ValueHelper.concatThree("%", aProductTypeKey, "%")
						}
				)
		).getTable(0);
	}

	/**
	 * aType 0 reads product data from XS_CPDA and any other value from XS_JPCPDA. The table name
	 * is built into the SQL text because a table cannot be a bound parameter.
	 */
	public static Table getStockCheckLines(UUID aKHPDZBId, int aType) {
		return DbUtils.query(
				"SELECT" +
						" A.CPID, A.SL, A.DJ, A.JE, A.SCRQ, A.ZTSL, A.CLMSL, B.CPMC, " +
						"B.ZLHSBL,B.ZJHSBL, B.GGXH, C.JLDWMC AS DDWMC, D.JLDWMC AS XDWMC,IFNULL(E.JLDWMC, '') ZJLDWMC " +
						"FROM XS_KHPDCB A " +
						"INNER JOIN " +
						(aType == 0 ? "XS_CPDA" : "XS_JPCPDA") +
						" B ON A.CPID = B.ID " +
						"INNER JOIN XS_JLDW C ON B.ZJJLDWID = C.ID " +
						"INNER JOIN XS_JLDW D ON B.LSJLDWID = D.ID " +
						"LEFT JOIN XS_JLDW E ON B.ZJLDWID = E.ID " +
						"WHERE A.ZBID = ? ", new String[]{
						aKHPDZBId.toString()
				}
		).getTable(0);
	}

	// 用基础路径替换路径的首字符
	public static String prependPath(String asPath) {
		// The first character of asPath is dropped and replaced by the base path. Null or empty
		// input returns "" without touching the configuration.
		if (asPath != null && asPath.length() > 0) {
			StringBuilder lsb = new StringBuilder();
			lsb.append(AppConfig.getLocalRootPath());
			lsb.append(asPath.substring(1));
			return lsb.toString();
		} else {
			return "";
		}
	}

	public static BigDecimal getAmount(UUID aCustomerId, UUID aProductId) {
		// Passing the empty id leaves the third lookup key unset, so the price depends only on
		// customer and product.
		return getLastSalePrice(aCustomerId, aProductId, GuidHelper.emptyGuid());
	}

	/**
	 * 得到子仓明细
	 */
	public static Table getStockLinesOfZone(UUID aCXRId) {
		// Lines are returned only while their header row has SFSC false.
		return DbUtils.query(" SELECT A.* FROM XS_CKCB A LEFT JOIN XS_CKZB B ON B.ID = A.CKZBID WHERE A.CKZBID = ? AND B.SFSC = ? ", new String[]{
				aCXRId.toString(),
				ConvertUtils.boolToString(false)
		}).getTable(0);
	}

	/**
	 * 获取盘点盘货状态
	 * 0 已盘货
	 * 1 正在盘货
	 * -1 不在盘货
	 *
	 * @param aPDId 盘点ID
	 * @return 盘点状态
	 */
	public static int getCheckStatus(UUID aPDId) {

		// The order of checks matters: a row with a non-empty HCDID reports 0 even if its date
		// would also match the second check.
		int pcstatus = DbUtils.queryInt(" SELECT 1 FROM XS_KHPDZB  WHERE  HCDID <> '00000000-0000-0000-0000-000000000000' AND ID = ? ", new String[]{
				aPDId.toString()
		});

		if (pcstatus == 1) {
			return 0;
		}

		// A row dated before today counts as in progress; anything else, including an unknown id,
		// falls through to -1.
		pcstatus = DbUtils.queryInt(" SELECT 1 FROM XS_KHPDZB  WHERE ID = ? AND RQ < ?", new String[]{
				aPDId.toString(),
				DateUtils.getTodayString()
		});

		if (pcstatus == 1) {
			return 1;
		}

		return -1;
	}

	public static int getSubCustomerStock(UUID aCustomerId, UUID aProductId) {
		// Sums stock of every product whose zcpid is aProductId, that is the products linked under
		// it, for one customer.
		return DbUtils.queryInt("select sum(sl) " +
						"from xs_khdhkc a " +
						"inner join xs_cpda b on a.cpid = b.id " +
						"inner join xs_ppcpdy c on c.cpid = b.id and c.SFZF = 0 " +
						"where b.zcpid = ? and a.khid = ?",
				new String[]{
						aProductId.toString(),
						aCustomerId.toString()
				});
	}

	/**
	 * 根据上游客户代码（SPKH）查到客户ID，再取该客户的信息
	 */
	public static Table getCustomersBySpkh(String aSPKH) {

		StringBuilder lsSQL = new StringBuilder();
		List<String> names = new ArrayList<>();

		// The id is limited to customers inside the current scope subquery before the detail is
		// loaded.
		lsSQL.append("SELECT KHDA.id FROM [XS_KHDA] KHDA  WHERE KHDA.SPKH = ? \n")
				.append(" and khda.id in ")
				.append(buildCustomerIdSubquery());

		names.add(aSPKH);

		UUID khid = DbUtils.queryUuid(lsSQL.toString(), names.toArray(new String[names.size()]));
		return loadCustomerDetail(khid);
	}


	public static String formatOrDash(int value) {
		// Zero is shown as "--" instead of "0"; any other value, negative included, is printed as
		// is.
		if (value == 0) {
			// 零 返回 “--"
			return "--";
		}
		return String.valueOf(value);
	}

	public static Table getStockLinesOrdered(UUID aCXRId) {
		return DbUtils.query(
				" SELECT a.*,b.hcdid FROM XS_CKCB a left join xs_ckzb b on a.ckzbid = b.id WHERE a.CKZBID = ? ORDER BY a.rowid asc",
				new String[]{aCXRId.toString()}
		).getTable(0);
	}

	/**
	 * Maps types 1 to 5 onto query codes; any other value falls back to 1.
	 */
	public static int getCodeForType(int aiType) {

		int liQueryType = 1;

		switch (aiType) {
			case 1:
				liQueryType = 1401;
				break;
			case 2:
				liQueryType = 1407;
				break;
			case 3:
				liQueryType = 1406;
				break;
			case 4:
				liQueryType = 1405;
				break;
			case 5:
				liQueryType = 1403;
				break;
		}

		return liQueryType;
	}

	/**
	 * 获取产品的仓库库存
	 *
	 * @param id       产品id
	 * @param storeid  仓库id
	 * @return 仓库库存
	 */
	public static int getStockOnHand(UUID id, UUID storeid) {

		// Available stock is ZRKC + RKSL - CKSL + TZSL - ycksl for one product in one warehouse.
		// Example: 100 + 20 - 30 + 5 - 10 gives 85.
		return DbUtils.queryInt(
				" SELECT DISTINCT SUM(ZRKC+RKSL-CKSL+TZSL-ycksl) KYKC FROM  XS_KC A WHERE CPID = ? AND CKID = ? GROUP BY CPID",
				new String[]{
						id.toString(),
						storeid.toString(),
				}
		);
	}

	/**
	 * 获取产品
	 *
	 * @param asKey 查找产品的关键字
	 * @return 返回查找到的 Table
	 */
	public static Table findProducts(String asKey) {

		// An empty id, zero amounts and -1 give an unfiltered lookup by key only.
		return queryProductsWithDiscount(asKey, GuidHelper.emptyGuid(), 0.0, 0.0, 0.0, 0.0, -1);
	}

    // -------- 客户 / 产品 ------------------------------------------------

    /** 按关键字取产品及其子产品，生产日期取自指定仓库的库存。没有匹配的产品时返回空表。 */
    public static Table loadProductsForCustomer(String keyword, UUID warehouseId) {
        // The id list is spliced into the SQL text rather than bound. An empty list would leave
        // "IN ()", which SQLite rejects, so return an empty table first.
        StringBuilder productIds = findProductIdsByCode(keyword);
        if (productIds.length() <= 0) {
            return new Table();
        }
        // The KC join reads stock for each child product (cpda.id = a.zcpid). A product whose
        // SFFKWGLKC is '1' also reads its own stock. When the chosen warehouse has no stock row,
        // ProduceDate falls back to '2000-01-01'.
        String sql =
                "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,"
                        + "A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.[LSJLDWID] ProductSmallUnitId, "
                        + "D.JLDWMC AS ProductSmallUnitName,A.[ZLHSBL] ProductConvertRate,ifnull(kc.scrq, '2000-01-01') ProduceDate,"
                        + "0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, "
                        + "A.CPMC ProductNameOld,0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,"
                        + "A.TM barcode,'' PromotionID,0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, "
                        + "A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,"
                        + "0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew ,a.zjldwid zjldwid,"
                        + "ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj ,'' rkckid, "
                        + "A.ZJM ZJM, '' bz,0 oldQuantity,a.clzdsj clzdsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,"
                        + "a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh,"
                        + " 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, "
                        + "A.SFTHNXGJG SFTHNXGJG,A.ywycbj ywycbj, A.SPSX spsx FROM [XS_CPDA] A "
                        + "INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                        + "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                        + "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid "
                        + "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
                        + "INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_KC KC ON KC.CPID = cpda.ID and kc.ckid = ? "
                        + "WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and A.SFFKWGLKC = '1') AND a.ID IN (" + productIds
                        + ") or (a.zcpid in (" + productIds + ") and a.dkwlx = 2203) order by productName COLLATE LOCALIZED asc ";
        // warehouseId is the only bound parameter and fills "kc.ckid = ?". The id list stays
        // inlined.
        return DbUtils.query(sql, new String[]{warehouseId.toString()}).getTable(0);
    }

    /** 客户基本信息；type=2 为正式客户，1 为临时客户。 */
    public static Table loadCustomer(UUID customerId, int type) {
        // Any type other than 1 or 2 skips both queries and returns null.
        String id = customerId.toString();
        if (type == 2) {
            // nullif turns an empty area name into NULL, so callers see one "no area" value.
            ResultSet rs = DbUtils.query("select A.*, nullif(B.QYMC,'') QYMC from XS_KHDA A left join XS_QY B on B.ID=A.QYID where A.ID=? ", new String[]{id});
            if (rs.getTableCount() > 0) {
                return rs.getTable(0);
            }
        } else if (type == 1) {
            // Temporary customers come from XS_KHDATemp. They also pick up the region name as
            // jyqymc, with an empty name turned into NULL.
            ResultSet rs = DbUtils.query("SELECT khda.*,nullif(qymc,'') qymc,nullif(region.name,'') jyqymc FROM [XS_KHDATemp] KHDA left join xs_qy qy on khda.qyid = qy.id left join regionRelation region on  khda.regionId = region.RegionId WHERE KHDA.ID = ?", new String[]{id});
            if (rs.getTableCount() > 0) {
                return rs.getTable(0);
            }
        }
        // Reached for an unknown type, or when the query produced no table.
        return null;
    }

    // -------- 仓库单据 ---------------------------------------------------

    /** 指定业务员（为 EMPTY_GUID 时不限业务员）是否有 SFSC = '0' 且 CKLXID 为 308/310/311 的单据。 */
    public static boolean hasPendingDeliveryDocs(UUID executorId) {
        int count;
        // EMPTY_GUID means "any salesperson", so the YWYID filter is left out of the SQL. It is
        // not bound as a value.
        if (executorId.compareTo(ConvertUtils.emptyUuid) == 0) {
            // The query selects the constant 1, so only a result of 1 counts as a match. ORDER BY
            // does not change that value.
            count = DbUtils.queryInt("SELECT 1 FROM XS_CKZB A WHERE A.SFSC = '0' AND (CKLXID = 308 OR CKLXID = 310 OR CKLXID = 311) ORDER BY CKLXID", null);
        } else {
            count = DbUtils.queryInt("SELECT 1 FROM XS_CKZB A WHERE A.SFSC = '0' AND A.YWYID = ? AND (CKLXID = 308 OR CKLXID = 310 OR CKLXID = 311) ORDER BY CKLXID", new String[]{executorId.toString()});
        }
        // Any other value, including no row at all, is read as no pending document.
        return count == 1;
    }

    /** 指定业务员（为 EMPTY_GUID 时不限业务员）是否有 SFSC = '0' 且 CKLXID 为 303/304/314/315 的单据。 */
    public static boolean hasPendingStockDocs(UUID executorId) {
        int count;
        // Same EMPTY_GUID rule as hasPendingDeliveryDocs. Only the CKLXID set differs.
        if (executorId.compareTo(ConvertUtils.emptyUuid) == 0) {
            count = DbUtils.queryInt("SELECT 1 FROM XS_CKZB A WHERE A.SFSC = '0' AND (A.CKLXID = 304 OR A.CKLXID = 303 OR A.CKLXID = 314 OR A.CKLXID = 315) ORDER BY A.CKLXID  DESC", null);
        } else {
            count = DbUtils.queryInt("SELECT 1 FROM XS_CKZB A WHERE A.SFSC = '0' AND A.YWYID = ? AND (A.CKLXID = 304 OR A.CKLXID = 303 OR A.CKLXID = 314 OR A.CKLXID = 315) ORDER BY A.CKLXID  DESC", new String[]{executorId.toString()});
        }
        // Only a result of exactly 1 counts as a pending document.
        return count == 1;
    }

    /** 父产品下 DKWLX = 2203 的子产品在指定仓的可用库存合计。 */
    public static int sumAvailableStock(UUID productId, UUID warehouseId) {
        // Available stock per row is ZRKC + RKSL - CKSL + TZSL - ycksl. For example, 10 + 5 - 3 +
        // 0 - 2 = 10, and the SUM adds these over every child in the warehouse. The parent's own
        // stock row is not included.
        return DbUtils.queryInt(" SELECT SUM(ZRKC+RKSL-CKSL+TZSL -ycksl) KYKC FROM  XS_KC A WHERE CPID IN (SELECT ID FROM XS_CPDA WHERE DKWLX = 2203 AND ZCPID = ?) AND CKID = ? ",
                new String[]{productId.toString(), warehouseId.toString()});
    }

    // -------- 打印模板 ---------------------------------------------------

    public static Table loadPrintModel(int modelType) {
        // The template type is bound as text. Voided templates (sfzf <> 0) are excluded.
        return DbUtils.query("select sfgsh,mbnr,mbpz from printmodel where sfzf = 0 and mblx = ?",
                new String[]{modelType + ""}).getTable(0);
    }

    /**
     * 按关键字搜索临时客户（简码/编号/SPKH/名称 任一模糊匹配）。
     */
    public static Table searchCustomers(String keyword) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT B.KHLBMC ,C.LXMC ,A.[ID] ,[KHLBID] ,[KHLXID] ,[QYID] ,[XLID] ,[KHBH] ,[KHMC] ,[LXR] ,[XXDZ],");
            sql.append("[DH]  ,[BZ]  ,[SPKH]  ,AliLat ,AliLng, A.ZT ");
            sql.append("FROM XS_KHDATemp A LEFT JOIN XS_KHLB B ON B.ID = A.KHLBID LEFT JOIN XS_KHLX C ON C.ID = A.KHLXID ");
            // With an empty keyword the bound pattern is exactly '%%'. This first test is then
            // true and every temporary customer is returned.
            sql.append("WHERE (? = '%%' ");
            sql.append("OR  [ZJM] LIKE ? ");
            sql.append("OR  [KHBH] LIKE ? ");
            sql.append("OR  [SPKH] LIKE ? or khmc like ?) ");
            sql.append("ORDER BY A.ZCSJ DESC");

            // The keyword is not escaped, so any % or _ it contains acts as a LIKE wildcard.
            String searchPattern = "%" + keyword + "%";

            // The same pattern fills all five placeholders. The first one feeds the '%%' test.
            ResultSet rs = DbUtils.query(sql.toString(), new String[]{searchPattern, searchPattern, searchPattern, searchPattern, searchPattern});

            if (rs.getTableCount() > 0) {
                return rs.getTable(0);
            }
            // null rather than an empty table when the query yields no table.
            return null;
        } catch (RuntimeException ex) {
            // Only the message is carried over. The original exception type and stack trace are
            // not attached.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * 按关键字搜索某客户可售的产品（带品牌 / 可用库存）。
     */
    public static Table searchProductsForCustomer(String keyword, UUID customerId) {
        // An empty keyword gives '%%', which matches the first WHERE test and disables the keyword
        // filter.
        String keywords = "%" + keyword + "%";
        String sql =
                "SELECT distinct a.id, a.cplbid, a.cpbm, a.cpbh, "
                        + "case when (h.bz = '' or h.bz is null) then a.cpmc else ('(' || h.bz || ')' || a.cpmc )end as cpmc, "
                        + "a.ggxh, a.tm, a.zjtm, a.zjm, a.zjjldwid, a.lsjldwid, "
                        + "a.zlhsbl, a.dwzl, a.dhbs, a.pjzl, a.jg, a.cbjg, a.bzq, a.tqyjts, a.sfjlcp, a.sfzf, a.sljfxs, a.jejfxs, "
                        + "a.dkwlx, a.zcpid, a.zdsj,a.zgsj, a.zjldwid, a.zjhsbl, a.sfxp, a.sfzd, a.sfbp, a.clzdsj,"
                        + "a.clzgsj, a.zdwtm, a.mrxsdw, a.mrdydw, a.jylsj, a.cpcd, a.sccpxq, "
                        + "C.JLDWMC AS ZJJLDWMC, D.JLDWMC AS LSJLDWMC, E.PPID, F.PPMC, F.PPMC || ' ' || A.CPMC || ' ' || A.GGXH ProductName,"
                        + "G.SL,sum(ifnull((kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.ycksl) ,0)) kykc,g.xslx saleType, "
                        + "B.JLDWMC ZJLDWMC "
                        + "  FROM [XS_CPDA] A LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID"
                        + " LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID"
                        + " LEFT JOIN XS_JLDW B ON B.ID = A.zjldwid"
                        + " INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 "
                        + " INNER JOIN XS_PP  F ON F.ID = E.PPID "
                        + "inner join xs_khdhkc G on  G.CPID = A.ID "
                        + "left join xs_kc kc on kc.cpid=a.id "
                        + "left join xt_mjcs h on h.id = g.xslx "
                        + "WHERE ('%%' = ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ? OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPMC] LIKE ? OR A.[CPBH] LIKE ? OR A.[GGXH] LIKE ?)"
                        + " AND A.SFZF = ? AND G.KHID = ? AND G.SL > 0"
                        + " group by a.id,a.zjm,g.xslx"
                        + " ORDER BY A.CPMC,A.GGXH ";
        // Parameter order is the eight keyword patterns, then SFZF as false, then the customer id.
        // This must follow the placeholder order in the SQL.
        ResultSet rs = DbUtils.query(sql, new String[]{keywords, keywords, keywords, keywords, keywords, keywords, keywords, keywords, ConvertUtils.boolToString(false), customerId.toString()});
        return rs.getTable(0);
    }

    /**
     * 订单明细（XS_DDCB），按订单主表 ID 取。
     */
    public static Table loadOrderLines(UUID sessionId, int panelKind) {
        // panelKind 为 0 时 YWYCBJ 取产品档案，否则取明细行
        String sql =
                "SELECT A.ROWID, A.CPID ProductID,B.CPMC ProductName,B.GGXH ProductModel,"
                        + "B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,"
                        + "D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,A.SCRQ ProduceDate,"
                        + "A.XSLX SaleType,A.SL Quantity,'' XSQuantity, A.DJ Price,"
                        + "B.BZQ ShelfLife,A.JGJB jgjb,A.JE Amount,B.CPMC ProductNameOld,"
                        + "A.PPID BrandId,E.PPMC BrandName, A.CXZBID PromotionID,A.PromotionGroup,"
                        + "A.IsModel,A.CXZH TeamNum,a.cxcbid PromotionItemId,0 PromotionType,"
                        + "B.SLJFXS,B.JEJFXS,0 JF,A.DSL, A.XSL,"
                        + "A.XTDJ,A.BJLX,A.XSLX,A.ID OLDID,"
                        + "b.zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl,a.rkckid,b.zdsj,b.zgsj,"
                        + "B.tm barcode,a.bz,A.SL oldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,a.hrscrq,b.zjtm zjtm,"
                        + "b.zdwtm zdwtm,'' zcpid,b.cplbid cplbid,cplb.flbid flbid,cplb.cplbmc cplbmc,A.DHCBID,'' hhbh,A.zsl, "
                        + "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, A.xsdwlx,B.SFXSNXGJG SFXSNXGJG,"
                        + " B.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,'2000-01-01' dyyscrq, "
                        + (panelKind == 0 ? "B.YWYCBJ " : "A.YWYCBJ ") + " YWYCBJ, "
                        + "'' ckckid, 1 lsxs, a.fhjhid, case when a.fhjhid != '00000000-0000-0000-0000-000000000000' then 3 else 0 end fhlx, \n"
                        + "A.czrq as czrq, dl.cplbmc as cpdlbmc, B.dybzq dybzq "
                        + " FROM XS_DDCB A  inner join xs_cpda B ON B.ID = A.CPID "
                        + " left join xs_cplb cplb on b.cplbid = cplb.id "
                        + " left join xs_cplb dl on cplb.flbid = dl.id "
                        + " LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID "
                        + " LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID "
                        + " LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid "
                        + " LEFT JOIN XS_PP E ON E.ID = A.PPID  WHERE A.DDZBID = ? ";

        // Only lines of the given order header (DDZBID) are returned. An unknown id yields an
        // empty table.
        return DbUtils.query(sql, new String[]{sessionId.toString()}).getTable(0);
    }

    /**
     * 客户可售的全部产品（可按分类/渠道过滤）。
     */
    public static Table loadCustomerProducts(UUID categoryId, UUID channelId, UUID customerId) {
        StringBuilder sql;
        String afterWhere;
        // Both branches build the same SELECT. The setting changes only the ORDER BY that follows.
        if (AppConfig.isHistorySaleTopShow()) {
            sql = new StringBuilder("SELECT distinct 0 RowID," +
                            "A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                            "C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                            "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, " +
                            "A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, " +
                            "F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, " +
                            "0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF, " +
                            "0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw," +
                            "a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz ,0 OldQuantity  " +
                            ",a.clzdsj clzdsj ,a.clzgsj clzgsj,a.cplbid as cplbid," +
                            "b.flbid as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,A.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl," +
                            "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, " +
                            "A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                            "   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs," +
                            "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, A.dybzq dybzq\n" +
                            " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid " +
                            "inner join XS_CPBMQYDY M on M.CPID=A.ID " +
                            "WHERE A.SFZF = 0 AND not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') AND (A.CPLBID = ? or ? = ?) and M.QYID = ? ");
            // lsxs is 1 when this customer has any current or archived outbound document
            // containing the product. Sorting on it first puts previously sold products on top.
            afterWhere = " ORDER BY lsxs desc, A.zcpid, a.dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc";
        } else {
            sql = new StringBuilder("SELECT distinct 0 RowID," +
                            "A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, " +
                            "C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, " +
                            "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType,0 Quantity,'' XSQuantity, 0 Price, " +
                            "A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, " +
                            "F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, " +
                            "0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,0 JF, " +
                            "0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw," +
                            "a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,A.ZJM ZJM, '' bz ,0 OldQuantity  " +
                            ",a.clzdsj clzdsj ,a.clzgsj clzgsj,a.cplbid as cplbid," +
                            "b.flbid as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,A.zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl," +
                            "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, " +
                            "A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, " +
                            "   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs," +
                            "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, A.dybzq dybzq\n" +
                            " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid " +
                            "inner join XS_CPBMQYDY M on M.CPID=A.ID " +
                            "WHERE A.SFZF = 0 AND not (A.DKWLX = 2202 and A.SFFKWGLKC = '1') AND (A.CPLBID = ? or ? = ?) and M.QYID = ? ");
            // Without the setting, the order starts by grouping children under their parent
            // (zcpid), then by DKWLX.
            afterWhere = " ORDER BY  A.zcpid, a.dkwlx,  cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc";
        }
        sql.append(afterWhere);

        // Bind order: customer id twice for the two lsxs lookups. Then category id twice plus the
        // empty GUID for "(A.CPLBID = ? or ? = ?)", so an empty category id turns the category
        // filter off. Last comes the channel id for M.QYID. The unit joins here are inner, so
        // products with no big or small unit record are omitted.
        ResultSet result = DbUtils.query(sql.toString(), new String[]{customerId.toString(), customerId.toString(), categoryId.toString(), categoryId.toString(), GuidHelper.emptyGuid().toString(), channelId.toString()});
        return result.getTable(0);
    }

    /**
     * 把指定 GPS 记录标为已上传。
     */
    public static void markGpsUploaded(UUID gpsId) {
        ContentValues values = new ContentValues();
        values.put("ISUPLOAD", "1");
        // Only the ISUPLOAD flag is changed. An unknown id updates no rows.
        CacheCleaner.update("XS_GPS", values, "ID = ?", new String[]{gpsId.toString()});
    }

    public static Table loadUserByName(String name) {
        // The name must match exactly, as it is compared with = rather than LIKE.
        String sql = " SELECT * FROM [XT_YH] WHERE NAME = ? ";
        return DbUtils.query(sql, new String[]{name}).getTable(0);
    }

    public static Table getSaleProducts(String productKey, final UUID customerId) {
        StringBuilder productIds = SalesQueries.findProductIdsByCode(productKey);
        // An empty id list would leave "in ()" in both branches, so an empty Table is returned
        // without querying.
        if (productIds.length() <= 0) {
            return new Table();
        }

        // productIds is a quoted, comma-separated id list used in both IN clauses of each branch
        String sql =
            "SELECT 0 RowID," +
                    "A.ID ProductId, " +
                    "A.CPMC ProductName, " +
                    "A.GGXH ProductModel, " +
                    "A.ZJJLDWID ProductBigUnitId, " +
                    "C.JLDWMC AS ProductBigUnitName, " +
                    "A.LSJLDWID ProductSmallUnitId, " +
                    "D.JLDWMC AS ProductSmallUnitName, " +
                    "A.ZLHSBL ProductConvertRate," +
                    "'2000-01-01' ProduceDate, " +
                    "g.xslx SaleType, " +
                    "0 Quantity," +
                    "g.sysl XSQuantity, " +
                    "(g.syje / g.sysl) Price, " +
                    "A.BZQ ShelfLife, " +
                    "0 jgjb, " +
                    "0 Amount, " +
                    "A.CPMC ProductNameOld," +
                    "0 ConsignmentType, " +
                    "F.ID BrandId, " +
                    "F.PPMC BrandName," +
                    "A.TM barcode, " +
                    "'' ddcbid," +
                    "'' ddzbid ," +
                    "'' PromotionID, " +
                    "0 PromotionGroup, " +
                    "0 IsModel," +
                    "0 TeamNum, " +
                    "'' PromotionItemId, " +
                    "0 PromotionType, " +
                    "A.SLJFXS SLJFXS, " +
                    "A.JEJFXS JEJFXS, " +
                    "0 isnew," +
                    "0 JF, " +
                    "0 DSL, " +
                    "0 XSL, " +
                    "(g.syje / g.sysl) XTDJ," +
                    "'' CKCKID, " +
                    "'' BJLX," +
                    "2 XSLX," +
                    "'' oldID," +
                    "a.zjldwid zjldwid," +
                    "ifnull(h.jldwmc,'') zjldw," +
                    "a.zjhsbl zjhsbl," +
                    "a.zdsj zdsj," +
                    "a.zgsj zgsj," +
                    "'' rkckid, '' bz," +
                    "0 OldQuantity  ," +
                    "a.clzdsj clzdsj," +
                    "a.clzgsj clzgsj," +
                    "a.cplbid as cplbid ," +
                    "b.flbid as flbid ," +
                    "'2000-01-01' hrscrq," +
                    "'2000-01-01' dyyscrq," +
                    "a.zjtm zjtm," +
                    "a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh, " +
                    " 0 zsl,  C.JLDWMC ddw, " +
                    "ifnull(H.jldwmc, '') zdw, " +
                    "D.jldwmc xdw, " +
                    "0 xsdwlx, " +
                    "A.SFXSNXGJG SFXSNXGJG, " +
                    "A.SFTHNXGJG SFTHNXGJG, " +
                    "A.MRXSDW MRXSDW, " +
                    "A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,  " +
                    "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) " +
                    "when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) " +
                    "when 1 then 1 else 0 end) end) as lsxs,\n " +
                    "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n " +
                    "from xs_hhddcbhis g " +
                    "Left JOIN XS_CPDA A on a.id = g.cpid  " +
                    "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  " +
                    "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  " +
                    "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  " +
                    "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                    "left JOIN XS_PP  F ON F.ID = E.PPID  " +
                    "left join xs_hhddhis j on j.id = g.hhzbid  " +
                    "WHERE g.sysl > 0  and (a.id in (" + productIds +
                ") or (a.zcpid in (" + productIds +
                    ") and a.dkwlx = 2203))" +
                    "and j.khid = ?  " +
                "and f.id is not null  " +
                "and (a.dkwlx = 2201 or a.dkwlx = 2203) " +
            "union all " + "SELECT 0 RowID," +
                "A.ID ProductId, " +
                "A.CPMC ProductName, " +
                "A.GGXH ProductModel, " +
                "A.ZJJLDWID ProductBigUnitId, " +
                "C.JLDWMC AS ProductBigUnitName, " +
                "A.LSJLDWID ProductSmallUnitId, " +
                "D.JLDWMC AS ProductSmallUnitName, " +
                "A.ZLHSBL ProductConvertRate," +
                "'2000-01-01' ProduceDate, " +
                "g.xslx SaleType, " +
                "0 Quantity," +
                "g.sysl XSQuantity, " +
                "(g.syje / g.sysl) Price, " +
                "A.BZQ ShelfLife, " +
                "0 jgjb, " +
                "0 Amount, " +
                "A.CPMC ProductNameOld," +
                "0 ConsignmentType, " +
                "F.ID BrandId, " +
                "F.PPMC BrandName," +
                "A.TM barcode, " +
                "'' ddcbid," +
                "'' ddzbid ," +
                "'' PromotionID, " +
                "0 PromotionGroup, " +
                "0 IsModel," +
                "0 TeamNum, " +
                "'' PromotionItemId, " +
                "0 PromotionType, " +
                "A.SLJFXS SLJFXS, " +
                "A.JEJFXS JEJFXS, " +
                "0 isnew," +
                "0 JF, " +
                "0 DSL, " +
                "0 XSL, " +
                "(g.syje / g.sysl) XTDJ," +
                "'' CKCKID, " +
                "'' BJLX," +
                "2 XSLX," +
                "'' oldID," +
                "a.zjldwid zjldwid," +
                "ifnull(h.jldwmc,'') zjldw," +
                "a.zjhsbl zjhsbl," +
                "a.zdsj zdsj," +
                "a.zgsj zgsj," +
                "'' rkckid, " +
                "'' bz," +
                "0 OldQuantity  ," +
                "a.clzdsj clzdsj," +
                "a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid ," +
                "'2000-01-01' hrscrq," +
                "'2000-01-01' dyyscrq," +
                "a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh, " +
                "0 zsl,  " +
                "C.JLDWMC ddw, " +
                "ifnull(H.jldwmc, '') zdw, " +
                "D.jldwmc xdw," +
                "0 xsdwlx," +
                "A.SFXSNXGJG SFXSNXGJG, " +
                "A.SFTHNXGJG SFTHNXGJG, " +
                "A.MRXSDW MRXSDW, " +
                "A.MRDYDW MRDYDW,K.YWYCBJ YWYCBJ,K.SPSX SPSX,  " +
                "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) " +
                "when 1 then 1 " +
                "else " +
                "(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) " +
                "end) as lsxs,\n " +
                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n " +
                "from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id " +
                           "Left JOIN XS_CPDA A on a.zcpid = k.id and a.dkwlx <> 2202  " +
                           "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  " +
                           "LEFT JOIN XS_CPLB dl ON b.flbid = dl.id  " +
                           "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  " +
                           "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  " +
                           "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  " +
                           "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0   " +
                           "left JOIN XS_PP  F ON F.ID = E.PPID  " +
                           "left join xs_hhddhis j on j.id = g.hhzbid  " +
                           "WHERE g.sysl > 0  and (a.id in (" + productIds +
                                          ") or (a.zcpid in (" + productIds +
                                          ") and a.dkwlx = 2203) ) " +
                                          "and j.khid = ?  " +
                                          "and f.id is not null  " +
                                          "and k.dkwlx = 2202 ";

        // Six placeholders, all bound to the customer id: per branch two for the lsxs sub-queries
        // and one for j.khid. Adding or moving a "?" in either branch shifts every later binding.
        String[] parameters = {customerId.toString(), customerId.toString(), customerId.toString(), customerId.toString(), customerId.toString(), customerId.toString()};

        Table productTable;
        String orderSql;
        // When enabled, products this customer has an outbound record for, current or history,
        // come first; lsxs is 1 for them and 0 otherwise.
        if(AppConfig.isHistorySaleTopShow()) {
            orderSql = " order by lsxs desc, productName COLLATE LOCALIZED asc ";
        }else {
            orderSql = " order by  productName COLLATE LOCALIZED asc ";
        }
        // The order clause is appended after the second branch, so it sorts the whole union, using
        // the result column names lsxs and productName.
        productTable = DbUtils.queryHelper(sql + orderSql, parameters).getTable(0);
        return productTable;
    }


    public static String getProductBm(final UUID productId, final UUID customerId) {
        String bm = "";
        // Returns an empty string when either id is the empty guid, without querying.
        if (!productId.equals(GuidHelper.emptyGuid()) && !customerId.equals(GuidHelper.emptyGuid())) {
            String sql = "SELECT A.BM FROM XS_CPBMQYDY A INNER JOIN XS_KHDA B ON A.QYID = B.BMQYID WHERE A.CPID = ? AND B.ID = ? ";
            String[] parameters = {productId.toString(), customerId.toString()};
            bm = DbUtils.queryStringArgs(sql, parameters);
        }


        return bm;
    }

    public static boolean hideCkcb(final UUID ckcbid)
    {
        ContentValues cv = new ContentValues();
        cv.put("SFSC", ConvertUtils.boolToString(true));
        // This sets SFSC instead of deleting the row. It returns true only when some row with this
        // id was updated.
        int rows = DbUtils.update2("XS_CKCB", cv, "ID = ?", new String[] { ckcbid.toString() });
        return rows > 0;
    }


    public static int getStockQuantity(final UUID productId, final UUID warehouseId) {
        // This reads only today's stock row for the product and warehouse, computed as opening +
        // in - out + adjustment - ycksl. If no row exists for today, the result depends on how
        // queryInt treats a null SUM.
        return DbUtils.queryInt("SELECT SUM(ZRKC + RKSL - CKSL + TZSL - ycksl) FROM XS_KC WHERE CPID = ?  AND CKID = ? AND RQ = ? ",
            new String[] { productId.toString(), warehouseId.toString(), DateUtils.getTodayString() });
    }

    public static Table getStocktakeSummary(final UUID userId) {
        String strSQL = "SELECT ZDR KHMC, SUBSTR(RQ, 12) CKLXMC, '' HJJE  FROM XS_PDZB WHERE SFSC <> 1 AND YWYID = ?";
        return DbUtils.queryHelper(strSQL, new String[]{userId.toString()}).getTable(0);
    }

    /**
     * Returns the ids of products whose barcode columns contain the code, as a quoted,
     * comma-separated list. For example, two hits give "'id1','id2'" with no trailing comma. The
     * list is empty when nothing matches or the query throws.
     */
    public static StringBuilder findProductIdsByCode(final String code) {
        StringBuilder ret = new StringBuilder();

        try {
            // Rows where all three barcode columns are empty are excluded before matching.
            String strSQL = "select id from xs_cpda \n" +
                "where (not (zjtm ='' and tm = '' and zdwtm=''))\n" +
                "and (\n" +
                "zjtm like ? \n" +
                "or tm like ? \n" +
                "or zdwtm like ? \n" +
                ")\n";

            // The code is wrapped as "%code%" for a contains match. Any % or _ it holds still act
            // as wildcards.
            String[] parameters = { "%" + code + "%", "%" + code + "%", "%" + code + "%" };
            Cursor cursor = DbUtils.rawQueryWithArgs(strSQL, parameters);
            while(cursor.moveToNext()) {
                // Duplicates are skipped by a substring check against the text built so far, so an
                // id is appended at most once.
                if (ret.indexOf(cursor.getString(0).toString()) < 0) {
                    ret.append(String.format("'%1$s',", cursor.getString(0)));
                }
            }

            cursor.close();

            // This removes the comma left after the last quoted id.
            if (ret.length() > 0) {
                ret.deleteCharAt(ret.length() - 1);
            }
        } catch (Exception ex) {
            // a failed lookup yields an empty id list
        }

        return ret;
    }

    public static void setCkzbHidden(final UUID salesStockId, final int hidden) {
        ContentValues cv = new ContentValues();
        cv.put("SFSC", ConvertUtils.boolToString(hidden != 0));
        DbUtils.update2("XS_CKZB", cv, "id = ?", new String[] { salesStockId.toString() });
    }

    public static void markCkzbDone(final UUID salesStockId) {
        ContentValues cv = new ContentValues();
        cv.put("SFWC", "1");
        // Only rows already flagged SFSC are marked done. An unflagged record stays unchanged, and
        // no error is raised.
        DbUtils.update2("XS_CKZB", cv, "SFSC = ? and ID = ?", new String[] { ConvertUtils.boolToString(true), salesStockId.toString() });
    }

    public static Table getKhpdSummary(final UUID salesmanId) {
        String strSQL = "SELECT B.KHMC, SUBSTR(A.RQ, 12) CKLXMC, '' HJJE FROM XS_KHPDZB A " +
            "INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE SFSC <> 1 AND YWYID = ?";
        return DbUtils.queryHelper(strSQL, new String[] { salesmanId.toString() }).getTable(0);

    }

    public static void setDdzbSfsc(final UUID orderId, final int sfsc) {
        String[] ids = { orderId.toString() };
        ContentValues values = new ContentValues();
        values.put("SFSC", sfsc);
        DbUtils.update2("XS_DDZB", values, "ID = ?", ids);
    }

    /**
     * Counts pending rows (SFSC = 0) for the customer across outbound, order, payment and
     * CW_CQKDZB tables. Any one row makes the result true.
     */
    public static boolean hasUnsyncedRecords(final UUID customerId) {
        int count = 0;
        count += DbUtils.queryInt("select count(*) from xs_ckzb where sfsc = '0' and khid = ?", new String[]{customerId.toString()});
        count += DbUtils.queryInt("SELECT COUNT(*) FROM XS_HHDD WHERE SFSC = '0' and khid = ?", new String[]{customerId.toString()});
        count += DbUtils.queryInt("SELECT COUNT(*) FROM CW_SFKCB INNER JOIN CW_SFKZB ON CW_SFKZB.ID = CW_SFKCB.SFKZBID WHERE SFSC = '0' AND KHID = ?", new String[]{customerId.toString()});
        count += DbUtils.queryInt("SELECT COUNT(*) FROM CW_CQKDZB WHERE SFSC = 0 AND WLDWID = ? ", new String[]{customerId.toString()});
        return count > 0;
    }

    public static Table getLastVisit(final String customerId) {
        String strSQL = "SELECT DDSJ , XCBFTX FROM XS_YWYKQCB WHERE KHID = ? AND DDSJ != LDSJ ORDER BY DDSJ DESC LIMIT 1";
        return DbUtils.queryHelper(strSQL, new String[] { customerId }).getTable(0);
    }

    public static Table getOrderSummary(final UUID salesmanId) {
        String strSQL;
        String[] params = null;
        // A non-empty salesman id limits the summary to that salesman. The empty id lists orders
        // of all salesmen and binds no parameters.
        if (salesmanId.compareTo(ConvertUtils.emptyUuid) != 0) {
            strSQL = "SELECT " +
                     " B.KHMC, A.BZ AS CKLXMC, A.ZJE AS HJJE FROM XS_DDZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE " +
                     " A.SFSC <> 1 AND A.YWYID = ? AND (A.ZT = 101  or a.zt = 102 OR (A.ZT = 104 AND A.SFZF = 1))";
            params = new String[] { salesmanId.toString() };
        }
        else {
            strSQL = "SELECT " +
                     " B.KHMC, A.BZ AS CKLXMC, A.ZJE AS HJJE FROM XS_DDZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE " +
                     " A.SFSC <> 1 AND (A.ZT = 101  or a.zt = 102  OR (A.ZT = 104 AND A.SFZF = 1))";
        }
        return DbUtils.queryHelper(strSQL, params).getTable(0);
    }

    /**
     * Returns one page of 20 customers on the configured store's route, ordered by px. Page 0 is
     * the first page; page 2 gives offset 40.
     */
    public static Table getCustomerPage(final UUID lineId, int page) {
        String strSQL = "select * from (SELECT a.id,a.khmc,a.khbh,a.xxdz,a.bfzq, ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = a.id ),'2000-01-01') zhbfsj, a.AliLat,a.AliLng,0 distance,a.khlbid,a.BMQYID,a.dh,a.KHJFXS,a.SPKH, a.lxr, b.px from XS_KHDA a LEFT JOIN XS_XLDY b ON b.KHID = a.ID \n" +
                        "WHERE  b.XLID = ? AND b.SFZF = 0 and a.sfzf = 0 ) a \n" +
                        " where 1 =1 \n" ;

        List<String> parameters = new ArrayList<>();
        // The first placeholder, b.XLID, is bound to the chosen route, not to lineId.
        parameters.add(AppConfig.getRouteId().toString());

        // The all-customers id adds no further filter.
        boolean special = lineId.equals(AppConfig.uuidKappa);
        if (!special) {
            // this id selects the customers not visited today
            if(lineId.toString().equals("00000000-0000-0000-0000-000000000002")) {
                // zhbfsj falls back to '2000-01-01' for customers never visited, so they count as
                // not visited today.
                strSQL += " and  a.zhbfsj < ? ";
                parameters.add(DateUtils.getTodayString());
            } else {
                // The empty guid matches every category because "? = ?" compares the empty guid
                // with itself. Any other id filters by KHLBID.
                strSQL += " and  (A.KHLBID = ? or ? = ? )";
                parameters.add(lineId.toString());
                parameters.add(lineId.toString());
                parameters.add(GuidHelper.emptyGuid().toString());
            }
        }

        strSQL = strSQL.concat(" ORDER BY px asc " + " limit ").concat("20 ")
            .concat("offset " + page * 20);



        String[] parmsReturn = new String[parameters.size()];
        parmsReturn = parameters.toArray(parmsReturn);
        return DbUtils.queryHelper(strSQL, parmsReturn).getTable(0);
    }


    /**
     * Clears sync tables first, then deletes business data in one transaction. Any failure in this
     * list rolls back all of the list's deletions and returns false. clearSyncTables commits its
     * own transaction beforehand, so its deletions are not undone.
     */
    public static boolean resetDatabase() {
        try {
            clearSyncTables();
            String[] tables = new String[] {
                "xs_ddcb", "xs_ddzb", "xs_ckcb", "xs_ckzb", "xs_ckcbhis", "xs_ckzbhis", "cw_sfkcb",
                "cw_sfkzb", "xs_ckcwb", "xs_cpbmqydy", "XS_KHPDCB", "XS_KHPDZB", "XS_KHDATemp", "XS_HHDD",
                "XS_HHDDCB", "XS_HHDDHis", "XS_HHDDCBHis", "CW_CQKDZB", "CW_CQKDCB", "CW_CQKDZBHIS", "CW_CQKDCBHIS", "XS_PDCB", "XS_PDZB",
                "printModel", "xs_wxxp", "xs_skflb", "xy_clxy", "xy_fhjh", "xy_fhjhzx",
                "xy_khgdzc", "XY_XYJC", "zc_gdzc", "zc_gdzclb", "xs_gsda", "xy_clxy_cw",
                "xy_xymb", "XS_SYBPPDY"
            };

            // Each delete here is not guarded individually, so the first failing table aborts the
            // whole batch.
            DbUtils.beginTransaction2();
            for (int i = 0; i < tables.length; i++) {
                String sql = String.format("delete from %s", tables[i]);
                DbUtils.executeSql(sql);
            }
            DbUtils.commitTransaction();
            writeLog("系统初始化", "系统初始化。");
            return true;
        }
        catch (Exception ex) {
            DbUtils.rollbackTransaction();
            return false;
        }
    }


    public static boolean isPpActive(final UUID ppId) {
        String str = DbUtils.queryStringArgs("SELECT SFZF FROM XS_PP WHERE ID = ? ", new String[] { ppId.toString() });
        // When no row is found, the empty string is treated as true.
        return str.isEmpty() || ConvertUtils.toBoolean(str);
    }

    public static Table getMoveSummary(final UUID salesmanId) {
        String strSQL = " SELECT " +
                           " '移库数据' AS KHMC, A.CKLXMC, A.HJJE FROM XS_CKZB A WHERE " +
                           " A.SFSC <> 1 AND A.YWYID = ? AND (CKLXID = 308 OR CKLXID = 310 OR CKLXID = 311) ORDER BY CKLXID ";
        return DbUtils.queryHelper(strSQL, new String[]{salesmanId.toString()}).getTable(0);
    }

    public static BigDecimal getBasePrice(final String productId) {
        return DbUtils.queryDecimal("select jgb from xt_mjcs where id = ?", new String[]{productId});
    }

    public static BigDecimal getCustomerPrice(final UUID customerId, final UUID productId) {
        // The customer's category is looked up so the price can match a rule set for that
        // category.
        UUID customerType = DbUtils.queryUuid(" SELECT KHLBID FROM XS_KHDA  WHERE ID = ? ", new String[] { customerId.toString() } );

        // A price row applies when it is assigned to this customer, to the customer's category, or
        // to everyone (both ids empty), and today lies within KSRQ..JSRQ. When several rules
        // match, which row queryDecimal returns is not fixed by any order clause.
        String strSQL = "SELECT A.DJ FROM XS_TJ A INNER JOIN XS_TJFP B ON A.ID = B.TJZBID WHERE a.sfzf = '0' and b.sfzf = '0' " +
                           "and A.CPID = ? AND (B.KHID = ? OR B.KHLBID = ? " +
                           "OR (B.KHID = '00000000-0000-0000-0000-000000000000' AND B.KHLBID = '00000000-0000-0000-0000-000000000000')) " +
                           "AND (A.JSRQ >= ?  AND ? >= A.KSRQ)";


        return DbUtils.queryDecimal(strSQL, new String[] { productId.toString(), customerId.toString(), customerType.toString(), DateUtils.getTodayString(), DateUtils.getTodayString() });
    }


    public static boolean clearSyncTables() {
        try {

            String[] tables = new String[] {
                "xt_yh", "xs_ywykqcb", "xs_ywykqzb", "xs_ywyda", "xs_txxx", "xs_tj",
                "xs_qyjg", "xs_ppkhye", "xs_ppcpdy", "xs_pp", "xs_khmb", "xs_khlb", "xs_khlx",
                "xs_khda", "xs_kc", "xs_jldw", "xs_gps", "xs_cxcb", "xs_cxzb", "xs_cpda",
                "xs_cplb", "xs_ck", "xs_xlda", "xs_xldy",
                "CW_KM", "xs_khdhkc", "xs_qykhhf", "XT_MJCS",
                "XT_BJLX", "Attachment", "RegionRelation", "XS_JPCPDA", "XS_JPCPLB",
                "XS_DJNR", "XS_BMQY", "SysLog", "XS_Position", "XS_QY",
                "XS_WJLX", "XS_YWYXLDY", "sys_sjgx", "XS_DZQMTP", "XS_PTXX", "xs_ywyrw",
                "rs_ygda", "XS_CLDA", "xs_searchHistory", "xs_ydxsph", "XS_YHCKDY", "cw_cqkdzb", "cw_cqkdcb"
            };
            DbUtils.beginTransaction2();

            for(int i = 0; i < tables.length; i++) {
                String sql = String.format("delete from %s", tables[i]);
                // A failing table is skipped while the remaining deletions in the transaction
                // still commit.
                try {
                    DbUtils.executeSql(sql);
                }catch (Exception e) {
                    // a table that cannot be cleared is skipped
                }
            }
            DbUtils.commitTransaction();
            // These two tables are cleared again through CacheCleaner after the commit.
            CacheCleaner.clear("delete from xs_gps");
            CacheCleaner.clear("delete from syslog");
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DbUtils.rollbackTransaction();
            return false;
        }
    }

    public static boolean isCxzbValid(final UUID cxzbId) {
        // This is true only if the promotion is not voided and today lies within its start and end
        // dates.
        return DbUtils.queryInt("select 1 from xs_cxzb where id = ? and jsrq >= ? and ksrq <= ? and sfzf = 0 ",
            new String[] { cxzbId.toString(), DateUtils.getTodayString(), DateUtils.getTodayString() }) == 1;
    }
		/**
		 * Lets a checked exception leave a method that declares none. The unchecked cast means the
		 * caller's "throw rethrow(e)" never returns and the original exception propagates
		 * unchanged.
		 */
		public static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
			throw (T)thrown;
		}

		public static class Totals {
				public BigDecimal receivable = BigDecimal.ZERO;
				public BigDecimal received = BigDecimal.ZERO;
				public BigDecimal discount = BigDecimal.ZERO;
				public BigDecimal tax = BigDecimal.ZERO;
				public BigDecimal balance = BigDecimal.ZERO;
				public BigDecimal openingBalance = BigDecimal.ZERO;
				public BigDecimal netAmount = BigDecimal.ZERO;
				/**
				 * Default row cap of 2401 per query page. pageIndex starts at zero.
				 */
				public int rowLimit = 2401;
				public int pageIndex = 0;
				public int sortOrder = 0;
				public int status = 0;
				// Sums that SaleOrderService.computeSettlement accumulates over the lines and the
				// bill, and the swipe fee of the line being settled.
				public BigDecimal receivableTotal = BigDecimal.ZERO;
				public BigDecimal settledTotal = BigDecimal.ZERO;
				public BigDecimal discountTotal = BigDecimal.ZERO;
				public BigDecimal prepaidTotal = BigDecimal.ZERO;
				public BigDecimal swipedTotal = BigDecimal.ZERO;
				public BigDecimal swipeFeeTotal = BigDecimal.ZERO;
				public BigDecimal swipeFee = BigDecimal.ZERO;
				// Amounts SaleOrderService.buildSaleBill copies onto the bill.
				public BigDecimal offsetAmount = BigDecimal.ZERO;
				public BigDecimal accountAmount = BigDecimal.ZERO;
				public BigDecimal leftoverAmount = BigDecimal.ZERO;
				public BigDecimal cashAmount = BigDecimal.ZERO;
				public BigDecimal prepaidAmount = BigDecimal.ZERO;
				public BigDecimal bankAmount = BigDecimal.ZERO;
				public BigDecimal receivedAmount = BigDecimal.ZERO;
		}

		public static Table getProductCategories2(UUID categoryId, UUID customerId) {
				// The first row is a fixed entry with the all-zero id, px 0 and qtbm '0000'. The
				// ordering by px puts it ahead of the per-customer rows (px 1), which are newest
				// first by rq.
				String sql = new StringBuilder(ValueHelper.appendUuid(ValueHelper.newBuilder("SELECT '00000000-0000-0000-0000-000000000000' ID,'"), AppConfig.uuidPhi, 
				"' FLBID,'0000' QTBM,'全部' CPLBMC,0 PX,'' rq, '' hhbh, '' bz, 0 count,0 tip "))
					.append(" union all select distinct a.id,'").append(categoryId.toString())
                    .append("' flbid,'000001' qtbm, a.hhbh cplbmc,1 px,a.rq,a.hhbh,a.bz, 0 count,0 tip from xs_hhddhis a")
					.append(" inner join xs_hhddcbhis b on a.id = b.hhzbid")
					.append(" inner join xs_ppcpdy c on b.cpid = c.cpid AND C.SFZF = 0 ")
					.append(" where a.khid = ? and a.sysl > 0 and b.sysl > 0 and a.sfzf = 0")
					.append(" order by px,rq desc ")
					.toString();
				// Only the customer id is bound. The category id is written into the SQL text as a
				// literal from UUID.toString.
				return DbUtils.queryHelper(sql, new String[]{customerId.toString()}).getTable(0);
		}

		public static String getAccountName(String id) {
				String sql = "SELECT KMMC FROM CW_KM WHERE ID = ?";
				return DbUtils.queryStringArgs(sql, new String[]{ id });
		}

		public static void deleteAttachment(UUID id) {
				try {
						DbUtils.executeStatement("DELETE FROM Attachment WHERE id = ?", 
						new String[] {
							id.toString()
						});
				} catch (Exception e) {
						// The "throw" keyword only satisfies the compiler's flow analysis. The
						// exception actually leaves from inside rethrow.
						throw rethrow(e);
				} 
		}

		/**
		 * Returns true only when all five updates commit. Any exception rolls the whole batch back
		 * and returns false.
		 */
		public static boolean clearDeletedFlags() {
				try {
						// Each statement binds false, true, false. Rows whose sfsc differs from
						// both boolean encodings are set to false, and rows already true or false
						// are left alone.
						String deliveryStatus1 = "update xs_ckzb set sfsc = ? where sfsc <> ? and sfsc <> ?";
						String deliveryStatus2 = "update XS_DDZB set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						String salesReceipt = "update CW_SFKCB set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						String confirmationNote= "update XS_HHDD set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						String attachmentSimple = "update XS_PDZB set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						// The five updates run in one transaction so the tables never end up half
						// reset.
						DbUtils.beginTransaction2();
						String[] sqls = {
								deliveryStatus1,deliveryStatus2,salesReceipt,confirmationNote,attachmentSimple
						};
						for (int i = 0; i < sqls.length; i++) {
								DbUtils.executeStatement(sqls[i], new String[] { ConvertUtils.boolToString(false), ConvertUtils.boolToString(true), ConvertUtils.boolToString(false) });
						}
						DbUtils.commitTransaction();
						return true;
				} catch (Exception ex) {
						DbUtils.rollbackTransaction();
				} 
				return false;
		}

		public static Table getFixedAssets(UUID customerId) {
				String sql =
				ValueHelper.newBuilder("SELECT '' as KHGDZCID ")
					.append(", A.SL XZSL ")
					.append(", A.JE XZJE ")
					.append(", B.ZCLBID ")
					.append(", B.SL ")
					.append(", B.DJ ")
					.append(", B.ID GDZCID ")
					.append(", B.ZCMC ")
					.append(", B.ZCBM ")
					.append(", B.CD ")
					.append(", B.ZZS ")
					.append(", B.GGXH ")
									.append(", B.YHBZ ")
					.append(", C.JLDWMC ")
					.append(", D.FLBID ")
					.append("FROM XY_KHGDZC A ")
					.append("LEFT JOIN ZC_GDZC B ON A.GDZCID = B.ID ")
					.append("LEFT JOIN XS_JLDW C ON B.JLDWID = C.ID ")
					.append("INNER JOIN ZC_GDZCLB D ON B.ZCLBID = C.ID ")
					.append("WHERE A.XYID = ? AND A.SFZF = '0' AND B.SFZF = '0'")
					.toString(); 
				return DbUtils.queryHelper(sql, new String[] { customerId.toString() }).getTable(0);
		}

		public static Table getReceivableSummaries() {
				String sql =
				ValueHelper.newBuilder("SELECT ifnull(B.KHMC,'未关联上客户') khmc, C.PPMC AS CKLXMC, A.JE+A.SKJE AS HJJE ")
					.append("from cw_sfkcb A ")
					.append("INNER JOIN CW_SFKZB ZB ON A.SFKZBID = ZB.ID ")
					.append("left JOIN XS_KHDA B ON ZB.KHID = B.ID ")
					.append("left JOIN XS_PP C ON A.PPID = C.ID ")
					.append("where sfsc = '0' ")
					.append("union all ")
					.append("select ifnull(b.khmc,'未关联上客户') khmc,")
					.append("C.PPMC AS CKLXMC,")
					.append("A.JE AS HJJE ")
					.append(" from cw_cqkdzb A ")
					.append("left join xs_khda b on a.wldwid = b.id ")
					.append("left join xs_pp c on c.id = a.ppid ")
					.append("where sfsc = '0' ")
					.toString(); 
				return DbUtils.query(sql).getTable(0);
		}

		public static Table getReceivables(UUID customerId) {
				// Passing the empty GUID as the second argument to queryStockProducts selects the
				// receivables for this customer.
				return queryStockProducts(customerId, GuidHelper.emptyGuid());
		}

		//------------------------------历史应收账款-------------------
		public static Table getReceivableHistory(UUID customerId, UUID brandId) {
				// Only history rows with a remaining amount (syje > 0) are returned, oldest first.
				// fpje always starts at 0.00.
				String sql =	"select a.id,a.czrq,a.djbh djbh,a.je,a.syje syje ,0.00 fpje, a.bz from cw_cqkdzbhis a" +
								" where a.ppid = ? and a.wldwid = ? and a.syje > 0 order by a.czrq asc";
				return DbUtils.queryHelper(sql, new String[] {
					brandId.toString(), customerId.toString() 
				}).getTable(0);
		}

		public static void deleteOrderAndItems(UUID orderId) {
				String[] ids = new String[] { orderId.toString() };
				// Both statements bind the same id. The header is deleted first and the items
				// second, and no transaction groups them.
				DbUtils.executeWithArgs("delete from XS_DDZB where ID=?", ids);
				DbUtils.executeWithArgs("delete from XS_CKCB where DDZBID=?", ids);
		}

		// An empty salesman id selects the records of every salesman.
		public static Table getSalesmanRecords(UUID salesmanId) {
				// Binding the same id twice makes "? = ?" true only for the empty GUID. That
				// single query then serves both the "one salesman" and the "all salesmen" cases.
				String sql = "SELECT * FROM XS_YWYKQZB WHERE isUpload = 0 and (YWYID = ? or ? = ?)";
				return DbUtils.queryHelper(sql, new String[] { salesmanId.toString(), salesmanId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
		}

		public static void deleteStockByWarehouse(UUID warehouseId) {
				DbUtils.executeStatement("delete from xs_kc where ckid = ?", new String[] { warehouseId
								.toString() });
		}

		//--------------------------------获取仓库-------------------------------------------
		public static Table getWarehouseList() {
				StringBuilder sql3 =
				ValueHelper.newBuilder("SELECT '")
					.append(GuidHelper.emptyGuid()).append("' ID, '不指定仓库' bjmc, 0 rowType, 2 SFZCK, '' zcckid, '' cklx ")
					.append("UNION ALL ")
					.append("SELECT '' ID, '主仓库' bjmc, 1 rowType, 1 SFZCK, '' zcckid, '' cklx ")
					.append(" UNION ALL ")
					.append("SELECT A.ID ID, A.CKMC BJMC, 0 rowType, A.SFZCK, A.ZCCKID ZCCKID, A.CKLX CKLX FROM XS_CK A INNER JOIN XS_YHCKDY B ON A.ID = B.CKID WHERE  A.SFZF = 0 UNION ALL ")
					.append("SELECT '' ID, '车辆仓库' bjmc, 1 rowType, 0 SFZCK, '' zcckid, '' cklx  ")
					.append("ORDER BY SFZCK DESC, rowType desc, ZCCKID, CKLX ");
				return DbUtils.query(sql3.toString()).getTable(0);
		}

		public static Table getSalesmanOrders(UUID salesmanId) {
				String sql = "SELECT * FROM XS_YWYKQCB WHERE ywyid = ? AND  sfsc = ? ORDER BY DDSJ ASC";
				return DbUtils.queryHelper(sql, new String[] { salesmanId.toString(), ConvertUtils.boolToString(false) }).getTable(0);
		}

		// Returns the warehouse only when it is assigned to the current user.
		public static Row findWarehouse(UUID warehouseId) {
				// The inner join with xs_yhckdy filters out warehouses that have no link row.
				// Voided warehouses return null as well.
				Table table = DbUtils.queryHelper("select a.* from xs_ck a inner join xs_yhckdy b on b.ckid = a.id where a.sfzf = '0' and a.id= ?",
					new String[] { warehouseId.toString() }).getTable(0);
				if (table.getRowCount() < 1) {
						return null;
				}
				return table.getRow(0);
		}

		public static Row getWarehouse(UUID warehouseId) {
		    return findWarehouse(warehouseId);
		}

		public static Table getRegionOptions() {
				// Prepends an entry with the empty GUID and PX 0, so it sorts at or before the
				// real regions.
				ResultSet result = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(GuidHelper.emptyGuid())
					.append("' ID,'<不设置区域>' BJMC, 0 PX UNION ALL  SELECT ID,QYMC bjmc,PX FROM XS_QY ORDER BY PX")
					.toString());
				// Returns null when the query yields no table, unlike most methods here, which
				// call getTable(0) directly.
				if (result.getTableCount() > 0) {
						return result.getTable(0);
				}
				return null;
		}

		public static Row findOutboundOrder(UUID orderId) {
				Table table = DbUtils.queryHelper("SELECT * FROM XS_CKZB WHERE ID= ?", new String[] { orderId.toString() }).getTable(0);
				if (table.getRowCount() <= 0) {
						return null;
				}
				return table.getRow(0);
		}

		public static Row findWarehouseOrder(UUID orderId) {
		    return findOutboundOrder(orderId);
		}

		public static Table getBjlxList() {
				return DbUtils.queryHelper("SELECT ID,BJMC,BJJC,BJSX,BJXX,PX FROM XT_BJLX WHERE SFZF = 0 ORDER BY PX", null).getTable(0);
		}

		public static Table getMainWarehouseOptions() {
				// The "b.id is not null" test makes the left join behave like an inner join. Only
				// main warehouses (SFZCK = 1) that have a user-warehouse link are listed.
				return DbUtils.query(ValueHelper.newBuilder("SELECT '").append(GuidHelper.emptyGuid())
					.append("' ID, '不指定仓库' bjmc UNION ALL  SELECT a.ID, a.CKMC AS BJMC FROM XS_CK a left join xs_yhckdy b on a.id = b.ckid  WHERE a.SFZCK = 1 AND a.SFZF = 0 and b.id is not null ")
					.toString()).getTable(0);
		}

		public static String getCustomerTypeName(UUID customerTypeId) {
				String sql = "SELECT LXMC FROM XS_KHLX WHERE ID = ?";
				String ret = DbUtils.queryStringArgs(sql, new String[] { customerTypeId.toString() });
				// A missing type maps to an empty string, never to null.
				if (ret == null) {
						return "";
				}
				return ret.toString();
		}

		public static Row findCustomer(UUID customerId) {
				ResultSet ret = DbUtils
						.queryHelper("select * from xs_khda where id = ? ", new String[] { customerId.toString() });
				// Both checks are needed. The result may hold no table, or a table with no rows,
				// and either case returns null.
				if (ret.getTableCount() > 0) {
						if (ret.getTable(0).getRowCount() > 0) {
								return ret.getTable(0).getRow(0);
						}
				}
				return null;
		}

		public static Table getSeriesList() {
				Table table = DbUtils.query(" SELECT  a.* FROM XS_XLDA a left join xs_ywyxldy b on a.id = b.xlid\n"
								+ "WHERE a.SFZF = 0 and b.sfzf = 0")
						.getTable(0);
				return table;
		}

		public static String getCustomerCategoryName2(UUID categoryId) {
				String sql = "SELECT B.KHLBMC || '_' || A.KHLBMC KHLBMC FROM XS_KHLB A INNER JOIN XS_KHLB B ON A.FLBID = B.ID WHERE A.ID = ?";
				String s1 = DbUtils.queryStringArgs(sql, new String[] { categoryId.toString() });
				// Joins the category to its parent through FLBID. A category without a parent
				// finds no row and yields "".
				if (s1 == null) {
						return "";
				}
				return s1.toString();
		}

		public static BigDecimal getSafetyCreditAmount(UUID customerId) {
				// Both the credit amount and the credit days are read from the settlement customer
				// when one is linked, not from the customer passed in.
				customerId = getRootCustomerId(customerId);
				String sql = "select aqqkje from xs_khda where id = ? ";
				return DbUtils.queryDecimal(sql, new String[] { customerId.toString() });
		}

		public static int getAvailableStock2(UUID productId) {
				// Available stock is zrkc - cksl + rksl + tzsl - ycksl, summed over main
				// warehouses only. For example 10 - 3 + 5 + 0 - 2 gives 10.
				String sql = " SELECT SUM(zrkc - cksl + rksl + tzsl - ycksl) KYKC "
					+" FROM  XS_KC A LEFT JOIN XS_CK B ON B.ID = A.CKID WHERE CPID = ? AND SFZCK = 1 ";
				return DbUtils.queryInt(sql, new String[] { productId.toString() });
		}

		public static Table getSeriesOptions() {
				return DbUtils.query(" SELECT  id,xlmc as bjmc FROM XS_XLDA WHERE SFZF = 0 ").getTable(0);
		}

		public static String getSafetyCreditDays(UUID customerId) {
				customerId = getRootCustomerId(customerId);
				int days = DbUtils.queryInt("select aqqkts from xs_khda where id = ? ", new String[] { customerId.toString() });
				// Zero days shows as "--". Any other count is shown as its digits, for example 30
				// becomes "30".
				return (days == 0) ? "--" : ValueHelper.concatIntString(days, "");
		}

		public static BigDecimal getProductPrice(UUID productId) {
				String sql = "SELECT JG FROM XS_CPDA WHERE ID = ?";
				BigDecimal ret = DbUtils.queryDecimal(sql, new String[] { productId.toString() });
				// A missing product or price reads as zero.
				if (ret == null) {
						return BigDecimal.ZERO;
				}
				return ret;
		}

		public static Row findEmployee(UUID salesmanId) {
				ResultSet result = DbUtils.queryHelper("select ygxm, zwmc, bmmc, dh, ywyid, zpdz from rs_ygda where ywyid = ?", 
					new String[] { salesmanId.toString() });
				Table table = result.getTable(0);
				if (table.getRowCount() < 1) {
						return null;
				}
				return table.getRow(0);
		}

		public static String getSeriesName(UUID seriesId) {
				String sql = " SELECT XLMC FROM XS_XLDA WHERE ID = ? ";
				String s1 = DbUtils.queryStringArgs(sql, new String[] { seriesId.toString() });
				if (s1 == null) {
						return "";
				}
				return s1;
		}

		public static Object reloadData(UUID documentId) {
				try {
						// Any failure, including a document that cannot be found, is printed and
						// swallowed. The method always returns null.
						SalesDocument docs = SalesDocument.findById(documentId);
						docs.upload();
				} catch (Exception e) {
						e.printStackTrace();
				}
				return null;
		}

		public static int countCustomerProducts(UUID customerId) {
				// The category id comes from KHLBID and is bound to the second placeholder. If the
				// customer has no row, the call to toString below depends on queryUuid not
				// returning null.
				UUID customerTypeId = DbUtils.queryUuid("SELECT KHLBID FROM XS_KHDA WHERE ID = ? ", new String[] { customerId.toString() });
				String sql =
				"select count(distinct b.cpid) from xs_tjfp a inner join xs_tj b on a.tjzbid = b.id"
							+ " inner join xs_ppcpdy c on c.cpid = b.cpid AND C.SFZF = 0 "
							+ " where (a.khid = ? or a.khlbid = ? or (a.khid = '00000000-0000-0000-0000-000000000000' and a.khlbid = '00000000-0000-0000-0000-000000000000')) and b.jsrq >= ? and b.ksrq <= ? "
					.toString();
				return DbUtils.queryInt(sql, new String[] { 
					customerId.toString(), 
					customerTypeId.toString(),
					DateUtils.getTodayString(), 
					DateUtils.getTodayString() 
				});
		}

		// Returns the settlement customer, or the customer itself when none is linked.
		public static UUID getRootCustomerId(UUID customerId) {
				String sql = "SELECT jskhda.ID FROM XS_KHDA khda "
				+ "inner join xs_khda jskhda on khda.jskhid = jskhda.id "
							+ "WHERE khda.ID = ? ";
				UUID jsKhid = DbUtils.queryUuid(sql, new String[] { customerId.toString() });
				// Relies on queryUuid returning the empty GUID, not null, when the join finds no
				// settlement customer. Otherwise compareTo would throw here.
				if (jsKhid.compareTo(GuidHelper.emptyGuid()) != 0) {
						return jsKhid;
				}
				return customerId;
		}

		public static UUID resolveCustomerId(UUID customerId) {
		    return getRootCustomerId(customerId);
		}

		public static void deleteWarehouseItems(UUID warehouseId) {
				DbUtils.executeStatement("delete from xs_ckcb where ddzbid = ?", new String[] { warehouseId
								.toString() });
		}

		public static boolean hasWarehouseItems(UUID orderId) {
				String sql = "SELECT 1 FROM XS_CKCB WHERE CKZBID = ? AND SFSC = ?";
				// True only when the query's first value is exactly 1. An order with no live items
				// yields something other than 1.
				return DbUtils.queryInt(sql, new String[] { orderId.toString(), ConvertUtils.boolToString(false) }) == 1;
		}

		public static Row findContract(UUID contractId) {
				return DbUtils.queryHelper("SELECT * FROM XY_CLXY WHERE ID = ?", new String[] { contractId.toString() }).getTable(0).getRow(0);
		}

	/**
	 * Builds the product search used by sales entry; returns the first field of the query helper's
	 * result.
	 */
	public static Table searchProducts(String name, UUID flbId, UUID categoryId, boolean isMember) {
		// an empty flbId means the product class filter is left out
		boolean isAll = flbId.compareTo(GuidHelper.emptyGuid()) == 0;

		String select = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, a.jg Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , '2000-01-01' producedate, 0 xtdj, 0 jgjb,A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm,A.BZQ ShelfLife, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX SPSX";
		String from = "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID WHERE A.SFZF = 0 ";
		// Each "OR ? = empty guid" lets a zero-guid argument switch that filter off; an empty name
		// gives "%%", which matches the first test and skips all text matches.
		String filter = "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?)";

		// Both branches join the same text; the product class difference lies only in the filter
		// and the parameter list.
		String sql = isAll ? select + " " + from : select + "  " + from;
		if (!isMember) {
			sql = ValueHelper.concatStrings(sql, "and a.dkwlx <> 2202 ");
		}
		// The non-all branch adds two placeholders for flbid, so its parameter array must grow by
		// two to match.
		sql = ValueHelper.concatStrings(sql, isAll ? filter + " GROUP BY A.ID ORDER BY ProductName COLLATE LOCALIZED ASC " : filter + "  and (cplb.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') GROUP BY A.ID  ORDER BY ProductName COLLATE LOCALIZED ASC ");

		// Order must follow the placeholders: categoryId twice, the "%name%" pattern eight times,
		// then flbId twice only when the class filter is present.
		String[] params;
		if (isAll) {
			params = new String[]{categoryId.toString(), categoryId.toString(),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%")};
		}
		else {
			params = new String[]{categoryId.toString(), categoryId.toString(),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					flbId.toString(), flbId.toString()};
		}

		// A null name would make the pattern depend on how concatThree treats null.
		return DbUtils.queryHelper(sql, params).getTable(0);
	}
}
