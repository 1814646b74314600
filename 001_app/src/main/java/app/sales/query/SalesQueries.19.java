package app.sales.query;

import app.config.BillType;
import app.config.DocumentStatus;
import app.config.UserSession;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.UUID;

// Product and stock query builders of the sales query class,
// which assemble SQL text and bind arguments and then run them through the database helper.
public class SalesQueries {

    /**
     * Query products, joined with the stock of the given warehouse.
     *
     * @param filter            product filter text (name, SKU or barcode)
     * @param categoryClassId   class id of the product category
     * @param categoryId        product category id
     * @param warehouseId       warehouse id
     * @param includeOutOfStock when false, only products with positive stock are included
     * @return product list
     */
    public static Table findProducts(String filter,
                                     UUID categoryClassId,
                                     UUID categoryId,
                                     UUID warehouseId,
                                     boolean includeOutOfStock) {
        String sql;
        ArrayList<String> args;
        // The two branches select the same columns and differ in three ways. With company info,
        // ProduceDate comes from the stock row's scrq, falling back to '2000-01-01'. Without it,
        // ProduceDate is always '2000-01-01' and only SPSX = 0 products are listed. All UUID
        // arguments must be non-null, because toString() is called on each.
        if (UserSession.hasCompanyInfo) {
            sql = "SELECT distinct 0 RowID,"
                    + "A.ID ProductId, "
                    + "A.CPMC ProductName, "
                    + "A.GGXH ProductModel, "
                    + "A.ZJJLDWID ProductBigUnitId, "
                    + "C.JLDWMC AS ProductBigUnitName, "
                    + "A.LSJLDWID ProductSmallUnitId, "
                    + "D.JLDWMC AS ProductSmallUnitName, "
                    + "A.ZLHSBL ProductConvertRate,"
                    + "ifnull(kc.scrq, '2000-01-01') ProduceDate, "
                    + "0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, "
                    + "0 Amount, A.CPMC ProductNameOld,"
                    + "0 ConsignmentType, "
                    + "F.ID BrandId, "
                    + "F.PPMC BrandName,"
                    + "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,"
                    + "0 TeamNum, "
                    + "'' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, "
                    + "0 JF, 0 DSL, 0 XSL, 0 XTDJ,"
                    + "'' CKCKID, '' BJLX,"
                    + "0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,"
                    + "a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj,"
                    + "A.[ZJM] ZJM, '' bz,0 OldQuantity  ,"
                    + "a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,"
                    + "'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,"
                    + "0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,"
                    + " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,a.ywycbj ywycbj,A.SPSX spsx, a.dkwlx dkwlx, b.cplbmc cplbmc "
                    + " From xs_cpda a " +
                    "INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) " +
                    "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  " +
                    "XS_JLDW h ON H.ID = A.zjldwid " +
                    "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  " +
                    "INNER JOIN XS_PP F ON F.ID = E.PPID " +
                    "LEFT JOIN XS_KC KC ON (case when a.sffkwglkc = '1' then KC.CPID = a.ID else KC.CPID = cpda.ID end ) AND KC.CKID = ? left join xs_cplb b on b.id = a.cplbid "
                    + "WHERE A.SFZF = 0 "
                    + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                    + "and not (a.dkwlx = 2202 and a.sffkwglkc = '1') "
                    + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  "
                    + "and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
            // A product passes this test if its stock balance is positive or its SPSX is 1. The
            // balance is ZRKC + RKSL - CKSL + TKSL - YCKSL; for example 10 + 5 - 3 + 0 - 2 = 10
            // keeps the row. When the LEFT JOIN finds no XS_KC row for the warehouse, the sum is
            // NULL, so the row is kept only by SPSX = 1.
            if (!includeOutOfStock) {
                sql += "AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR A.SPSX = 1) ";
            }
            sql += "ORDER BY cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid, dkwlx, ZJM, ProductModel ";
            // The bind order must follow the placeholders in the SQL text: KC.CKID, A.CPLBID
            // twice, the two LIKE patterns, then b.flbid twice. categoryId filters A.CPLBID and
            // categoryClassId filters b.flbid. Moving a condition in the SQL means reordering
            // these adds.
            args = new ArrayList<>();
            args.add(warehouseId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            // adds "%filter%" for the first LIKE and builds the same pattern for the second
            args.add(
                    ValueHelper.flushToListAndNew(
                            new StringBuilder().append("%").append(filter), "%",
                            args,
                            "%", filter)
                    .append("%").toString());
            args.add(categoryClassId.toString());
            args.add(categoryClassId.toString());
        } else {
            // Each category parameter is bound twice, so that passing the all-zero UUID makes its
            // "OR ? =" test true and switches that category filter off.
            sql = "SELECT distinct 0 RowID,"
                    + "A.ID ProductId, "
                    + "A.CPMC ProductName, "
                    + "A.GGXH ProductModel, "
                    + "A.ZJJLDWID ProductBigUnitId, "
                    + "C.JLDWMC AS ProductBigUnitName, "
                    + "A.LSJLDWID ProductSmallUnitId, "
                    + "D.JLDWMC AS ProductSmallUnitName, "
                    + "A.ZLHSBL ProductConvertRate, "
                    + "'2000-01-01'  ProduceDate, "
                    + "0 SaleType, "
                    + "0 Quantity,"
                    + "'' XSQuantity, "
                    + "0 Price, "
                    + "A.BZQ ShelfLife, "
                    + "0 jgjb, "
                    + "0 Amount, "
                    + "A.CPMC ProductNameOld,"
                    + "0 ConsignmentType, "
                    + "F.ID BrandId, "
                    + "F.PPMC BrandName,"
                    + "A.TM barcode, "
                    + "'' PromotionID, "
                    + "0 PromotionGroup, "
                    + "0 IsModel,"
                    + "0 TeamNum, "
                    + "'' PromotionItemId, "
                    + "0 PromotionType, "
                    + "A.[SLJFXS] SLJFXS, "
                    + "A.[JEJFXS] JEJFXS, "
                    + "0 JF, "
                    + "0 DSL, "
                    + "0 XSL, "
                    + "0 XTDJ,"
                    + "'' CKCKID, "
                    + "'' BJLX,"
                    + "0 XSLX,"
                    + "'' ddzbid,"
                    + "'' ddcbid,"
                    + "0 isNew,"
                    + "a.[zjldwid] zjldwid,"
                    + "ifnull(h.jldwmc,'') zjldw,"
                    + "a.[zjhsbl] zjhsbl,"
                    + "a.[zdsj] zdsj,"
                    + "a.[zgsj] zgsj, "
                    + "A.[ZJM] ZJM, "
                    + "'' bz,"
                    + "0 OldQuantity  ,"
                    + "a.clzdsj clzdsj,"
                    + "a.clzgsj clzgsj,"
                    + "a.cplbid as cplbid,"
                    + "b.flbid as flbid ,"
                    + " '2000-01-01' hrscrq,"
                    + "'2000-01-01' dyyscrq, "
                    + "a.zjtm zjtm,"
                    + "a.zdwtm zdwtm,"
                    + "a.zcpid zcpid,"
                    + "0 xtdjjgjb, "
                    + "0 sccjdj, "
                    + "0 sccjjgjb , "
                    + "'' dhcbid, "
                    + "'' hhbh,"
                    + "0 zsl, "
                    + "C.JLDWMC ddw, "
                    + "ifnull(H.jldwmc, '') zdw, "
                    + "D.jldwmc xdw, "
                    + "0 xsdwlx,"
                    + "A.SFXSNXGJG SFXSNXGJG, "
                    + "A.SFTHNXGJG SFTHNXGJG,"
                    + " A.MRXSDW MRXSDW, "
                    + "A.MRDYDW MRDYDW,"
                    + "a.ywycbj ywycbj,"
                    + "A.SPSX spsx, "
                    + "a.dkwlx dkwlx, "
                    + "b.cplbmc cplbmc  "
                    + "From xs_cpda a INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                    + "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                    + "INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  "
                    + "INNER JOIN XS_PP F ON F.ID = E.PPID "
                    + "LEFT JOIN XS_KC KC ON (case when a.sffkwglkc = '1' then KC.CPID = a.ID else KC.CPID = cpda.ID end ) "
                    + "AND KC.CKID = ? left join xs_cplb b on b.id = a.cplbid "
                    + "WHERE A.SFZF = 0 "
                    + "and not (a.dkwlx = 2202 and a.sffkwglkc = '1') "
                    + "AND A.SPSX = 0 "
                    + "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                    + "AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  "
                    + "and  (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
            // This branch already requires A.SPSX = 0 in the WHERE clause, so here only the stock
            // balance can keep a row.
            if (!includeOutOfStock) {
                sql += "AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR A.SPSX = 1)";
            }
            sql += "ORDER BY cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, zcpid, dkwlx, ZJM, ProductModel ";
            // The bind order matches the other branch: KC.CKID, A.CPLBID twice, the two LIKE
            // patterns, then b.flbid twice.
            args = new ArrayList<>();
            args.add(warehouseId.toString());
            args.add(categoryId.toString());
            args.add(categoryId.toString());
            // adds "%filter%" for the first LIKE and builds the same pattern for the second
            args.add(
                    ValueHelper.flushToListAndNew(
                            new StringBuilder().append("%").append(filter), "%",
                            args,
                            "%", filter)
                    .append("%").toString());
            args.add(categoryClassId.toString());
            args.add(categoryClassId.toString());
        }
        // Only the first result table is returned.
        return DbUtils.queryHelper(sql, args.toArray(new String[0])).getTable(0);
    }

    /**
     * Get the parameter rows whose parent is the given status.
     *
     * @param status document status
     * @return parameter rows
     */
    public static Table findItemByFid(DocumentStatus status) {
        // Only rows not marked void (SFZF '0') whose FID equals the status code are returned.
        String sql = "SELECT * FROM XT_MJCS WHERE FID = ? AND SFZF = '0' ";
        return DbUtils.queryHelper(sql,
                new String[]{
                        String.valueOf(status.code)
                }).getTable(0);
    }

    /**
     * get sales items list
     *
     * @param ids    id list
     * @param idType id type
     * @param status document status
     * @param type   item type
     * @return sales items list
     */
    public static Table findItemsByIdList(String ids, int idType, DocumentStatus status, int type) {
        // The first half matches rows by parent status and type. The second half matches the
        // listed ids and uses idType, not type. UNION ALL keeps duplicates, so a row that matches
        // both halves appears twice.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM XT_MJCS WHERE FID = ? AND LX = ?  and sfzf = 0 ");
        sql.append("UNION ALL ");
        sql.append("SELECT * FROM XT_MJCS WHERE id in (");
        // There is one "?" per parsed id, so the number of placeholders always equals the number
        // of id arguments.
        ArrayList<String> idValues = splitIdList(ids);
        for (int i = 0; i < idValues.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(") AND LX = ?  and sfzf = 0 ");
        // The arguments are added in placeholder order: FID, first LX, each id, then the second
        // LX.
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(status.code));
        args.add(String.valueOf(type));
        args.addAll(idValues);
        args.add(String.valueOf(idType));
        return DbUtils.queryHelper(sql.toString(),
                args.toArray(new String[0])).getTable(0);
    }

    /**
     * Splits a comma-separated id list into bare values. Blank parts are skipped. A value wrapped
     * in single quotes is unwrapped, and its doubled quotes become single quotes; for example
     * "'a''b', c" gives [a'b, c]. A null ids string throws NullPointerException.
     */
    private static ArrayList<String> splitIdList(String ids) {
        ArrayList<String> values = new ArrayList<>();
        for (String part : ids.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            // The length check keeps a lone "'" from being treated as both the opening and the
            // closing quote.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            values.add(value);
        }
        return values;
    }

    /**
     * get items list by document status and type list
     *
     * @param status document status
     * @param type1  first type
     * @param type2  second type
     * @return sales items list
     */
    public static Table findItemsByFidAndType(DocumentStatus status, int type1, int type2) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM XT_MJCS WHERE FID = ? AND LX = ?  and sfzf = 0 ");
        sql.append("union all ");
        sql.append("SELECT * FROM XT_MJCS WHERE FID = ? AND LX =  ?  and sfzf = 0 ");
        // status.code is bound twice, once for each half of the union. Duplicate rows are kept
        // when type1 equals type2.
        return DbUtils.queryHelper(sql.toString(),
                new String[]{
                        String.valueOf(status.code),
                        String.valueOf(type1),
                        String.valueOf(status.code),
                        String.valueOf(type2)
                }).getTable(0);
    }

    /**
     * Returns the attachment rows of one record and bill type, with a constant isNew of 1 on every
     * row. recordId must not be null, because toString() is called on it.
     */
    public static Table findAttachment(UUID recordId, BillType billType) {
        return DbUtils.queryHelper("SELECT *,1 isNew FROM Attachment where zbid = ? AND AttachmentTypeId = ? and sfzf = '0'",
                new String[]{
                        recordId.toString(),
                        String.valueOf(billType.code)
                }).getTable(0);
    }

    /**
     * Query the products found in the customer's outbound records.
     *
     * @param customerId      customer id
     * @param warehouseTypeId outbound type id, also bound as the XSQuantity column
     * @param productTypeId   product category id
     * @return product list
     */
    public static Table findCustomerProducts(UUID customerId,
                                             int warehouseTypeId,
                                             UUID productTypeId) {
        StringBuilder sql = new StringBuilder();
        // The A and B subqueries merge current and history outbound tables. History rows whose
        // header ID still exists in XS_CKZB are left out, so the same document is not read twice.
        sql.append("SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName, C.ZLHSBL ProductConvertRate, ");
        // The real production date is used only when company info is present; otherwise every row
        // gets '2000-01-01'.
        sql.append(UserSession.hasCompanyInfo ? " A.SCRQ " : " '2000-01-01' ");
        sql.append(" ProduceDate,0 SaleType,0 Quantity,? XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz,0 OldQuantity, c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F " +
                ".jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, \n" +
                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, c.dybzq dybzq\n" +
                "  FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A  INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID "
                + "  inner join xs_cpda C ON A.CPID = C.ID "
                + " INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0  "
                + " INNER JOIN XS_PP D ON D.ID = DY.PPID "
                + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID "
                + "LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID "
                + "LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid "
                + "left join xs_cplb g on g.id = c.cplbid "
                + " WHERE B.KHID = ? AND B.CKLXID = ? "
                + " AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                + "order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ");
        // The first placeholder is the XSQuantity column in the select list, so warehouseTypeId is
        // bound first as that value. It is bound again later for B.CKLXID, after customerId.
        return DbUtils.queryHelper(sql.toString(),
                new String[]{
                        String.valueOf(warehouseTypeId),
                        customerId.toString(),
                        String.valueOf(warehouseTypeId),
                        productTypeId.toString(),
                        productTypeId.toString()
                }).getTable(0);
    }

}
