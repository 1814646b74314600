package app.sales.query;

import app.config.AppConfig;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.Date;
import java.util.UUID;

// Sales query builders: each method assembles SQL for products, categories and stock
// and runs it through the database helper.
public class SalesQueries {
    public static String lastErrorMessage;

    /**
     * Builds one product line per distinct product this customer took out under the given out-type
     * and date window, reading current and history tables together.
     */
    public static Table queryProductSales(UUID customerId, int cklx, UUID categoryId, Date startDate, Date endDate) {
        // The UNION ALL includes history rows only when their header is absent from XS_CKZB, so a
        // document in both tables is counted once. The all-zero GUID in the WHERE clause disables
        // the category filter.
        String sql = "SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,  C.ZLHSBL ProductConvertRate, "
                + (UserSession.useProduceDate ? " A.SCRQ " : " '2000-01-01' ")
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

}
