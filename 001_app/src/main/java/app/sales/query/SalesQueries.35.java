package app.sales.query;

import app.config.AppConfig;
import app.data.ResultSet;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds and runs the product pick-list query for sales entry and returns its result as a single
 * table.
 */
public class SalesQueries {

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
}
