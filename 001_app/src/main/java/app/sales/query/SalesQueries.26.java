package app.sales.query;
import android.content.ContentValues;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.config.AppConfig;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * 销售模块查询共享类
 */
public class SalesQueries {
    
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
     * 获取订单项目详情（尚未关联出库单的）
     * @param orderId 订单ID
     * @return 订单项目表
     */
    public static Table getOrderItems(UUID orderId) {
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
        return DbUtils.query(sql, new String[]{orderId.toString()}).getTable(0);
    }
    
    /**
     * 获取出库单项目详情
     * @param outboundId 出库单ID
     * @return 出库单项目表
     */
    public static Table getOutboundItems(UUID outboundId) {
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
}
