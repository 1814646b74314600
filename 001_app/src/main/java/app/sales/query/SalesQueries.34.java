package app.sales.query;

import app.config.AppConfig;
import app.data.RawData;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.UUID;

// Product query builders of the sales query class. Each method assembles SQL text for product lists
// filtered by customer, category, warehouse stock or order, then runs it through the database helper
// and returns the resulting table.
public class SalesQueries {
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
        RawData rawData = DbUtils.query(sql_select + sql_where);
        table = rawData.getTable(0);
        return table;
    }


/**
 * This overload passes false for the two extra flags of the full overload.
 */
public static Table findProductsFiltered(UUID paraClass,UUID paraSubClass,UUID stockID,boolean stockMode,boolean showDisableProduct,int noStockShowType, String keyWord){
    return findProductsFiltered(paraClass,paraSubClass,stockID,stockMode,showDisableProduct,noStockShowType, keyWord,false, false);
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
        RawData rawData = DbUtils.queryHelper(sql, new String[]{customerId.toString(),customerId.toString(),areaId.toString(),subClassId.toString(),subClassId.toString(),GuidHelper.emptyGuid().toString()});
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
        RawData rawData = DbUtils.queryHelper(sql,paras);

        return rawData.getTable(0);
    }


}
