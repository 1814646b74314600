package app.sales.query;

import android.content.ContentValues;

import app.data.ResultSet;
import app.data.Table;
import app.util2.CacheCleaner;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.config.AppConfig;
import java.util.UUID;

/**
 * 销售相关的查询语句。
 */
public class SalesQueries {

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
        if (executorId.compareTo(ConvertUtils.EMPTY_GUID) == 0) {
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
        if (executorId.compareTo(ConvertUtils.EMPTY_GUID) == 0) {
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
        if (AppConfig.isPreviouslySoldFirst()) {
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


}
