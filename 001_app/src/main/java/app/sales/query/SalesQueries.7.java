package app.sales.query;
import android.content.ContentValues;
import android.database.Cursor;

import app.config.AppConfig;
import app.config.OrderType;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.json.JsonUtil;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import app.sales.Bill2;
import app.sales.SalesDetail2;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbConnection;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public class SalesQueries {

    public static String[] columnNames2;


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
        if (info.status == 1)
            return;
        if(info.productType == 2203 && !info.hasOwnStock)
        {
            tempId = info.stockProductId;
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
        Bill2 order = Bill2.load(orderId);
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
        String encrypted = DesUtils.encrypt(jsonObject.toString(), "YOUR_KEY");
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
                                Settings2 errorMsg = JsonUtil.parseResponse(result.text);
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
                            Settings2 errorMsg = JsonUtil.parseResponse(result.text);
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
                    Settings2 errorMsg = JsonUtil.parseResponse(headerResult.text);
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
}
