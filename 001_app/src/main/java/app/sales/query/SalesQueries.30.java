package app.sales.query;

import app.config.AppConfig;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.UUID;

public class SalesQueries {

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
}
