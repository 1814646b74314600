package app.sales.query;

import app.config.AppConfig;
import app.data.Table;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Builds customer and product lookup queries as SQL text plus positional string parameters. Each
 * parameter list must match the order of the ? placeholders in its SQL exactly, because the values
 * are bound by position.
 */
public class SalesQueries {
    /**
     * Returns a customer list whose filter depends on lbid. AppConfig.uuidDelta filters by a
     * longitude/latitude box, AppConfig.uuidTheta selects rows with AliLat <= 0 and AliLng <= 0,
     * and any other value filters by category and search text. page is zero-based with 20 rows per
     * page, and -1 returns every row.
     */
    public static Table queryCustomersNearby(String searchText, UUID flbid, UUID lbid,
                                             double longitudearea1, double longitudearea2,
                                             double latitudearea1, double latitudearea2, int page) {
        String commandText;
        List<String> params = new ArrayList<>();

        // In this branch searchText, flbid and the category filter are ignored. Only the four box
        // bounds are bound.
        if (lbid.equals(AppConfig.uuidDelta)) //周边客户
        {
            // zhbfsj falls back to '2000-01-01' when a customer has no xs_ywykqcb row, so callers
            // always get a date. distance is a constant placeholder value and picpath is always
            // empty.
            commandText = "" +
                    " SELECT DISTINCT khda.id, khda.khmc, khda.khbh, khda.xxdz, khda.bfzq,\n" +
                    "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, \n" +
                    "KHDA.AliLat, KHDA.AliLng, KHDA.khlbid, KHDA.BMQYID, KHDA.dh, khda.zjm," +
                    "KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr, \n" +
                    " KHLB.KHLBMC, 999999.99 distance,'' picpath" +
                    " FROM [XS_KHDA] KHDA" +
                    " LEFT JOIN XS_KHLB KHLB" +
                    " ON KHDA.KHLBID = KHLB.ID" +
                    " WHERE KHDA.SFZF = 0 AND AliLng >= ? and AliLng <= ? and AliLat >= ? and AliLat <= ? and khda.id in  "
                    + buildCustomerIdSubquery();

            // These four are added in the same order as the placeholders: min longitude, max
            // longitude, min latitude, max latitude. Swapping a pair turns the range into an empty
            // box.
            params.add(String.valueOf(longitudearea1));
            params.add(String.valueOf(longitudearea2));
            params.add(String.valueOf(latitudearea1));
            params.add(String.valueOf(latitudearea2));

            commandText += " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc ";

            if (page > -1) //page传-1不分页
            {
                // Offset is page * 20, so page 0 gives offset 0 and page 3 gives offset 60.
                commandText = commandText + " limit " + 20 + " offset " + (page * 20) + " ";
            }
        } else if (lbid.equals(AppConfig.uuidTheta)) {
            // This branch binds no parameters. The coordinate condition is written into the SQL as
            // literals.
            String sqlPart1 = " SELECT DISTINCT KHDA.id, KHDA.khmc, KHDA.khbh, KHDA.xxdz, KHDA.bfzq," +
                    "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, " +
                    "KHDA.AliLat, KHDA.AliLng, KHDA.khlbid, KHDA.BMQYID, KHDA.dh, KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr, khda.zjm, " +
                    "KHLB.KHLBMC, 999999.99 distance,'' picpath" +
                    " FROM [XS_KHDA] KHDA" +
                    " LEFT JOIN XS_KHLB KHLB" +
                    " ON KHDA.KHLBID = KHLB.ID" +
                    " WHERE KHDA.SFZF = 0 AND AliLat <= 0 and AliLng <= 0 and khda.id in  "
                    + buildCustomerIdSubquery();

            commandText = sqlPart1 + " ORDER BY UPPER(ZJM), khmc COLLATE LOCALIZED asc ";

            if (page > -1) //page传-1不分页
            {
                commandText = commandText + " limit " + 20 + " offset " + (page * 20) + " ";
            }
        } else {
            // Each "col = ? or ? = zero-UUID" pair turns a filter off when the second value is the
            // all-zero UUID. The "'%%' = ?" test matches every row when the search text is empty,
            // because the pattern then becomes "%%".
            String sqlPart1 = " SELECT DISTINCT KHDA.id, KHDA.khmc, KHDA.khbh, KHDA.xxdz, KHDA.bfzq," +
                    "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, " +
                    "KHDA.AliLat, KHDA.AliLng, " +
                    " KHDA.khlbid, KHDA.BMQYID, KHDA.dh, KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr, khda.zjm, " +
                    " KHLB.KHLBMC, 999999.99 distance,'' picpath" +
                    " FROM [XS_KHDA] KHDA" +
                    " LEFT JOIN XS_KHLB KHLB" +
                    " ON KHDA.KHLBID = KHLB.ID" +
                    " WHERE ((KHLB.flbid = ? or ? ='00000000-0000-0000-0000-000000000000') and (KHDA.KHLBID = ? or ? ='00000000-0000-0000-0000-000000000000'))"
                    + "AND KHDA.SFZF = 0" +
                    " AND ('%%' = ?" +
                    " OR  [KHMC] LIKE ? " +
                    " OR  [KHBH] LIKE ? " +
                    " OR  [SPKH] LIKE ? " +
                    " OR  [DH]   LIKE ? " +
                    " OR  [LXR]  LIKE ? " +
                    " OR  [ZJM] LIKE ? ) " +
                    " and khda.id in  " + buildCustomerIdSubquery();
            // With non-empty search text, all three category placeholders and typeId get the zero
            // UUID, so the search covers every category. With empty search text, the flbid and
            // lbid filters apply instead. This gives 12 parameters in total: 4 category values,
            // then 8 patterns.
            String typeId;
            if (!searchText.equals("")) {
                typeId = "00000000-0000-0000-0000-000000000000";
                params.add("00000000-0000-0000-0000-000000000000");
                params.add("00000000-0000-0000-0000-000000000000");
                params.add("00000000-0000-0000-0000-000000000000");
            } else {
                typeId = lbid.toString();
                params.add(flbid.toString());
                params.add(flbid.toString());
                params.add(lbid.toString());
            }
            // typeId fills the fourth placeholder, which is the "? = zero-UUID" half of the
            // KHDA.KHLBID test.
            params.add(typeId);
            // Eight copies are needed: the first feeds the '%%' comparison and the other seven
            // feed the LIKE columns KHMC, KHBH, SPKH, DH, LXR and ZJM. searchText is wrapped in %
            // without escaping, so % or _ typed by the user acts as a wildcard.
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            params.add("%" + searchText + "%");
            commandText = sqlPart1 + " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc ";

            if (page > -1) //page传-1不分页
            {
                commandText = commandText + " limit " + 20 + " offset " + (page * 20) + " ";
            }
        }

        // Only field 0 of the helper's result is returned.
        return DbUtils.queryHelper(commandText, params.toArray(new String[0])).getField(0);
    }

    //补充产品信息STS=0， 促销品信息STS=1
    public static Table queryProductsByType(String searchText, UUID flbid, UUID lbid, int sts) {
        // sts 1 reads from XS_JPCPDA with its category table XS_JPCPLB and no brand join, so
        // BrandId and BrandName are constant 0. sts 0 reads from XS_CPDA, joins the active brand
        // link, and also requires a.spsx = 0. Both exclude DKWLX 2202 and use GROUP BY A.ID, so
        // each product appears once.
        String commandText;
        if (sts == 1) {
            commandText =
                    "SELECT 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            " A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            " A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            " 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld, 0 BrandId, 0 BrandName," +
                            " a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid," +
                            " A.TM barcode," +
                            " 0 PdClm , 0 PdZt , 0 PDLX , '' bz  , '' PromotionID," +
                            "A.JPCPLBID CPLBID,JPCPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ" +
                            " FROM XS_JPCPDA A" +
                            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                            " LEFT JOIN XS_JPCPLB JPCPLB ON A.JPCPLBID = JPCPLB.ID" +
                            " WHERE A.SFZF = 0 AND A.DKWLX <> 2202 AND (A.JPCPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) " +
                            " and (JPCPLB.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                            " GROUP BY A.ID  order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";

        } else if (sts == 0) {
            commandText =
                    "SELECT 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            " A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            " A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            " 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName," +
                            " a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid," +
                            " A.TM barcode," +
                            " 0 PdClm , 0 PdZt , 0 PDLX , '' bz  , '' PromotionID," +
                            " A.CPLBID CPLBID, CPLB.FLBID FLBID,0 DSL, 0 XSL,0 ZSL, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 XTDJ" +
                            " FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
                            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID" +
                            " WHERE A.SFZF = 0 and a.spsx = 0 AND A.DKWLX <> 2202" +
                            " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) " +
                            " and  (cplb.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " GROUP BY A.ID  order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";
        } else {
            commandText = null;
        }

        // An empty searchText gives "%%", which satisfies the '%%' = ? test and disables the text
        // filter.
        String finalSearchText = "%" + searchText + "%";

        // There are 12 values, in placeholder order. First is lbid twice for the category test.
        // Next are 8 patterns: one for the '%%' test and seven for the LIKE columns ZJM, CPBH, TM,
        // CPMC, ZJTM, zdwtm and GGXH. Last is flbid twice for the parent-category test. Both SQL
        // variants share this order, so any edit to one variant's WHERE clause must keep it.
        // Passing the zero UUID for lbid or flbid disables that filter.
        List<String> params = Arrays.asList(
                lbid.toString(),
                lbid.toString(),
                finalSearchText, finalSearchText, finalSearchText, finalSearchText,
                finalSearchText, finalSearchText, finalSearchText, finalSearchText,
                flbid.toString(),
                flbid.toString()
        );

        return DbUtils.queryHelper(commandText, params.toArray(new String[0])).getField(0);
    }

    /**
     * Lists up to 100 products for a customer. The lsxs column is 1 when the product appears in a
     * record in xs_ckzb/xs_ckcb, or in their history tables, for khid, and 0 otherwise.
     */
    public static Table queryProductsForCustomer(String searchText, UUID flbid, UUID cplbid, UUID khid) {
        String commandText;
        // The order follows the placeholders as they appear in the text. khid comes first twice,
        // because the lsxs subqueries sit in the select list before the WHERE clause. Then come
        // cplbid twice, flbid twice, and the two search patterns.
        List<String> params = Arrays.asList(
                khid.toString(),
                khid.toString(),
                cplbid.toString(),
                cplbid.toString(),
                flbid.toString(),
                flbid.toString(),
                "%" + searchText + "%",
                "%" + searchText + "%");

        // The two SQL texts differ only in ordering. When the flag is set, products with lsxs = 1
        // are sorted first.
        if (AppConfig.isHistorySaleTopShow()) {
            // The self-join on cpda matches a's zcpid product, or a itself when sffkwglkc = '1'.
            // The first search pattern is tested against that joined product's concatenated
            // fields. The second pattern checks a's own fields, but only when sffkwglkc = '0'.
            // Concatenating the columns means a match can span two adjacent fields, for example
            // the end of ZJM and the start of CPBH.
            commandText =
                    "SELECT distinct 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                            "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                            "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS," +
                            "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                            "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj," +
                            "A.ZJM ZJM, '' bz ,0 OldQuantity  ,a.clzdsj clzdsj ,a.clzgsj clzgsj," +
                            "a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq," +
                            "a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb," +
                            " '' dhcbid, '' hhbh,0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG," +
                            " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW," +
                            "A.YWYCBJ YWYCBJ, A.SPSX SPSX," +
                            " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else (case" +
                            " (select 1 from xs_ckzbhis where id in " +
                            "(select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else 0 end) end) as lsxs," +
                            " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                            " b.cplbmc as cplbmc, A.dybzq dybzq" +
                            " FROM XS_CPDA A" +
                            " INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id))" +
                            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
                            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
                            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
                            " left join xs_cplb b on b.id = a.cplbid" +
                            " WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')" +
                            " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (b.FLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " +
                            " order by lsxs desc, a.zcpid, a.dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc" +
                            " limit 0, 100";
        } else {
            commandText =
                    "SELECT distinct 0 RowID,A.ID ProductId," +
                            " A.CPMC ProductName," +
                            " A.GGXH ProductModel," +
                            " A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                            "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName," +
                            "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType," +
                            "0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount," +
                            " A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName," +
                            "A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel," +
                            "0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS," +
                            "0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew," +
                            "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj," +
                            "A.ZJM ZJM, '' bz ,0 OldQuantity  ,a.clzdsj clzdsj ,a.clzgsj clzgsj," +
                            "a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq," +
                            "a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb," +
                            " '' dhcbid, '' hhbh,0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG," +
                            " A.MRXSDW MRXSDW, A.MRDYDW MRDYDW," +
                            "A.YWYCBJ YWYCBJ, A.SPSX SPSX," +
                            " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else (case" +
                            " (select 1 from xs_ckzbhis where id in " +
                            "(select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1)" +
                            " when 1 then 1 else 0 end) end) as lsxs," +
                            " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx," +
                            " b.cplbmc as cplbmc, A.dybzq dybzq" +
                            " FROM XS_CPDA A" +
                            " INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id))" +
                            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
                            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
                            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
                            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
                            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
                            " left join xs_cplb b on b.id = a.cplbid" +
                            " WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1')" +
                            " AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (b.FLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')" +
                            " AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " +
                            " order by  a.zcpid, a.dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc" +
                            " limit 0, 100";
        }


        return DbUtils.queryHelper(commandText, params.toArray(new String[0])).getField(0);
    }
}
