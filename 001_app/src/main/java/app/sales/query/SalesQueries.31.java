package app.sales.query;

import app.config.AppConfig;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Builds the SQL product search queries.
public class SalesQueries {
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
            list.add(DateUtils.currentDate());
            list.add(DateUtils.currentDate());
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
        return DbUtils.query(SQL.toString(), IDs).getField(0);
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
            searchProductsResult = DbUtils.query(SQL, new String[]{customerID.toString(), customerID.toString(), customerID.toString(), customerID.toString(), DateUtils.currentDate(), DateUtils.currentDate()}).getField(0);
        } else {
            searchProductsResult = DbUtils.query(SQL, new String[]{customerID.toString(), customerID.toString()}).getField(0);
        }

        return searchProductsResult;
    }

}
