package app.sales.query;
import android.content.ContentValues;

import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.DbUtils;
import app.util2.ConvertUtils;
import app.config.UserSession;
import app.config.OrderType2;
import app.config.SalesOrder;
import app.config.AppConfig;
import app.sales.Warehouse;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util.bind.ValueHelper;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class SalesQueries {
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
                ),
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
            if (UserSession.useRecentPrice && UserSession.isPrintEnabled) {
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
}
