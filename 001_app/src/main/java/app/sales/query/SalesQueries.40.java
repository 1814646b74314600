package app.sales.query;

import app.config.AppConfig;
import app.data.Table;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 销售查询。
 */
public class SalesQueries {

    public static String[] columnNames2;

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
        return DbUtils.queryHelper(mbdz, params.toArray(temp)).getField(0);
    }
}
